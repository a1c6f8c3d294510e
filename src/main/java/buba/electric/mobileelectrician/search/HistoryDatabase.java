/*
 * Stores search history rows in the SQLite table historyData inside history.db. The constructor
 * opens one writable connection, and every method uses it until close is called. Rows are added
 * one at a time from a HistoryItem, read back in _id order as HistoryItem objects, and deleted
 * either by id or all at once.
 */
package buba.electric.mobileelectrician.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class HistoryDatabase {
    private SQLiteDatabase db;
    
    public HistoryDatabase(Context context) {
    	HistoryOpenHelper dbHelper;
    	dbHelper = new HistoryOpenHelper(context);
        db = dbHelper.getWritableDatabase();
    }
    
    /**
     * Maps each HistoryItem field to its column. The id is left out, so SQLite assigns the next
     * _id, which insert returns, or -1 if the insert fails.
     */
    public long addEntry(HistoryItem entry) {
    	ContentValues cv = new ContentValues();
        cv.put("Word",   entry.getWord());
        cv.put("page",   entry.getPage());
        cv.put("Url",    entry.getUrl());
        cv.put("data",   entry.getData());
        cv.put("id_off", entry.getIdOff());
        return db.insert("historyData", null, cv);
    }

    void clearAll() {
    	db.delete("historyData", null, null);//очищаем базу данных со словами
    }

    public void deleteEntry(long id) {
    	db.delete("historyData", "_id = ?", new String[] { String.valueOf(id) });
    }
    
    /**
     * Columns are read by position, in CREATE TABLE order: _id, Word, page, Url, data, id_off.
     * Adding a column anywhere but at the end would shift these indexes.
     */
    public ArrayList<HistoryItem> getAll() {
    	Cursor c = db.query("historyData", null, null, null, null, null, "_id");
        ArrayList<HistoryItem> ret = new ArrayList<HistoryItem>();
        c.moveToFirst();
        
        while (c.isAfterLast() == false) {
	        long   id  = c.getLong(0);
	        String txt = c.getString(1);
	        String pag = c.getString(2);
	        String url = c.getString(3);
	        String dat = c.getString(4);
	        String off = c.getString(5);
	        ret.add(new HistoryItem(id, txt, pag, url,dat, off));
	        c.moveToNext();
        }
        c.close();
        return ret;
    }
    
    public boolean isOpen() {
    	return db.isOpen();
    }
    
    public void close() {
    	db.close();
    }

    public long getLastPosition(){//УСТАНАВЛИВАЕМ КУРСОР В ПОИСКОВЫЙ ОБЪЕКТ В ПОСЛЕДНЕЙ ПОЗИЦИИ
        Cursor cur = db.query("historyData", null, null, null, null, null, "_id");
        cur.moveToLast();
        cur.close();
        return cur.getPosition();
    }
    
    /**
     * Version 1 of history.db. onCreate builds the table the first time the file is opened.
     * onUpgrade drops the table, discarding all history, and then creates it again.
     */
    private class HistoryOpenHelper extends  SQLiteOpenHelper{
        HistoryOpenHelper (Context context) {//СОЗДАЕМ БАЗУ ДАННЫХ
    	  super(context, "history.db", null,  1);
        }

        public void onCreate(SQLiteDatabase db) {//СОЗДАЕМ ТАБЛИЦУ
    	  db.execSQL("CREATE TABLE historyData ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "Word TEXT, page TEXT,Url TEXT,data TEXT,id_off TEXT);");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	  db.execSQL("DROP TABLE IF EXISTS historyData");
    	  onCreate(db);
        }
    }
}
