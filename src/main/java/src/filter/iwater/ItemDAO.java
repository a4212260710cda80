/*
 * Maps Item objects to rows of the SQLite table "item", whose schema is built from the column-name
 * constants. Rows are inserted, updated and deleted by _id, or read back into Items through
 * getRecord. The database handle is a static field set only by the constructor, so an ItemDAO must
 * exist before any static method runs, and close() closes the handle for every caller.
 */
package src.filter.iwater;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ItemDAO {

    // Note that the "_id" is compulsory
    public final static String KEY_ID = "_id";

    public final static String KEY_ACCOUNT = "wname";
    public final static String KEY_PASSWORD = "wvalue";
    public final static String KEY_ADDRESS = "waddress";
    public final static String KEY_USERNAME = "wusername";
    public final static String KEY_CLOCK = "wclock";
    public final static String KEY_VOICE = "wvoice";

    public final static String TABLE_NAME = "item";

    /**
     * Shared by all instances and static methods; each new ItemDAO replaces it with whatever
     * DBHandler.getDatabase returns.
     */
    private static SQLiteDatabase db;


    /**
     * Column order here fixes the indices getRecord reads: _id is 0, wname is 1 and so on through
     * wvoice at 6; every text column rejects null.
     */
    public final static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + "( " +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_ACCOUNT + " TEXT NOT NULL, " +
                    KEY_PASSWORD + " TEXT NOT NULL, " +
                    KEY_ADDRESS + " TEXT NOT NULL, " +
                    KEY_USERNAME + " TEXT NOT NULL, " +
                    KEY_CLOCK + " TEXT NOT NULL, " +
                    KEY_VOICE + " TEXT NOT NULL)";


    public ItemDAO(Context context) {
        db = DBHandler.getDatabase(context);
    }

    public void close() {
        db.close();
    }




    public static Item insert(Item item) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_ACCOUNT, item.getaccount());
        contentValues.put(KEY_PASSWORD, item.getPassword());
        contentValues.put(KEY_ADDRESS, item.getAddress());
        contentValues.put(KEY_USERNAME, item.getUsernameDb());
        contentValues.put(KEY_CLOCK, item.getClock());
        contentValues.put(KEY_VOICE, item.getVoice());



        // SQLiteDatabase.insert returns -1 when the row is not written, and that value is then
        // stored as the item's id.
        long id = db.insert(TABLE_NAME, null, contentValues);
        Log.e("ED", "id##########=" + id);
        item.setId(id);

        return item;
    }


    public static boolean updata(Item item) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_ACCOUNT, item.getaccount());
        contentValues.put(KEY_PASSWORD, item.getPassword());
        contentValues.put(KEY_ADDRESS, item.getAddress());
        contentValues.put(KEY_USERNAME, item.getUsernameDb());
        contentValues.put(KEY_CLOCK, item.getClock());
        contentValues.put(KEY_VOICE, item.getVoice());

        // Matches on the id alone; the result is true when at least one row changed and false for
        // an id with no row.
        String where = KEY_ID + "=" + item.getId();
        Log.e("ED", "KEY_ID=_id item.getId=" + item.getId());
        // 新增修改資料回傳true或false
        return db.update(TABLE_NAME, contentValues, where, null) > 0;
    }

    public static boolean delete(long id) {
        String where = KEY_ID + "=" + id;
        return db.delete(TABLE_NAME, where , null) > 0;
    }




    /**
     * Scans every row in query order and returns the first whose wname equals name exactly, or
     * null when none does.
     */
    public static Item findvaluebyname(String name) {
        List<Item> result = new ArrayList<>();
        Cursor cursor = db.query(TABLE_NAME,null,null,null,null,null,null,null);

        Item val=null;
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
            Log.e("ed","5566 findvaluebyname="+getRecord(cursor).getaccount());
            if (getRecord(cursor).getaccount().equals(name)) {
                val=getRecord(cursor);
                break;
            }
        }

        cursor.close();
        return val;
    }

    /**
     * Returns every row in query order; an empty table gives an empty list rather than null.
     */
    public static List<Item> getAll() {
        List<Item> result = new ArrayList<>();
        Cursor cursor = db.query(TABLE_NAME,null,null,null,null,null,null,null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
            Log.e("ed","5566="+getRecord(cursor).getaccount());
        }
        cursor.close();
        Log.e("ed","113131313="+cursor.getCount());
        return result;
    }



    /**
     * An instance method, though it uses the same static handle; returns null when no row has that
     * id.
     */
    public Item get(long id) {

        Item item = null;
        String where = KEY_ID + "=" + id;
        Log.e("ed", "get where=" + where);
        Cursor result = db.query(
                TABLE_NAME, null, where, null, null, null, null, null);

        if (result.moveToFirst()) {
            item = getRecord(result);
        }

        result.close();
        return item;
    }

    /**
     * Reads columns by position, so the cursor must return all columns in CREATE_TABLE order, as
     * the null-projection queries in this class do.
     */
    public static Item getRecord(Cursor cursor) {
        Item result = new Item();
        result.setId(cursor.getLong(0));
        result.setaccount(cursor.getString(1));
        result.setPassword(cursor.getString(2));
        result.setAddress(cursor.getString(3));
        result.setUsernameDb(cursor.getString(4));
        result.setClock(cursor.getString(5));
        result.setVoice(cursor.getString(6));

        return result;
    }

    /**
     * Inserts one row of default values; the id 0 passed in is replaced by the generated row id.
     */
    public static void intisql(){
        Log.e("ed","@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        ItemDAO.insert(new Item(0,"email","user@mail.example","帳號","裝置名稱","","警示音"));
    }


}
