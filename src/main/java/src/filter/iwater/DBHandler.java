package src.filter.iwater;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: the item table (ItemDAO), the push token table (pushItemDAO) and the
 * Wi-Fi password table (wifiItemDAO).
 */
public class DBHandler extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "iwater.db";
    public static final int VERSION = 1;

    private static SQLiteDatabase database;

    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * The shared handle. It is opened again when it was never opened, a DAO has closed it, or it
     * belongs to another application's data directory (a new test application).
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        String path = context.getDatabasePath(DATABASE_NAME).getPath();
        if (database == null || !database.isOpen() || !path.equals(database.getPath())) {
            database = new DBHandler(context.getApplicationContext()).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ItemDAO.CREATE_TABLE);
        db.execSQL(pushItemDAO.CREATE_TABLE);
        db.execSQL(wifiItemDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + ItemDAO.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + pushItemDAO.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + wifiItemDAO.TABLE_NAME);
        onCreate(db);
    }
}
