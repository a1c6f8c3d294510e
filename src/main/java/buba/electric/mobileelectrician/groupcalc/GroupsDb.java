/*
 * Stores the groups and objects of the group load calculation in one SQLite table, one GroupItem
 * per row. The constructor opens a writable database through the inner helper, and every method
 * then works on that single handle until close() is called. Writes copy all sixteen GroupItem
 * fields into ContentValues, and reads rebuild GroupItem instances from cursor columns by
 * position. Groups and objects share the table: getGroupItems keeps rows with IsObject 0, and
 * getObjectsByGroupId keeps rows with IsObject 1 whose ObjectID equals the requested group id.
 */
package buba.electric.mobileelectrician.groupcalc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Class for work with database for groups and object
 */
class GroupsDb {
    /**
     * Single handle opened in the constructor and shared by all queries; once close() has run it
     * cannot be used again, so XmlExporter checks isOpen and builds a new GroupsDb instead.
     */
    private SQLiteDatabase database;

    /**
     * Constructor
     * @param context Context
     */
    GroupsDb(Context context) {
        DbHelper mDbHelper = new DbHelper(context);
        // getWritableDatabase creates the database file and runs DbHelper.onCreate on first use,
        // so the table exists before any query below runs.
        database = mDbHelper.getWritableDatabase();
    }

    /**
     * Add item to database
     * @param item GroupItem
     * @return Inserted data id
     */
    public long addItem(GroupItem item) {
        // The id is put explicitly, so the row keeps the caller's id instead of one picked by
        // SQLite; the caller must supply an id not yet in the table.
        ContentValues cv = new ContentValues();
        cv.put(DbHelper.KEY_ID, item.getId());
        cv.put(DbHelper.KEY_OBJECT_NAME, item.getObjectName());
        cv.put(DbHelper.KEY_GROUP_NAME, item.getGroupName());
        cv.put(DbHelper.KEY_POWER, item.getPower());
        cv.put(DbHelper.KEY_KS, item.getKs());
        cv.put(DbHelper.KEY_COS, item.getCos());
        cv.put(DbHelper.KEY_TG, item.getTg());
        cv.put(DbHelper.KEY_ACTIVE_POWER, item.getActivePower());
        cv.put(DbHelper.KEY_REACTIVE_POWER, item.getReactivePower());
        cv.put(DbHelper.KEY_APPARENT_POWER, item.getApparentPower());
        cv.put(DbHelper.KEY_IS_OBJECT, item.getIsObject());
        cv.put(DbHelper.KEY_OBJECT_ID, item.getObjectId());
        cv.put(DbHelper.KEY_ED_FACTOR, item.getEdFactor());
        cv.put(DbHelper.KEY_IS_ERROR, item.getIsError());
        cv.put(DbHelper.KEY_KO, item.getKo());
        cv.put(DbHelper.KEY_IS_KO, item.getIsKo());

        // insert returns the new row id, or -1 when the insert fails, for example when a row with
        // the same _id already exists and the primary key rejects it.
        return database.insert(DbHelper.TABLE_NAME, null, cv);
    }

    /**
     * Clear items from database
     */
    void clearItems() {
        // A null where clause removes every row, groups and objects alike; the table itself stays.
        database.delete(DbHelper.TABLE_NAME, null, null);
    }

    /**
     * Delete item from database by ID
     * @param id Group/Object ID
     */
    public void deleteItem(int id) {
        // Only the row with this _id is removed; object rows whose ObjectID points at a deleted
        // group are left in place, and an unknown id deletes nothing.
        database.delete(DbHelper.TABLE_NAME, DbHelper.KEY_ID + " = ?",
                new String[]{ String.valueOf(id) });
    }

