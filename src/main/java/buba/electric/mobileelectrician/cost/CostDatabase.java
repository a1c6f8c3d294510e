/*
 * Stores cost rows in one SQLite table, costData, and converts between those rows and CostItem
 * objects. The constructor opens a writable database through the inner helper, which creates or
 * upgrades the table, and every other method works on that one handle until close is called.
 * Readers fetch columns by index, so they depend on the table's column order, while writers fill
 * the same twelve named columns.
 */
package buba.electric.mobileelectrician.cost;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class CostDatabase {
	/**
	 * Helper at schema version 2; Android calls onCreate for a new database file and onUpgrade
	 * when the stored version is lower.
	 */
	private class CostDatabaseHelper extends SQLiteOpenHelper {
		private final String alterSql;
		CostDatabaseHelper(Context context) {
			super(context, "cost.db", null, 2);
			// Adds the PosEd column that version 1 tables lack; SQLite appends it as the last
			// column, so an upgraded table ends up with the same column order as a freshly created
			// one.
			alterSql = "ALTER TABLE costData ADD COLUMN PosEd integer;";
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// This column order fixes the cursor indexes used by findById, getAll and
			// getAllNewestFirst: _id is 0, Name is 1 and so on through Many at 11 and PosEd at 12.
			// The cost text lives in the Many column.
			db.execSQL("CREATE TABLE costData (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT " + ", Load TEXT"
					+ ",Volt TEXT " + ", Cos TEXT" + ",Count TEXT" + ",Work TEXT " + ", Day TEXT "
					+ ", PosLoad INTEGER" + ",PosWork INTEGER" + ",PosType INTEGER " + ",Many TEXT " + ", PosEd INTEGER); ");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only a version 1 database needs the extra column; a database already at version 2 is
			// left as is.
			if (oldVersion < 2) {
				db.execSQL(alterSql);
			}
		}
	}

	private SQLiteDatabase database;

	CostDatabase(Context context) {
		CostDatabaseHelper dbHelper = new CostDatabaseHelper(context);
		// Opens or creates the file at once, running onCreate or onUpgrade as needed before any
		// query.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Builds a new row from the item's fields; _id is left out so SQLite assigns the next key, and
	 * the returned value is the new row id, or -1 if the insert failed.
	 */
	public long insert(CostItem newItem) {
		ContentValues values = new ContentValues();
		values.put("Name", newItem.getName());
		values.put("Load", newItem.getLoad());
		values.put("Volt", newItem.getVoltage());
		values.put("Cos", newItem.getCos());
		values.put("Count", newItem.getCount());
		values.put("Work", newItem.getWork());
		values.put("Day", newItem.getDays());
		values.put("PosLoad", newItem.getPosLoad());
		values.put("PosWork", newItem.getPosWork());
		values.put("PosType", newItem.getPosType());
		values.put("Many", newItem.getCost());
		values.put("PosEd", newItem.getPosEd());
		return database.insert("costData", null, values);
	}

	void deleteAll() {
		// A null where clause removes every row of the table.
		database.delete("costData", null, null);
	}

	public void deleteById(long id) {
		database.delete("costData", "_id = ?", new String[] { String.valueOf(id) });
	}

	public CostItem findById(long id) {
		String name = null, load = null, volt = null, cos = null,count = null, work = null, days = null,  many = null;
		int posLoad = 0 ,posWork = 0 , posType = 0, posEd = 0;
		// Selects the single row whose _id equals id; the id must name an existing row, because
		// the cursor is read right after moveToFirst.
		Cursor cursor = database.query("costData", null, "_id = ?", new String[] { String.valueOf(id) }, null,
				null, "_id");

		cursor.moveToFirst();

		name = cursor.getString(1);
		load = cursor.getString(2);
		volt = cursor.getString(3);
		cos = cursor.getString(4);
		count = cursor.getString(5);
		work = cursor.getString(6);
		days = cursor.getString(7);	
		posLoad = cursor.getInt(8);
		posWork = cursor.getInt(9);
		posType = cursor.getInt(10);
		many = cursor.getString(11);
		posEd = cursor.getInt(12);
		cursor.close();
		return new CostItem(id, name, load, volt, cos, count, work, days, posLoad, posWork, posType, many, posEd);
	}

	ArrayList<CostItem> getAll() {
		Cursor cursor = database.query("costData", null, null, null, null, null, "_id");
		ArrayList<CostItem> items = new ArrayList<CostItem>();
		// Rows come back in ascending _id order; on an empty table moveToFirst leaves the cursor
		// after the last row, so the loop is skipped and an empty list is returned.
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			do {
				// Indexes follow the column order set in onCreate, which an upgraded table keeps
				// as well, with PosEd last.
				long id = cursor.getLong(0);

				String name = cursor.getString(1);
				String load = cursor.getString(2);
				String volt = cursor.getString(3);
				String cos = cursor.getString(4);
				String count = cursor.getString(5);
				String work = cursor.getString(6);
				String days = cursor.getString(7);	
				int posLoad = cursor.getInt(8);
				int posWork = cursor.getInt(9);
				int posType = cursor.getInt(10);
				String many = cursor.getString(11);
				int posEd = cursor.getInt(12);


				items.add(new CostItem(id, name, load, volt, cos, count, work, days, posLoad, posWork, posType, many, posEd));

			} while (cursor.moveToNext());
		}
		cursor.close();
		return items;
	}

	/**
	 * Overwrites all twelve data columns of the row whose _id equals item.getId(); if no row has
	 * that id, nothing changes.
	 */
	void update(CostItem item) {
		ContentValues values = new ContentValues();
		values.put("Name", item.getName());
		values.put("Load", item.getLoad());
		values.put("Volt", item.getVoltage());
		values.put("Cos", item.getCos());
		values.put("Count", item.getCount());
		values.put("Work", item.getWork());
		values.put("Day", item.getDays());
		values.put("PosLoad", item.getPosLoad());
		values.put("PosWork", item.getPosWork());
		values.put("PosType", item.getPosType());
		values.put("Many", item.getCost());
		values.put("PosEd", item.getPosEd());
		database.update("costData", values, "_id = ?", new String[]{String.valueOf(item.getId())});		
	}



	public ArrayList<CostItem> getAllNewestFirst() {
		// Same reading as getAll, but ordered by _id descending, so index 0 holds the most
		// recently inserted row.
		Cursor cursor = database.query("costData", null, null, null, null, null, "_id DESC");
		ArrayList<CostItem> items = new ArrayList<CostItem>();
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			do {
				long id = cursor.getLong(0);

				String name = cursor.getString(1);
				String load = cursor.getString(2);
				String volt = cursor.getString(3);
				String cos = cursor.getString(4);
				String count = cursor.getString(5);
				String work = cursor.getString(6);
				String days = cursor.getString(7);	
				int posLoad = cursor.getInt(8);
				int posWork = cursor.getInt(9);
				int posType = cursor.getInt(10);
				String many = cursor.getString(11);
				int posEd = cursor.getInt(12);

				items.add(new CostItem(id, name, load, volt, cos, count, work, days, posLoad, posWork, posType, many, posEd));

			} while (cursor.moveToNext());
		}
		cursor.close();
		return items;
	}

	public boolean isOpen() {
		return database.isOpen();
	}

	/**
	 * After this, isOpen returns false, and callers check that before they create a fresh
	 * CostDatabase.
	 */
	public void close() {
		database.close();

	}
}
