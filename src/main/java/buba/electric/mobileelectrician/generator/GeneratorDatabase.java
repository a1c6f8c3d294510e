/*
 * Persists generator load entries in a single SQLite table and maps its rows to and from
 * GeneratorEntry objects. The constructor opens one writable handle that every method reuses until
 * close() is called. isOpen() lets a holder notice a closed handle and build a new instance
 * instead. The nested helper either creates the table on a fresh install or adds the two newer
 * columns when upgrading from version 1, so both paths end with the same eight columns in the same
 * order. Reads fetch whole rows and pick fields by column position, while writes set fields by
 * column name.
 */
package buba.electric.mobileelectrician.generator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class GeneratorDatabase {

    /**
     * Opened once in the constructor and shared by all methods; after close() this instance is
     * spent, which is why ReportBuilder checks isOpen() and creates a new one.
     */
    private SQLiteDatabase db;

    GeneratorDatabase(Context context) {
        DatabaseHelper myDbHelper = new DatabaseHelper(context);
        db = myDbHelper.getWritableDatabase();
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "generator.db";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on
         * existing installs.
         */
        private static final int DATABASE_VERSION = 2;
        private final String addCosSql = "ALTER TABLE generatorData ADD COLUMN cos TEXT;";
        private final String addEdLoadSql = "ALTER TABLE generatorData ADD COLUMN edLoad INTEGER;";

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Declares cos and edLoad directly, so fresh installs never pass through onUpgrade;
            // this column order is the one the read methods index into.
            String query = "CREATE TABLE generatorData (_id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT, Power TEXT, Start TEXT, Yes INTEGER, count INTEGER, cos TEXT, edLoad INTEGER); ";
            db.execSQL(query);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version-1 databases lack the two columns. ALTER TABLE appends them after count,
            // giving the same positions 6 and 7 that onCreate produces.
            if (oldVersion < 2) {
                db.execSQL(addCosSql);
                db.execSQL(addEdLoadSql);
            }
        }
    }

    /**
     * Returns the new _id, or -1 if SQLite reports an error; the entry's own rowId is not written,
     * so AUTOINCREMENT assigns the key.
     */
    public long insert(GeneratorEntry entry) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("Title", entry.getTitle());
        initialValues.put("Power", entry.getPower());
        initialValues.put("Start", entry.getStart());
        initialValues.put("Yes", entry.getYes());
        initialValues.put("count", entry.getCount());
        initialValues.put("cos", entry.getCos());
        initialValues.put("edLoad", entry.getEdLoad());

        return db.insert("generatorData", null, initialValues);
    }

    public ArrayList<GeneratorEntry> getAllDescending() {
        // Null columns selects every column in table order, which the fixed indexes below rely on.
        Cursor cursor = db.query("generatorData", null, null, null, null, null, "_id DESC");
        ArrayList<GeneratorEntry> list = new ArrayList<>();
        // On an empty result moveToFirst leaves the cursor after the last row, so the check skips
        // the loop and an empty list is returned.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()){
            do {
                long rowID = cursor.getLong(0);
                String title = cursor.getString(1);
                String power = cursor.getString(2);
                String start = cursor.getString(3);
                int yes = cursor.getInt(4);
                int count = cursor.getInt(5);
                String cos = cursor.getString(6);
                int eDL = cursor.getInt(7);
                GeneratorEntry entry = new GeneratorEntry(rowID, title, power, start, yes, count, cos, eDL);
                list.add(entry);
            }while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public void delete(long row_id) {
        db.delete("generatorData", "_id = ?", new String[]{String.valueOf(row_id)});
    }

    /**
     * Matches the row by the entry's rowId and returns how many rows changed, 0 when no row has
     * that id.
     */
    public int update(GeneratorEntry entry) {
        ContentValues args = new ContentValues();
        args.put("Title", entry.getTitle());
        args.put("Power", entry.getPower());
        args.put("Start", entry.getStart());
        args.put("Yes", entry.getYes());
        args.put("count", entry.getCount());
        args.put("cos", entry.getCos());
        args.put("edLoad", entry.getEdLoad());

        return db.update("generatorData", args, "_id = ?", new String[]{String.valueOf(entry.getRowId())});
    }

    /**
     * Expects a row with this id to exist, since the cursor is read at its first row; the passed
     * id is reused instead of reading column 0.
     */
    public GeneratorEntry getById(long id) {
        Cursor cursor = db.query("generatorData", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, "_id");
        cursor.moveToFirst();
        String title = cursor.getString(1);
        String power = cursor.getString(2);
        String start = cursor.getString(3);
        int yes = cursor.getInt(4);
        int count = cursor.getInt(5);
        String cos = cursor.getString(6);
        int eDL = cursor.getInt(7);
        cursor.close();
        GeneratorEntry entry = new GeneratorEntry(id, title, power, start, yes, count, cos, eDL);
        return entry;
    }

    /**
     * Same mapping as getAllDescending, but rows come in ascending _id order, which is insertion
     * order under AUTOINCREMENT.
     */
    ArrayList<GeneratorEntry> getAll() {
        Cursor cursor = db.query("generatorData", null, null, null, null, null, "_id");
        ArrayList<GeneratorEntry> list = new ArrayList<>();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                long rowID = cursor.getLong(0);
                String title = cursor.getString(1);
                String power = cursor.getString(2);
                String start = cursor.getString(3);
                int yes = cursor.getInt(4);
                int count = cursor.getInt(5);
                String cos = cursor.getString(6);
                int eDL = cursor.getInt(7);
                GeneratorEntry entry = new GeneratorEntry(rowID, title, power, start, yes, count, cos, eDL);
                list.add(entry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * A null where-clause removes every row while keeping the table and its AUTOINCREMENT counter,
     * so new ids keep rising.
     */
    void deleteAll() {
        db.delete("generatorData", null, null);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