    /**
     * Update item in database
     * @param item GroupItem
     * @return Number of updated rows
     */
    public int updateItem(GroupItem item) {
        // All columns are rewritten, _id included with its own value, so the row keeps its key.
        ContentValues cv = new ContentValues();
        cv.put(DbHelper.KEY_ID, item.getId());
        cv.put(DbHelper.KEY_OBJECT_NAME, item.getObjectName());
        cv.put(DbHelper.KEY_GROUP_NAME, item.getGroupName());
        cv.put(DbHelper.KEY_POWER, item.getPower());
        cv.put(DbHelper.KEY_KS, item.getKs());
        cv.put(DbHelper.KEY_COS, item.getCos());
        cv.put(DbHelper.KEY_TG, item.getTg());
        cv.put(DbHelper.KEY_ACTIVE_POWER, item.getActivePower());
        cv.put(DbHelper.KEY_REACTIVE_POWER, item.getReactivePower());
        cv.put(DbHelper.KEY_APPARENT_POWER, item.getApparentPower());
        cv.put(DbHelper.KEY_IS_OBJECT, item.getIsObject());
        cv.put(DbHelper.KEY_OBJECT_ID, item.getObjectId());
        cv.put(DbHelper.KEY_ED_FACTOR, item.getEdFactor());
        cv.put(DbHelper.KEY_IS_ERROR, item.getIsError());
        cv.put(DbHelper.KEY_KO, item.getKo());
        cv.put(DbHelper.KEY_IS_KO, item.getIsKo());

        // Returns 0 when no row has the item's id; no row is inserted in that case.
        return database.update(DbHelper.TABLE_NAME, cv, DbHelper.KEY_ID + " = ?",
                new String[]{ String.valueOf(item.getId()) });
    }

    /**
     * Get item from database by ID
     * @param id Group/Object ID
     * @return Found GroupItem
     */
    public GroupItem getItem(int id) {
        // With a null column list the cursor returns columns in the order of the CREATE TABLE
        // statement, so index 0 is _id and 15 is IsKO; every index read below depends on that
        // order.
        Cursor mCursor = database.query(DbHelper.TABLE_NAME, null, DbHelper.KEY_ID +" = ?",
                new String[]{ String.valueOf(id) }, null, null, DbHelper.KEY_ID);
        // Only the first matching row is read, and the id passed in is reused for the result
        // instead of being read back from column 0.
        mCursor.moveToFirst();
        String objectName = mCursor.getString(1);
        String groupName = mCursor.getString(2);
        double power = mCursor.getDouble(3);
        double ks = mCursor.getDouble(4);
        double cos = mCursor.getDouble(5);
        double tg = mCursor.getDouble(6);
        double activePower = mCursor.getDouble(7);
        double reactivePower = mCursor.getDouble(8);
        double apparentPower = mCursor.getDouble(9);
        int isObject = mCursor.getInt(10);
        int objectId = mCursor.getInt(11);
        int edFactor = mCursor.getInt(12);
        int isError = mCursor.getInt(13);
        double ko = mCursor.getDouble(14);
        int isKo = mCursor.getInt(15);
        mCursor.close();
        return new GroupItem(id, objectName, groupName, power, ks, cos, tg, activePower,
                reactivePower, apparentPower, isObject, objectId, edFactor, isError, ko, isKo);
    }

