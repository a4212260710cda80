package src.filter.iwater;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Data access for the Wi-Fi password table. db is static, so a wifiItemDAO must be constructed
 * before any static method is called.
 */
public class wifiItemDAO {

    // Note that the "_id" is compulsory
    public final static String KEY_ID = "_id";
    public final static String TOKEN = "token";

    public final static String TABLE_NAME = "wifi";

    /**
     * The token is NOT NULL, so an item with a null token is not stored and insert gives -1.
     */
    public final static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + "( " +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    TOKEN + " TEXT NOT NULL)";

    private static SQLiteDatabase db;

    public wifiItemDAO(Context context) {
        // Each new wifiItemDAO replaces the shared static handle.
        db = DBHandler.getDatabase(context);
    }

    /**
     * Adds a row. The item's id is not written, so AUTOINCREMENT assigns the key and each call adds
     * one more row. The item gets the new row id (-1 on failure) and is returned.
     */
    public static wifiItem insert(wifiItem item) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TOKEN, item.getToken());

        long id = db.insert(TABLE_NAME, null, contentValues);
        Log.e("ed", "wifi id=" + id);
        item.setId(id);
        return item;
    }

    /**
     * Writes the item's token into the row with the item's id. True when a row was changed.
     */
    public static boolean updata(wifiItem item) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TOKEN, item.getToken());

        return db.update(TABLE_NAME, contentValues, KEY_ID + "=?",
                new String[]{String.valueOf(item.getId())}) > 0;
    }

    /**
     * The row with this id, or null when there is none.
     */
    public wifiItem get(long id) {
        wifiItem item = null;
        Cursor result = db.query(TABLE_NAME, null, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        if (result.moveToFirst()) {
            item = getRecord(result);
        }

        result.close();
        return item;
    }

    /**
     * Reads by column index, so it depends on a query of all columns in CREATE_TABLE order: _id,
     * token.
     */
    private static wifiItem getRecord(Cursor cursor) {
        return new wifiItem(cursor.getLong(0), cursor.getString(1));
    }
}
