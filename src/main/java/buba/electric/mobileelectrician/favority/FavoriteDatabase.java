/*
 * Stores favorite calculator shortcuts in one SQLite table, calcData, inside calc.db. Each row
 * holds a display name plus category and calculation values. The constructor opens a single
 * writable connection through the inner helper, and every other method reuses it until close is
 * called. The helper creates the table on first use and drops and recreates it when the schema
 * version rises. Reads sort by _id, so getAll returns rows in the order they were inserted.
 */
package buba.electric.mobileelectrician.favority;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class FavoriteDatabase {

    private SQLiteDatabase db;

    public FavoriteDatabase(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    public long addFavorite(FavoriteEntry favoriteEntry)
    {
        ContentValues values = new ContentValues();

        values.put("Name", favoriteEntry.getName());
        values.put("Category", favoriteEntry.getCategory());
        values.put("Calculation", favoriteEntry.getCalculation());

        // _id is not put into the values, so SQLite assigns it through AUTOINCREMENT; insert
        // returns that new row id, or -1 if the insert fails.
        return db.insert("calcData", null, values);
    }

    void deleteAll()
    {
        db.delete("calcData", null, null);
    }

    public void deleteById(long id)
    {
        // The id is bound to the ? placeholder as a string argument instead of being concatenated
        // into the SQL.
        db.delete("calcData", "_id = ?", new String[] { String.valueOf(id) });
    }

    void deleteByName(String name)
    {
        // A null projection returns every column in table order, so column 0 is _id and column 1
        // is Name. Only the first match in _id order is deleted, so rows with duplicate names
        // remain. A null name in the table never matches.
        Cursor cursor = db.query("calcData", null, null, null, null, null, "_id");
        long id;
        String name_bd;
        cursor.moveToFirst();
        // On an empty table moveToFirst leaves the cursor past the end, so the loop is skipped
        // entirely.
        if (!cursor.isAfterLast()) {
            do {
                id = cursor.getLong(0);
                name_bd = cursor.getString(1);
                if (name_bd !=null && name_bd.equals(name))
                {
                    deleteById(id);
                    // The cursor is closed before the early return, because the close after the
                    // loop is not reached on this path.
                    cursor.close();
                    return;
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    public ArrayList<FavoriteEntry> getAll()
    {
        Cursor cursor = db.query("calcData", null, null, null, null, null, "_id");

        ArrayList<FavoriteEntry> favoriteEntries = new ArrayList<>();

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                // Columns 2 and 3 are Category and Calculation, read back as ints.
                int category = cursor.getInt(2);
                int calculation = cursor.getInt(3);

                FavoriteEntry favoriteEntry = new FavoriteEntry(id, name, category, calculation);

                favoriteEntries.add(favoriteEntry);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return favoriteEntries;
    }

    public boolean isOpen()
    {
        return db.isOpen();
    }

    public void close() { db.close();}

    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1; raising this number makes SQLiteOpenHelper call onUpgrade on existing
            // installs.
            super(context, "calc.db", null, 1);
        }
        public void onCreate(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE calcData (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Category TEXT,Calculation TEXT); ");

        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {

            // An upgrade discards every stored favorite, because the table is recreated empty.
            db.execSQL("DROP TABLE IF EXISTS calcData");
            onCreate(db);
        }
    }

    public long getLastPosition() {
        Cursor cursor = db.query("calcData", null, null, null, null, null, "_id");
        long count = 0;
        cursor.moveToLast();
        cursor.close();
        count = cursor.getPosition();
        return count;
    }
}