    /**
     * Get all items from database
     * @return ArrayList of GroupItem objects
     */
    ArrayList<GroupItem> getAllItems() {
        // Rows come back ordered by _id, so the list follows ascending ids.
        Cursor mCursor = database.query(DbHelper.TABLE_NAME, null, null, null, null,
                null, DbHelper.KEY_ID);

        ArrayList<GroupItem> dataList = new ArrayList<>();

        mCursor.moveToFirst();

        // On an empty table moveToFirst leaves the cursor after the last row, so this check skips
        // the loop and an empty list is returned.
        if (!mCursor.isAfterLast()) {
            do {
                int id = mCursor.getInt(0);
                String objectName = mCursor.getString(1);
                String groupName = mCursor.getString(2);
                double power = mCursor.getDouble(3);
                double ks = mCursor.getDouble(4);
                double cos = mCursor.getDouble(5);
                double tg = mCursor.getDouble(6);
                double activePower = mCursor.getDouble(7);
                double reactivePower = mCursor.getDouble(8);
                double apparentPower = mCursor.getDouble(9);
                int isObject = mCursor.getInt(10);
                int objectId = mCursor.getInt(11);
                int edFactor = mCursor.getInt(12);
                int isError = mCursor.getInt(13);
                double ko = mCursor.getDouble(14);
                int isKo = mCursor.getInt(15);

                dataList.add(new GroupItem(id, objectName, groupName, power, ks, cos, tg, activePower,
                        reactivePower, apparentPower, isObject, objectId, edFactor, isError, ko, isKo));

            } while (mCursor.moveToNext());
        }
        // Each row is already copied into a GroupItem, so the list stays valid after the cursor is
        // closed.
        mCursor.close();
        // Logs the number of rows read under the tag "base count".
        Log.d("base count", "" + dataList.size());
        return dataList;
    }

