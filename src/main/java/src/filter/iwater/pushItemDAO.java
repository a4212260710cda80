package src.filter.iwater;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Data access for the push token table. db is static, so a pushItemDAO must be constructed before
 * the static insert is called.
 */
public class pushItemDAO {

    // Note that the "_id" is compulsory
    public final static String KEY_ID = "_id";
    public final static String TOKEN = "token";

    public final static String TABLE_NAME = "push";

    /**
     * The token is NOT NULL, so an item with a null token is not stored and insert gives -1.
     */
    public final static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + "( " +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    TOKEN + " TEXT NOT NULL)";

    private static SQLiteDatabase db;

    public pushItemDAO(Context context) {
        // Each new pushItemDAO replaces the shared static handle.
        db = DBHandler.getDatabase(context);
    }

    /**
     * Adds a row. The item's id is not written, so AUTOINCREMENT assigns the key and each call adds
     * one more row. The item gets the new row id (-1 on failure) and is returned.
     */
    public static pushItem insert(pushItem item) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TOKEN, item.getToken());

        long id = db.insert(TABLE_NAME, null, contentValues);
        Log.e("ed", "push id=" + id);
        item.setId(id);
        return item;
    }
}
