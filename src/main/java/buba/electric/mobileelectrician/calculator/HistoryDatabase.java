package buba.electric.mobileelectrician.calculator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Класс для хранения истории калькулятора
 */
class HistoryDatabase {
    private SQLiteDatabase db;

    /**
     * Конструктор класса для хранения базы данных с запросами
     * @param context текущий контекст
     */
    HistoryDatabase(Context context) {
        // Each instance opens its own writable connection; callers must close it.
        HistoryDbHelper helper = new HistoryDbHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Получение идентификатора самого первого запроса в БД с запросами
     * @return идентификатор первого запроса
     */
    private long getFirstId() {
        String sortOrder = "_id";
        Cursor result = db.query("calc_historyData", null,
                null,
                null,
                null,
                null,
                sortOrder);
        // Assumes at least one row; addEntry calls this only when the table has more than 30 rows.
        result.moveToFirst();
        Long temp = result.getLong(0);
        result.close();
        return temp;
    }

    /**
     * Добавление запроса в базу данных
     * Если в таблице больше 30 записей, удаляет самую старую
     * @param entry вычисление с результатом и датой
     * @return идентификатор записи
     */
    public long addEntry(CalculatorEntry entry) {
        // Если в таблице больше 30 элементов, удалим самый первый (самый старый)
        if (getLastIndex() > 29)
            deleteById(getFirstId());
        // With 31 rows the last index is 30, so the oldest row goes before the insert and the
        // table stays at 31. With fewer rows it grows by one.
        ContentValues values = new ContentValues();
        values.put("expr", entry.getExpression());
        values.put("result", entry.getResult());
        values.put("data", entry.getDate());
        // Returns the new row id, or -1 when the insert fails.
        return db.insert(
                "calc_historyData",
                null,
                values);
    }

    /**
     * Удаление всех записей из базы с идентификаторами
     */
    void clearAll() {
        db.delete("calc_historyData", null, null);
    }

    /**
     * Удаление записи с определённым идентификатором
     * @param id идентификатор записи
     */
    public void deleteById(long id) {
        db.delete("calc_historyData", "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Получение всех запросов из базы
     * @return массив, содержащий все запросы
     */
    public ArrayList<CalculatorEntry> getAll() {
        // Newest first. AUTOINCREMENT never reuses ids, so _id order is insertion order.
        String sortOrder = "_id DESC";
        Cursor result = db.query("calc_historyData", null,
                null,
                null,
                null,
                null,
                sortOrder);
        ArrayList<CalculatorEntry> entryList = new ArrayList<>();
        result.moveToFirst();
        //если массив не пуст, делаем его
        if (!result.isAfterLast()) {
            do {
                // Indexes 0..3 follow the column order of CREATE TABLE: _id, expr, result, data.
                long id = result.getLong(0);
                String expression = result.getString(1);
                String res = result.getString(2);
                String date = result.getString(3);
                entryList.add(new CalculatorEntry(id, expression, res, date));
            } while (result.moveToNext());
        }
        result.close();
        return entryList;
    }

    /**
     * Проверка открытости базы данных
     * @return состояние подключения
     */
    public boolean isOpen() {
        return db.isOpen();
    }

    /**
     * Закрыть базу данных
     */
    public void close() {
        db.close();
    }

    /**
     * Получение позиции последней записи в БД
     * @return позиция последней записи
     */
    long getLastIndex(){
        String sortOrder = "_id";
        Cursor temp = db.query("calc_historyData", null,
                null,
                null,
                null,
                null,
                sortOrder);
        // On an empty table the cursor stays at position -1, so the result is the row count minus
        // one, or -1 when empty.
        temp.moveToLast();
        final int pos = temp.getPosition();
        temp.close();
        return  pos;
    }

    /**
     * Класс для работы с базой данных отдельно созданный
     */
    private class HistoryDbHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "calc_history.db";

        HistoryDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + "calc_historyData" + " ("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "expr" + " TEXT, "
                    + "result" + " TEXT,"
                    + "data" + " TEXT"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version bump drops the table and all stored history.
            db.execSQL("DROP TABLE IF EXISTS " + "calc_historyData");
            onCreate(db);
        }
    }
}
