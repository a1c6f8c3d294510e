package buba.electric.mobileelectrician.calculator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Активити с историей расчетов
 */
public class CalculatorHistory extends MainBaseClass {
    ImageButton clearButton; //кнопка очистки истории
    private ArrayList<CalculatorEntry> history = new ArrayList<>(); //список с историей расчётов
    private HistoryDatabase database = null; //база данных с историей расчётов
    private Dialog confirmDialog = null; //диалоговое окно с предупреждением

    /**
     * Возврат в калькулятор выбранного выражения без результата
     *
     * @param id позиция выражения
     */
    private void returnExpression(long id) {
        // id is a list position. The slice drops the last two characters, so an expression shorter
        // than two characters throws StringIndexOutOfBoundsException.
        String expr = history.get((int) id).getExpression();
        // убираем результат
        String temp = expr.substring(0, expr.length() - 2);
        // возвращаемся обратно в калькулятор
        Intent intent = new Intent();
        // The same two extras are set by returnResult and the row tap; keep the keys in step
        // across all three.
        intent.putExtra("expr", temp);
        intent.putExtra("history", "yes");
        setResult(RESULT_OK, intent);
        closeScreen();
    }

    /**
     * Возврат в калькулятор результата выражения
     *
     * @param id позиция выражения
     */
    private void returnResult(long id) {
        // Only the result text goes back, under the same "expr" key the expression path uses.
        String res = history.get((int) id).getResult();
        // возвращаемся обратно в калькулятор
        Intent intent = new Intent();
        intent.putExtra("expr", res);
        intent.putExtra("history", "yes");
        setResult(RESULT_OK, intent);
        closeScreen();
    }

    /**
     * Удаление конкретного выражения из истории
     *
     * @param id позиция вычисления
     */
    private void deleteEntry(long id) {
        // Takes the database _id, not a list position. The connection is closed right after, so
        // each call reopens it.
        if (database == null || !database.isOpen())
            database = new HistoryDatabase(this);
        database.deleteById(id);
        database.close();
        // обновляем список с историей
        refreshList();
    }

    /**
     * Очистка истории
     */
    private void clearHistory() {
        // A local connection, separate from the field, opened and closed for this one call.
        HistoryDatabase database = new HistoryDatabase(this);
        database.clearAll();
        database.close();
        // обновляем список с историей
        refreshList();
    }

