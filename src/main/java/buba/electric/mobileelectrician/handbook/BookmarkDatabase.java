package buba.electric.mobileelectrician.handbook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Holds one writable connection, opened in the constructor and used by every method until close().
 */
class BookmarkDatabase {
    private SQLiteDatabase db;


    BookmarkDatabase(Context context) {
        // Opening runs DbHelper.onCreate on first use, or onUpgrade when the stored schema version
        // differs from 1.
        db = new DbHelper(context).getWritableDatabase();
    }

    /**
     * add bookmark to database
     *
     * @param bookmark object to be added
     * @return id of inserted bookmark
     */
    public long addBookmark(BookmarkItem bookmark) {
        ContentValues cv = new ContentValues();
        cv.put("Name", bookmark.getTitle());
        cv.put("Url", bookmark.getUrl());
        cv.put("location", bookmark.getLocation());
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.insert("bookmarkData", null, cv);
    }

    /**
     * delete all bookmarks from database
     */
    void deleteAll() {
        db.delete("bookmarkData", null, null);
    }

    /**
     * delete bookmark by id
     *
     * @param id of bookmark to delete
     */
    public void deleteById(long id) {
        // The id is bound as an argument rather than concatenated into the clause.
        db.delete("bookmarkData", "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * delete the first bookmark whose Name column matches the given value
     *
     * @param urlToDelete value to match against the Name column
     */
    void deleteByUrl(String urlToDelete) {
        // Null columns return every column in table order, so index 0 is _id and index 1 is Name.
        Cursor c = db.query("bookmarkData", null, null, null, null, null, "_id");
        c.moveToFirst();

        // On an empty table, moveToFirst leaves the cursor after the last row and the loop is
        // skipped.
        if (!c.isAfterLast()) {
            do {
                long id = c.getLong(0);
                String url = c.getString(1);
                if (url != null && url.equals(urlToDelete)) {
                    // Only the match with the lowest _id is removed, and later duplicates stay.
                    deleteById(id);
                    c.close();
                    return;
                }
            } while (c.moveToNext());

        }
        c.close();
    }

    /**
     * update existing bookmark in database
     *
     * @param bookmark object to update
     * @return rows updated in database
     */
    public int updateBookmark(BookmarkItem bookmark) {
        ContentValues cv = new ContentValues();
        cv.put("Name", bookmark.getTitle());
        cv.put("Url", bookmark.getUrl());
        cv.put("location", bookmark.getLocation());
        return db.update("bookmarkData", cv, "_id = ?", new String[]{String.valueOf(bookmark.getId())});
    }

    /**
     * get all bookmarks from database
     *
     * @return array list of bookmark objects
     */
    public ArrayList<BookmarkItem> getBookmarks() {
        Cursor c = db.query("bookmarkData", null, null, null, null, null, "_id");
        ArrayList<BookmarkItem> bookmarksList = new ArrayList<>();

        c.moveToFirst();

        if (!c.isAfterLast())
            do {
                // These indexes follow the CREATE TABLE order _id, Name, Url, location, so
                // reordering columns in onCreate changes this mapping.
                long model_id = c.getLong(0);
                String model_name = c.getString(1);
                String model_url = c.getString(2);
                String model_location = c.getString(3);
                BookmarkItem bookmarkItem = new BookmarkItem(model_id, model_name, model_url, model_location);
                bookmarksList.add(bookmarkItem);
            } while (c.moveToNext());

        c.close();
        return bookmarksList;

    }

    /**
     * db connection state
     *
     * @return true if connection opened
     */
    public boolean isOpen() {
        return db.isOpen();
    }

    /**
     * close database connection
     */
    public void close() {

        db.close();
    }

    /**
     * cursor position of the last bookmark row
     *
     * @return number of records in db minus one
     */
    public long countBookmarks() {
        Cursor c = db.query("bookmarkData", null, null, null, null, null, "_id");
        c.moveToLast();
        c.close();
        return c.getPosition();
    }


    private class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "bookmark.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps the ids of deleted rows from being handed out again.
            db.execSQL(
                    "CREATE TABLE bookmarkData ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "Name TEXT, "
                            + "Url TEXT,"
                            + "location TEXT); "
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every version change discards all stored bookmarks instead of migrating them.
            db.execSQL("DROP TABLE IF EXISTS bookmarkData");
            onCreate(db);
        }
    }


}