    /**
     * Get all Groups from database
     * @return ArrayList of GroupItem objects
     */
    ArrayList<GroupItem> getGroupItems() {
        // Every row is read and filtered in Java instead of in the query, so each call scans the
        // whole table.
        Cursor mCursor = database.query(DbHelper.TABLE_NAME, null, null, null, null,
                null, DbHelper.KEY_ID);
        ArrayList<GroupItem> dataList = new ArrayList<>();

        mCursor.moveToFirst();

        if (!mCursor.isAfterLast()) {
            do {
                int id = mCursor.getInt(0);
                String objectName = mCursor.getString(1);
                String groupName = mCursor.getString(2);
                double power = mCursor.getDouble(3);
                double ks = mCursor.getDouble(4);
                double cos = mCursor.getDouble(5);
                double tg = mCursor.getDouble(6);
                double activePower = mCursor.getDouble(7);
                double reactivePower = mCursor.getDouble(8);
                double apparentPower = mCursor.getDouble(9);
                int isObject = mCursor.getInt(10);
                int objectId = mCursor.getInt(11);
                int edFactor = mCursor.getInt(12);
                int isError = mCursor.getInt(13);
                double ko = mCursor.getDouble(14);
                int isKo = mCursor.getInt(15);
                // Keeps only group rows, IsObject 0, in _id order.
                if (isObject == 0) {
                    dataList.add(new GroupItem(id, objectName, groupName, power, ks, cos, tg, activePower,
                            reactivePower, apparentPower, isObject, objectId, edFactor, isError, ko, isKo));
                }
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return dataList;
    }

    /**
     * Get all Objects from database
     * @param groupId ID of Group for which need get Objects
     * @return ArrayList of GroupItem objects
     */
    public ArrayList<GroupItem> getObjectsByGroupId(int groupId) {
        // The where argument is null, so all rows are read and the group filter is applied in the
        // loop.
        Cursor mCursor = database.query(DbHelper.TABLE_NAME, null, null, null,
                null, null, DbHelper.KEY_ID);
        ArrayList<GroupItem> dataList = new ArrayList<>();
        mCursor.moveToFirst();
        if (!mCursor.isAfterLast()) {
            do {
                int id = mCursor.getInt(0);
                String objectName = mCursor.getString(1);
                String groupName = mCursor.getString(2);
                double power = mCursor.getDouble(3);
                double ks = mCursor.getDouble(4);
                double cos = mCursor.getDouble(5);
                double tg = mCursor.getDouble(6);
                double activePower = mCursor.getDouble(7);
                double reactivePower = mCursor.getDouble(8);
                double apparentPower = mCursor.getDouble(9);
                int isObject = mCursor.getInt(10);
                int objectId = mCursor.getInt(11);
                int edFactor = mCursor.getInt(12);
                int isError = mCursor.getInt(13);
                double ko = mCursor.getDouble(14);
                int isKo = mCursor.getInt(15);

                // Keeps object rows that belong to the given group; with rows (id 1, group), (id
                // 2, object with ObjectID 1) and (id 3, object with ObjectID 4), groupId 1 returns
                // only row 2.
                if (isObject == 1 && objectId == groupId) {
                    dataList.add(new GroupItem(id, objectName, groupName, power, ks, cos, tg, activePower,
                            reactivePower, apparentPower, isObject, objectId, edFactor, isError, ko, isKo));
                }
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return dataList;
    }

    /**
     * Check is database open
     * @return boolean
     */
    public boolean isOpen() {
        return database.isOpen();
    }

    /**
     * Close database
     */
    public void close() {
        // Closes the shared handle; this instance cannot run queries afterwards, so callers open a
        // new GroupsDb.
        database.close();
    }

    /**
     * Id of the last row of the table cursor, which is ordered by id
     * @return Largest id in use (-1 for an empty table)
     */
    public int count() {
        // Because the cursor is ordered by _id, moveToLast lands on the largest id, not the row
        // count: ids 1, 2 and 5 give 5 although there are three rows.
        Cursor mCursor = database.query(DbHelper.TABLE_NAME, null, null, null, null,
                null, DbHelper.KEY_ID);
        int lastId = mCursor.moveToLast() ? mCursor.getInt(0) : -1;
        mCursor.close();
        return lastId;
    }

    /**
     * Defines the table layout and the column names that every query in GroupsDb uses.
     */
    private class DbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "groups.db";
        private static final String TABLE_NAME = "groupsData";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
         * the stored rows.
         */
        private static final int DATABASE_VERSION = 1;
        /**
         * Primary key matched by getItem, updateItem and deleteItem.
         */
        private static final String KEY_ID = "_id";
        private static final String KEY_OBJECT_NAME = "ObjectName";
        private static final String KEY_GROUP_NAME = "GroupName";
        private static final String KEY_POWER = "Power";
        private static final String KEY_KS = "Ks";
        private static final String KEY_COS = "cos";
        private static final String KEY_TG = "tg";
        private static final String KEY_ACTIVE_POWER = "ActivePower";
        private static final String KEY_REACTIVE_POWER = "ReactivePower";
        private static final String KEY_APPARENT_POWER = "ApparentPower";
        private static final String KEY_IS_OBJECT = "IsObject";
        /**
         * For an object row, holds the _id of the group it belongs to.
         */
        private static final String KEY_OBJECT_ID = "ObjectID";
        private static final String KEY_ED_FACTOR = "EdFactor";
        private static final String KEY_IS_ERROR = "IsError";
        private static final String KEY_KO = "KO";
        private static final String KEY_IS_KO = "IsKO";
        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column order here fixes the cursor indexes 0 to 15 read in getItem and the list
            // methods, so adding or moving a column shifts them; INTEGER PRIMARY KEY makes _id the
            // SQLite rowid alias.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY  , "
                    + KEY_OBJECT_NAME + " TEXT, "
                    + KEY_GROUP_NAME + " TEXT, "
                    + KEY_POWER + " DOUBLE, "
                    + KEY_KS + " DOUBLE, "
                    + KEY_COS + " DOUBLE, "
                    + KEY_TG + " DOUBLE, "
                    + KEY_ACTIVE_POWER + " DOUBLE, "
                    + KEY_REACTIVE_POWER + " DOUBLE, "
                    + KEY_APPARENT_POWER + " DOUBLE, "
                    + KEY_IS_OBJECT + " INTEGER, "
                    + KEY_OBJECT_ID + " INTEGER, "
                    + KEY_ED_FACTOR + " INTEGER, "
                    + KEY_IS_ERROR + " INTEGER, "
                    + KEY_KO + " DOUBLE, "
                    + KEY_IS_KO + " INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the table and recreates it empty, so all saved groups and objects are lost on
            // a version change.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
