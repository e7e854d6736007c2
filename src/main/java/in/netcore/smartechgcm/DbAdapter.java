/*
 * Persists SDK data in the SQLite database "smartech" across three tables: a store-forward queue
 * of URL and JSON pairs, received push notifications keyed by transaction id, and a token row
 * holding the current and previous token. Every method asks the nested myDbHelper for a writable
 * database, and the first opening runs onCreate to build the tables. Notifications enter through
 * insertNotification with status unread, are listed by getNotifications and are marked by
 * updateStatusToRead. getNewToken and getOldToken read the row that updateToken writes, so
 * updateToken must have run before either is called.
 */
package in.netcore.smartechgcm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbAdapter {
    /**
     * Shared by every method; the database file is opened lazily on the first getWritableDatabase
     * call, not in the constructor.
     */
    myDbHelper myhelper;
    static final String TAG = "DbAdapter";


    public DbAdapter(Context context) {
        myhelper = new myDbHelper(context);
    }

    /**
     * Returns the new row's _id from the autoincrement key, or -1 if SQLite rejects the insert.
     */
    public long insertData(String url, String jsonData) {

        SQLiteDatabase dbb = myhelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(myDbHelper.URL, url);
        contentValues.put(myDbHelper.JSONDATA, jsonData);

        long id = dbb.insert(myDbHelper.TABLE_NAME, null, contentValues);
        dbb.close();

        return id;
    }


    /**
     * Joins every queued row into one string, each entry written as url, "|||", the JSON, then
     * "///"; rows (a, {}) and (b, {}) give "a|||{}///b|||{}///", and a table with no rows gives no
     * entries.
     */
    public String getData() {

        SQLiteDatabase db = myhelper.getWritableDatabase();
        String[] columns = {myDbHelper.UID, myDbHelper.URL, myDbHelper.JSONDATA};
        Cursor cursor = db.query(myDbHelper.TABLE_NAME, columns, null, null, null, null, null);
        StringBuffer buffer = new StringBuffer();
        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex(myDbHelper.URL));
            String jsonData = cursor.getString(cursor.getColumnIndex(myDbHelper.JSONDATA));
            buffer.append(url + "|||" + jsonData + "///");

        }
        cursor.close();
        db.close();
        return buffer.toString();
    }

    /**
     * Removes every queued row whose Url equals the argument exactly and returns how many went;
     * two rows with the same Url both go, and no match returns 0.
     */
    public int delete(String url) {
        SQLiteDatabase db = myhelper.getWritableDatabase();

        String[] whereArgs = {url};

        int count = db.delete(myDbHelper.TABLE_NAME, myDbHelper.URL + " = ?", whereArgs);
        return count;
    }

    /**
     * Rewrites Url on every row equal to oldUrl; returns the number of rows changed.
     */
    public int updateName(String oldUrl, String newUrl) {
        SQLiteDatabase db = myhelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(myDbHelper.URL, newUrl);
        String[] whereArgs = {oldUrl};
        int count = db.update(myDbHelper.TABLE_NAME, contentValues, myDbHelper.URL + " = ?", whereArgs);
        db.close();
        return count;
    }

    /**
     * Stores the whole bundle as JSON in message, its "trid" value as the key and the receipt time
     * in whole seconds, so 1234567890123 ms becomes "1234567890". Because tr_id is the primary
     * key, SQLite rejects a second insert with a stored trid, so a repeated delivery keeps the
     * first row and its status.
     */
    public void insertNotification(Bundle bundle) {
        String messageStatus = "unread";
        String tr_id = bundle.getString("trid");
        String message = convertBundleJson(bundle);
        Long tsLong = System.currentTimeMillis()/1000;
        String delivery_time=tsLong.toString();


        SQLiteDatabase dbb = myhelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(myDbHelper.KEY_TR_ID, tr_id);
        contentValues.put(myDbHelper.KEY_MESSAGE, message);
        contentValues.put(myDbHelper.KEY_DELIVER_TIME, delivery_time);
        contentValues.put(myDbHelper.KEY_STATUS, messageStatus);

        dbb.insert(myDbHelper.TABLE_NOTIFICATION, null, contentValues);

    }

    /**
     * Puts each bundle entry under the same key; from KitKat JSONObject.wrap turns arrays,
     * collections and maps into JSON structures, while older releases put the raw value.
     */
    private String convertBundleJson(Bundle bundle)
    {
        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            // A value that put rejects throws JSONException, which is swallowed so only that key
            // is missing from the result.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                }
                else {
                    json.put(key, bundle.get(key));
                }
            } catch(JSONException e) {
            }
        }
        return json.toString();
    }

    /**
     * Builds one object per stored row with message, deliver_time and status. An empty table or a
     * null cursor gives a one-element array whose three fields all read "Empty", so callers always
     * get at least one element.
     */
    public JSONArray getNotifications() {
        SQLiteDatabase db = myhelper.getWritableDatabase();
        String[] columns = {myDbHelper.KEY_TR_ID, myDbHelper.KEY_MESSAGE, myDbHelper.KEY_DELIVER_TIME, myDbHelper.KEY_STATUS};
        Cursor cursor = db.query(myDbHelper.TABLE_NOTIFICATION, columns, null, null, null, null, null);
        JSONArray jsonArray =null;
        if(cursor!=null&&cursor.moveToFirst()) {
            jsonArray = new JSONArray();
            do {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("message", cursor.getString(cursor.getColumnIndex(myDbHelper.KEY_MESSAGE)));
                    jsonObject.put("deliver_time", cursor.getString(cursor.getColumnIndex(myDbHelper.KEY_DELIVER_TIME)));
                    jsonObject.put("status",cursor.getString(cursor.getColumnIndex(myDbHelper.KEY_STATUS)));
                    jsonArray.put(jsonObject);

                } catch (JSONException e) {
                    // A row that cannot be put into JSON is logged and left out, and the loop goes
                    // on to the next row.
                    Log.d(TAG, "Failed to put notification data in Json: " + e.getMessage());
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());

            cursor.close();
            db.close();
        }
        else{
            Log.e(TAG,"empty cursor");
            if(cursor!=null) {
                cursor.close();
            }
            db.close();
            jsonArray=new JSONArray();
            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("message", "Empty");
                jsonObject.put("deliver_time", "Empty");
                jsonObject.put("status", "Empty");
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;

    }

    /**
     * An unknown tr_id matches no row and changes nothing.
     */
    public void updateStatusToRead(String tr_id){
        SQLiteDatabase db = myhelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        String[] whereArgs = {tr_id};
        contentValues.put(myDbHelper.KEY_STATUS,"read");
        db.update(myDbHelper.TABLE_NOTIFICATION,contentValues,myDbHelper.KEY_TR_ID + " = ?",whereArgs);
    }

    /**
     * When the table is empty, both columns get the token, so the row starts with token equal to
     * old_token. Otherwise token is set to the argument and old_token to the stored token, on the
     * row whose token equals that stored token.
     */
    public void updateToken(String token){
        SQLiteDatabase db = myhelper.getWritableDatabase();
        String [] columns = {myDbHelper.KEY_TOKEN,myDbHelper.KEY_OLD_TOKEN};
        Cursor cursor = db.query(myDbHelper.TABLE_TOKEN,columns,null,null,null,null,null);

        if(cursor.getCount()==0){
            ContentValues contentValues = new ContentValues();
            contentValues.put(myDbHelper.KEY_TOKEN,token);
            contentValues.put(myDbHelper.KEY_OLD_TOKEN,token);
            db.insert(myDbHelper.TABLE_TOKEN,null,contentValues);
        }
        else{
            // Worked through: a first call with A stores (A, A), a call with B makes it (B, A),
            // then C makes it (C, B). Only the first row is read, and the update matches rows by
            // that row's token value.
            String oldToken=null;
            cursor.moveToFirst();
            oldToken = cursor.getString(cursor.getColumnIndex(myDbHelper.KEY_TOKEN));
            ContentValues contentValues = new ContentValues();
            String[] whereArgs = {oldToken};
            contentValues.put(myDbHelper.KEY_TOKEN,token);
            contentValues.put(myDbHelper.KEY_OLD_TOKEN,oldToken);
            db.update(myDbHelper.TABLE_TOKEN,contentValues,myDbHelper.KEY_TOKEN + " = ?",whereArgs);
        }
        cursor.close();
    }

    /**
     * Reads token from the first row of smt_token, so it needs updateToken to have stored a row;
     * on an empty table moveToFirst leaves the cursor with no row to read.
     */
    public String getNewToken(){
        SQLiteDatabase db = myhelper.getWritableDatabase();
        String [] columns = {myDbHelper.KEY_TOKEN,myDbHelper.KEY_OLD_TOKEN};
        Cursor cursor = db.query(myDbHelper.TABLE_TOKEN,columns,null,null,null,null,null);
        cursor.moveToFirst();
        String token = cursor.getString(cursor.getColumnIndex(myDbHelper.KEY_TOKEN));
        cursor.close();
        return token;
    }

    /**
     * Reads old_token from that same first row, which equals the token after the first updateToken
     * and holds the previous one after later calls.
     */
    public String getOldToken(){
        SQLiteDatabase db = myhelper.getWritableDatabase();
        String [] columns = {myDbHelper.KEY_TOKEN,myDbHelper.KEY_OLD_TOKEN};
        Cursor cursor = db.query(myDbHelper.TABLE_TOKEN,columns,null,null,null,null,null);
        cursor.moveToFirst();
        String oldToken = cursor.getString(cursor.getColumnIndex(myDbHelper.KEY_OLD_TOKEN));
        cursor.close();
        return oldToken;
    }


    /**
     * Raising DATABASE_VERSION makes onUpgrade drop all three tables and recreate them, discarding
     * queued data, notifications and tokens.
     */
    static class myDbHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "smartech";
        private static final String TABLE_NAME = "storeForward";
        private static final String UID = "_id";
        private static final String URL = "Url";
        private static final String JSONDATA = "JsonData";
        /**
         * _id autoincrements, so a deleted id is not handed out again. SQLite does not enforce
         * VARCHAR lengths, so longer Url or JsonData text is kept whole.
         */
        private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + UID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + URL + " VARCHAR(255) ," + JSONDATA + " VARCHAR(500));";
        private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        private static final String TABLE_NOTIFICATION = "smt_notification";
        private static final String KEY_TR_ID = "tr_id";
        private static final String KEY_MESSAGE = "message";
        private static final String KEY_DELIVER_TIME = "deliver_time";
        private static final String KEY_STATUS = "status";
        private static final String TABLE_TOKEN = "smt_token";
        private static final String KEY_TOKEN = "token";
        private static final String KEY_OLD_TOKEN = "old_token";

        /**
         * The tr_id primary key is what makes a duplicate trid fail in insertNotification;
         * deliver_time holds seconds as text.
         */
        String CREATE_NOTIFICATION_TABLE = "CREATE TABLE " + TABLE_NOTIFICATION + "(" + KEY_TR_ID + " TEXT PRIMARY KEY," + KEY_MESSAGE + " TEXT," + KEY_DELIVER_TIME + " TEXT,"+ KEY_STATUS +
                " TEXT)";

        /**
         * There is no key or constraint here; the single-row shape comes from updateToken
         * inserting only when the table is empty and updating otherwise.
         */
        String CREATE_TOKEN_TABLE = "CREATE TABLE " + TABLE_TOKEN + "(" + KEY_TOKEN + " TEXT," + KEY_OLD_TOKEN + " TEXT)";

        private static final String DROP_NOTIFICATION_TABLE = "DROP TABLE IF EXISTS " + TABLE_NOTIFICATION;

        private static final String DROP_TOKEN_TABLE = "DROP TABLE IF EXISTS " + TABLE_TOKEN;

        private Context context;

        public myDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Runs when the database file is first opened. If one statement throws, the statements
         * after it do not run, and the error is shown as a long Toast instead of being rethrown.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(CREATE_TABLE);
                db.execSQL(CREATE_NOTIFICATION_TABLE);
                db.execSQL(CREATE_TOKEN_TABLE);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "" + e, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {

                // Shows an "OnUpgrade" Toast, then drops the tables and rebuilds them through
                // onCreate; IF EXISTS lets a drop pass when a table is missing.
                Toast.makeText(context, "OnUpgrade", Toast.LENGTH_LONG).show();
                db.execSQL(DROP_TABLE);
                db.execSQL(DROP_NOTIFICATION_TABLE);
                db.execSQL(DROP_TOKEN_TABLE);
                onCreate(db);

            } catch (Exception e) {
                Toast.makeText(context, "" + e, Toast.LENGTH_LONG).show();
            }
        }
    }
}