    /**
     * Рисование всего списка вычислений заново с загрузкой новых данных
     */
    private void refreshList() {
        // Очищаем список
        history.clear();
        // Загружаем историю
        history = loadHistory();
        // Задаём адаптер списка с историей
        CalculatorHistory.HistoryAdapter adapter = new CalculatorHistory.HistoryAdapter(this, R.layout.find_history_row, history);
        // Определяем, получили ли наши данные нужный вид
        ListView list = findViewById(R.id.history_calculator);
        // loadHistory never returns an empty list, so the index 0 check below cannot fail. Its
        // placeholder has an empty expression, which turns the context menu off.
        list.setAdapter(adapter);
        // A hint of 0 (transparent) turns off the solid-colour cache used while scrolling.
        list.setCacheColorHint(0);
        //и проверяем список
        if (history.get(0).getExpression().equals(""))
            unregisterForContextMenu(list);
        else
            registerForContextMenu(list);
        //проверяем нажатия
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // ArrayAdapter reports the position as the item id, so id indexes history
                // directly. The empty-expression placeholder is ignored here.
                String expr = history.get((int) id).getExpression();
                if (expr.length() != 0) {
                    // убираем результат
                    String temp = expr.substring(0, expr.length() - 2);
                    // возвращаемся обратно в калькулятор
                    Intent intent = new Intent();
                    intent.putExtra("expr", temp);
                    intent.putExtra("history", "yes");
                    setResult(RESULT_OK, intent);
                    closeScreen();
                }
            }
        });
    }

    /**
     * Выход с активити
     */
    private void closeScreen() {
        finish(); //закрываем активити
    }

    /**
     * Загрузка списка вычислений в ArrayList
     *
     * @return ArrayList, содержащий коллекцию вычислений
     */
    private ArrayList<CalculatorEntry> loadHistory() {
        // An earlier call may have closed the field's connection, so it is reopened when needed
        // and closed again before returning.
        if (database == null || !database.isOpen())
            database = new HistoryDatabase(this); //открываем базу данных, если это нужно
        ArrayList<CalculatorEntry> temp = database.getAll(); //получаем список всех элементов
        database.close(); //и закрываем базу
        // Проверяем на пустоту
        if (temp.isEmpty()) {
            //убираем кнопку очистки истории
            clearButton.setVisibility(View.GONE);
            //если история действительно пуста, выводим информационное сообщение
            String info_mess = getResources().getString(R.string.search_history_nodata);
            // The placeholder has id 0 and an empty expression and result. The message goes into
            // the date slot, so the row shows it in the date field.
            CalculatorEntry no_data = new CalculatorEntry(0, "", "", info_mess);
            //добавляем его в список
            temp.add(no_data);
        }
        // Never empty: either the stored rows, newest first, or the single placeholder.
        return temp;
    }

    /**
     * Переход с помощью кнопки наверх
     *
     * @return текущее значение
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Отработка нажатия на один из пунктов контекстного меню
     *
     * @param item отмеченный в контекстном меню пункт
     * @return Возврат с приоритетом обработки текущего полученного контекстного меню
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids 0..2 are the array indexes given in onCreateContextMenu, so reordering
        // R.array.calculator_menu changes which action runs.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int id = item.getItemId();
        // The database id is used for deletion; the two return actions use the list position
        // instead.
        long index = history.get(info.position).getId();
        switch (id) {
            case 0: {
                //вернуть обратно в калькулятор выражение
                returnExpression(info.position);
                break;
            }
            case 1: {
                //вернуть обратно в калькулятор только результат
                returnResult(info.position);
                break;
            }
            case 2: {
                //удаление из базы данных выбранного пункта
                deleteEntry(index);
                break;
            }
        }
        return true;
    }

    /**
     * Инициализация активити
     *
     * @param savedInstanceState сохранённые данные из Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculator_history); //установка представления
        Toolbar toolbar = findViewById(R.id.history_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.calculator_history_title));
        }
        clearButton = findViewById(R.id.history_calculator_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in a field so onDestroy can close it if the activity goes away while it is
                // shown.
                confirmDialog = new AlertDialog.Builder(CalculatorHistory.this)
                        .setTitle(getResources().getString(R.string.del_name))
                        .setMessage(getResources().getString(R.string.calculator_clear_history))
                        .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Если пользователь уверен в данном им подтверждении – очищаем историю
                                clearHistory();
                                dialog.dismiss(); //закрываем диалоговое окно
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id1) {
                                // Пользователь не уверен в данном им подтверждении
                                dialog.cancel();
                                dialog.dismiss(); //закрываем диалоговое окно
                            }
                        })
                        .create();
                confirmDialog.show(); //показываем диалоговое окно
            }
        });
        //рисование всего списка вычислений заново с загрузкой данных
        refreshList();
    }

    /**
     * Создание и заполнение контекстного меню при его отображении
     *
     * @param menu     контекстное меню
     * @param v        вид, для которого создаётся контекстное меню
     * @param menuInfo дополнительные данные
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        //инициализируем основные данные
        if (v.getId() == R.id.history_calculator) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The header joins expression and result with no separator.
            menu.setHeaderTitle(history.get(info.position).getExpression() + history.get(info.position).getResult());
            String[] menuItems = getResources().getStringArray(R.array.calculator_menu);
            for (int i = 0; i < menuItems.length; i++) {
                // Item id and order both equal the array index; onContextItemSelected switches on
                // this id.
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    /**
     * Обработка закрытия активити
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Проверяем, не исчезло ли диалоговое окно
        if (confirmDialog != null) {
            // Closing the dialog here keeps it from outliving the activity window.
            confirmDialog.cancel();
            confirmDialog.dismiss();
        }
    }

    /**
     * Класс адаптера списка с историей расчётов
     */
    private class HistoryAdapter extends ArrayAdapter<CalculatorEntry> {

        private Context context;
        int rowLayout;
        private List<CalculatorEntry> items;

        /**
         * Конструктор для класса адаптера списка
         *
         * @param context    текущий контекст
         * @param rowLayout  шаблон строки
         * @param historyIds список с историей вычислений
         */
        HistoryAdapter(Context context, int rowLayout, List<CalculatorEntry> historyIds) {
            super(context, rowLayout, historyIds);
            this.context = context;
            this.rowLayout = rowLayout;
            this.items = historyIds;
        }

        /**
         * Построение нужного элемента списка
         *
         * @param position    позиция для вывода на экран
         * @param rowView     вид строки
         * @param parentGroup родительский вид
         * @return вид
         */
        @Override
        public View getView(int position, View rowView, ViewGroup parentGroup) {
            //инициализация
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a new row and ignores the recycled rowView.
            rowView = inflater.inflate(R.layout.find_history_row, parentGroup, false);
            TextView word_text = rowView.findViewById(R.id.word_history);
            TextView dis_number_text = rowView.findViewById(R.id.title_history);
            TextView date_text = rowView.findViewById(R.id.word_data);
            //установка дату исполнения запроса
            DateFormat dT = DateFormat.getDateTimeInstance();
            // The "today" label is shown when the stored date-time, read back with the
            // default-locale DateFormat, falls on the current date.
            String curDate = DateFormat.getDateInstance().format(Calendar.getInstance().getTime());
            String entryDate = "";
            try {
                entryDate = DateFormat.getDateInstance().format(dT.parse(items.get(position).getDate()));
            } catch (ParseException e) {
                entryDate = "";
            }
            if (curDate.equals(entryDate))
                date_text.setText(getResources().getString(R.string.calculator_history_today));
            else
                date_text.setText(items.get(position).getDate());
            //установка самого запроса
            word_text.setText(items.get(position).getExpression());
            //установка результата запроса
            dis_number_text.setText(items.get(position).getResult());
            return rowView;
        }

    }

}
