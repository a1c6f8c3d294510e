/*
 * Replaces the system soft keyboard with an in-app numeric keypad for the calculator screens built
 * on this base fragment. onCreateView inflates the layout chosen by layoutId, inserts the keypad
 * into key_content and gives every key one touch listener; that listener tracks the finger by
 * screen coordinates, highlights the key under it and fires the key's click on release. Digit and
 * control click listeners then edit currentEdit, the field that last took focus or was touched.
 * Long presses on delete and space start background threads that post repeated clicks through
 * KeyRepeatHandler. A calculator result comes back through a private SharedPreferences file,
 * written in onActivityResult and applied in onResume to the field id stored when the calculator
 * was opened.
 */
package buba.electric.mobileelectrician.general;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.calculator.Elcalculator;
import buba.electric.mobileelectrician.cost.CostNameEdit;
import buba.electric.mobileelectrician.keyboard.KeyboardLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ElectricKeyboardFragment extends Fragment {

    protected CostNameEdit nameEdit;                  //поле для ввода названия сметы
    /**
     * Set on the UI thread in the delete long-press handler and counted down by the repeat thread;
     * each unit is one pending backspace click.
     */
    private int repeatCounter;                        //счетчик повтора нажатия
    private Thread deleteRepeatThread;                //поток обработки длинного нажатия backspace
    private Thread spaceRepeatThread;                 //поток обработки длинного нажатия пробела
    private boolean deleteLongPressPending = false;   //статус длинного нажатия backspace
    /**
     * This class only ever sets it to true: on key presses, field touches and when onResume
     * restores a calculator result.
     */
    protected boolean edited = false;                 //флаг для обнаружения отклика пользователя

    protected KeyboardLayout keyboardLayout;          //контейнер
    protected FrameLayout keyContent;                 //содержит экранную клавиатуру
    protected int layoutId;                           //id лэйаута фрагмента
    protected RelativeLayout generalLayout;           //общий лэйаут фрагмента

    ImageButton doneButton;                           //ссылка на кнопку "готово"
    private ImageButton spaceButton;                  //ссылка на кнопку "пробел"
    private ImageButton deleteButton;                 //ссылка на кнопку backspace
    private ElMyEdit currentEdit;                     //фокусированное поле ввода

    /**
     * Checked by the key listeners; hideKeyboard clears it and showKeyboard sets it, so touches on
     * a hidden keypad change nothing.
     */
    private boolean keysEnabled = true;

    /**
     * Assigned in onCreateView; the highlight, context-menu, theme and onStart code all read it,
     * so none of them may run before the view is created.
     */
    private SharedPreferences prefs;                  //настройки приложения (подключение)
    private boolean vibrationEnabled = true;
    private View pressedView;                         //экранная кнопка,на которой находится палец (или курсор мыши)
    private View touchedView;                         //экранная кнопка, нажатая пальцем или курсором (click performed)
    private Vibrator vibrator;

    /**
     * Static, so one value is shared by every instance of the fragment; the next/prev loops raise
     * it while skipping fields and put it back to 1 once a target is accepted.
     */
    private static int repeatStep = 1;                //шаг перебора тегов при переходе next/prev

    private boolean spaceLongPressPending = false;    //статус длинного нажатия пробела

    //обработчик задержки перед многократным нажатием кнопки backspace
    KeyRepeatHandler deleteHandler = new KeyRepeatHandler(new Runnable() {
        // Runs once for each message the delete repeat thread posts; clicking deleteButton goes
        // through controlListener, which removes one character.
        @Override
        public void run() {
            deleteButton.performClick();
        }
    });
    //обработчик задержки перед многократным нажатием кнопки пробела
    KeyRepeatHandler spaceHandler = new KeyRepeatHandler(new Runnable() {
        // Runs once for each message the space repeat thread posts; the click goes through
        // controlListener and inserts one space, or a hyphen on the temperature converter.
        @Override
        public void run() {
            spaceButton.performClick();
        }
    });

    //слушатель событий для клавиши-цифры
    private View.OnClickListener digitListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (keysEnabled) {
                if (!edited) edited = true;
                // Digit and point keys are Buttons whose labels are set in onCreateView, so the
                // label is exactly the text inserted.
                Button key = (Button) v;
                // Nothing happens until some field has been touched or focused, since currentEdit
                // starts as null.
                if (currentEdit != null) {
                    //получем позицию курсора и выделение
                    int start = Math.min(currentEdit.getSelectionStart(), currentEdit.getSelectionEnd());
                    int end = Math.max(currentEdit.getSelectionStart(), currentEdit.getSelectionEnd());
                    //вводим цифру в поле
                    currentEdit.getText().replace(start, end, key.getText(), 0, key.length());
                }
            }
        }
    };

    //слушатель событий для клавиш управления
    private View.OnClickListener controlListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (keysEnabled) {
                if (!edited) edited = true;
                ImageButton key = (ImageButton) v;
                // Done only hides the keypad; hideKeyboard also turns the keys off until
                // showKeyboard runs.
                if (key.getId() == R.id.button_done) {//если нажата кнопка скрытия клавиатуры
                    hideKeyboard();
                } else if (key.getId() == R.id.button_next) {//если нажата кнопка Next
                    //перебираем теги tag+1, tag+2 ..., пропуская недоступные поля
                    while (true) {
                        // Tags are numeric strings giving field order, and currentEdit must be
                        // set; a missing or non-numeric tag throws here. Example: from tag 3 with
                        // tag 4 disabled, the first pass returns false and raises repeatStep to 2,
                        // and the second pass tries tag 5. If no view carries tag 5,
                        // focusInputByTag returns true and the loop stops without moving focus.
                        int i = Integer.parseInt(currentEdit.getTag().toString());
                        if (focusInputByTag(i + repeatStep)) {
                            repeatStep = 1;
                            break;
                        } else repeatStep++;
                    }
                } else if (key.getId() == R.id.button_prew) {//если нажата кнопка Prev
                    while (true) {
                        // Works like Next in the other direction, trying tag-1, tag-2 and so on; a
                        // tag below every existing one finds no view and ends the loop the same
                        // way.
                        int i = Integer.parseInt(currentEdit.getTag().toString());
                        if (focusInputByTag(i - repeatStep)) {
                            repeatStep = 1;
                            break;
                        } else repeatStep++;
                    }
                }
                // This is a separate if, not part of the chain above; Done, Next and Prev never
                // match it, so only the key id decides which edit happens.
                if (key.getId() == R.id.button_space) {
                    int start = Math.min(currentEdit.getSelectionStart(), currentEdit.getSelectionEnd());
                    int end = Math.max(currentEdit.getSelectionStart(), currentEdit.getSelectionEnd());
                    // On the temperature converter the space key shows a minus icon (set in
                    // onCreateView) and inserts a hyphen so negative values can be typed.
                    // Elsewhere it inserts a space. Either way the character replaces any
                    // selection.
                    if (layoutId == R.layout.convert_temp) {
                        currentEdit.getText().replace(start, end, "-", 0, 1);
                    } else {
                        currentEdit.getText().replace(start, end, " ", 0, 1);
                    }
                } else if (key.getId() == R.id.button_del) {
                    // Only the character before the selection start is removed, even when a range
                    // is selected. At position 0 there is nothing before the cursor, so the key
                    // does nothing.
                    int start = currentEdit.getSelectionStart();
                    if (start != 0) {
                        currentEdit.getText().delete(start - 1, start);
                    }
                }

            }
        }
    };

    //слушатель касания поля ввода
    protected View.OnTouchListener keyTouchListener = new View.OnTouchListener() {
        // Each touch on a field hides the system keyboard, focuses the field and makes it
        // currentEdit before the field handles the event itself.
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (!edited) edited = true;
            //сворачиваем стандартную клавиатуру
            hideSoftInput();
            // ставим на поля фокус
            v.requestFocus();
            // The cast requires the touched view to be an ElMyEdit.
            currentEdit = (ElMyEdit) v;
            //начиная с API 21 отключаем показ системной клавиатуры при фокусе
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setShowSoftInputOnFocus exists only from API 21; on older versions only the
                // hideSoftInput call above applies.
                currentEdit.setShowSoftInputOnFocus(false);
            }
            // The click listener is attached here on touch, so the click that follows this touch
            // can open the app keypad.
            v.setOnClickListener(showKeyboardListener);
            // Returning false lets the field still process the touch, placing the cursor and
            // producing the click that reaches showKeyboardListener.
            return false;
        }
    };

    //вызывается при нажатии на поле ввода
    //показывает виртуальную клавиатуру приложения
    protected View.OnClickListener showKeyboardListener = new View.OnClickListener() {
        public void onClick(View v) {
            //если она не видна, то показываем
            if (keyContent.getVisibility() == View.GONE) {
                showKeyboard();
            }
        }
    };

    //отмечает взаимодействие пользователя, событие передается дальше
    protected View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // Records user interaction for views that keep their normal touch handling; returning
            // false passes the event on.
            if (!edited) edited = true;
            return false;
        }
    };

    //запоминает поле ввода с фокусом и настраивает его контекстное меню
    protected View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            //если занят фокусом:
            if (hasFocus) {
                // Losing focus leaves currentEdit pointing at the last focused field, so the block
                // below works on that field rather than on v.
                currentEdit = (ElMyEdit) v;
            }
            if (currentEdit != null) {
                currentEdit.setFocusable(true);
                // Moves the cursor to the end on each focus change, so typing appends by default.
                currentEdit.setSelection(currentEdit.getText().length());
                //регистрируем поле для контекстного меню
                registerForContextMenu(currentEdit);

                //создаем контекстное меню для поля
                currentEdit.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v,
                                                    ContextMenu.ContextMenuInfo menuInfo) {
                        // The menu is rebuilt on every long press. Item ids are the array indexes
                        // 0, 1, 2, 3…, which onContextItemSelected maps to calculator, cut, copy
                        // and paste.
                        menu.clear();
                        // With this preference off the cleared menu stays empty.
                        if (prefs.getBoolean("edit_menu_preference", true)) {
                            menu.setHeaderTitle(getResources().getString(R.string.calculator_header_title));
                            String[] calculatorMenu = getResources().getStringArray(R.array.medit_menu);
                            for (int i = 0; i < calculatorMenu.length; i++) {
                                menu.add(Menu.NONE, i, i, calculatorMenu[i]);
                            }
                            // Cut and copy (items 1 and 2) have nothing to act on in an empty
                            // field, so they are hidden.
                            if (currentEdit.length() == 0) {
                                menu.getItem(1).setVisible(false);
                                menu.getItem(2).setVisible(false);
                            }
                            // Paste (item 3) is hidden when the clipboard holds no text.
                            CharSequence clipboard = getClipboardText();
                            if (clipboard == null || clipboard.length() == 0) {
                                menu.getItem(3).setVisible(false);
                            }
                        }
                    }
                });
            }
        }
    };


    //слушатель событий для клавиш экранной клавиатуры
    //инкапсулирует обработку событий по всем кнопкам в один обработчик
    protected View.OnTouchListener keyTouchListenerOuter = new View.OnTouchListener() {

        // All keys share this listener, and it always returns true, so a key that got the initial
        // press receives the whole gesture here even when the finger slides onto other keys. The
        // key under the finger is found from raw screen coordinates rather than from v.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Находим клавишу под текущим местом пальца/курсора мыши
            View view=findKeyAt(event.getRawX(), event.getRawY());

            if (keysEnabled) {
                // On release the last highlighted key is restored, the click of the key holding
                // the gesture is fired, its pressed state is ended, and any repeat threads are
                // stopped.
                if (event.getAction()==MotionEvent.ACTION_UP) {
                    if (pressedView!=null) {
                        setKeyHighlight(pressedView, true);
                        pressedView=null;
                    }
                    // генерируем событие CLICK на кнопке, которое вызовет
                    // соответствующую метод onClick
                    if (touchedView != null) {
                        touchedView.performClick();
                        //завершаем нажатие кнопки отменой
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        touchedView.onTouchEvent(event);
                    }
                    // Interrupting breaks the Thread.sleep in the repeat loop; its catch then
                    // leaves the run method.
                    if (deleteRepeatThread!=null) deleteRepeatThread.interrupt();
                    if (spaceRepeatThread!=null) spaceRepeatThread.interrupt();
                    touchedView=null;
                }

                // Outside every key only the highlight is removed. touchedView is kept, so sliding
                // back onto the same key continues the press, and a release outside still clicks
                // it in the UP block above.
                if (view == null) {
                    if (pressedView != null) setKeyHighlight(pressedView, true);
                } else {
                    // палец перешел на другую клавишу: отменяем нажатие
                    // и длинные нажатия предыдущей
                    if (touchedView != null && touchedView != view) {
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        touchedView.onTouchEvent(event);
                        deleteLongPressPending = false;
                        if (deleteRepeatThread!=null) deleteRepeatThread.interrupt();
                        spaceLongPressPending = false;
                        if (spaceRepeatThread!=null) spaceRepeatThread.interrupt();
                        event.setAction(MotionEvent.ACTION_DOWN);
                    }

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // изменение цвета для перехода клавиши
                        setKeyHighlight(view, false);
                        // сброс цвета предыдуще нажатой клавиши
                        if (pressedView != null) setKeyHighlight(pressedView, true);
                        setKeyHighlight(view, false);
                        // запоминаем какая клавиша сейчас нажата
                        pressedView = view;

                        // для длительного нажатия - запоминаем, что оно может
                        // произойти по истечении таймаута
                        if (view.equals(getActivity().findViewById(R.id.button_del)) && touchedView == null) {
                            deleteLongPressPending = true;
                        }
                        if (view.equals(getActivity().findViewById(R.id.button_space)) && touchedView == null) {
                            spaceLongPressPending = true;
                        }
                        // Forwarding the DOWN starts the key's own long-click timing, which fires
                        // the onLongClick listeners set in onCreateView.
                        view.onTouchEvent(event);
                        //переходим в touched view
                        touchedView = view;
                        //вибрация при нажатии
                        if (vibrationEnabled) {
                            // VibrationEffect exists only from API 26; older versions use the
                            // duration-only call. Both vibrate for 50 ms.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(50);
                            }
                        }
                    }
                }
            }
            // The event is consumed even while the keys are off, so touches on the keypad never
            // reach views beneath it.
            return true;
        }
    };

    //возвращает кнопку клавиатуры в точке rawX, rawY
    private View findKeyAt(float rawX, float rawY) {
        //используемая область
        Rect viewRect = new Rect();
        //число рядов клавиатуры
        int rowCount = keyboardLayout.getChildCount();
        // Every child of keyboardLayout is cast to a LinearLayout row holding keys. The first key
        // whose visible screen rectangle contains the rounded point is returned, and null means
        // the point lies on no key.
        for (int o = 0; o < rowCount; o++) {
            //получаем ряд-контейнер - содержит кнопки клавиатуры
            LinearLayout row = (LinearLayout) keyboardLayout.getChildAt(o);
            //число кнопок в данном ряду
            int elementsCount = row.getChildCount();
            for (int i = 0; i < elementsCount; i++) {
                //получаем очередную клавишу
                View key = row.getChildAt(i);
                //узнаем ее размер и положении на экране
                key.getGlobalVisibleRect(viewRect);
                //проверяем принадлежность точки
                if (viewRect.contains(Math.round(rawX), Math.round(rawY))) return key;
            }
        }
        return null;
    }

    /**
     * Shared result list for collectFlags: collectFilledFlags appends to it and collectFlags
     * clears it first.
     */
    private ArrayList<Integer> filledFlags = new ArrayList<>();
    /**
     * Walks the view tree depth first in child order, adding one flag per enabled, VISIBLE
     * ElMyEdit, so the flag order matches layout order. Example: fields reading 12, empty, '.',
     * 0.0 give 1, 0, 0, 0; a field reading abc parses to 0 and also gives 0.
     */
    private ElMyEdit collectFilledFlags(ViewGroup parent) {
        ElMyEdit res = null;
        //для каждого доступного поля: 1 - заполнено ненулевым числом, 0 - пустое или ноль
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof ElMyEdit) {
                ElMyEdit zv = (ElMyEdit) v;
                if (zv.isEnabled() && zv.getVisibility() == View.VISIBLE) {
                    if (zv.getText().length() != 0 &&
                            !zv.getText().toString().equals(".") &&
                            parseNumber(zv.getText().toString()) != 0) {
                        filledFlags.add(1);
                    } else {
                        filledFlags.add(0);
                    }
                }
            }
            else if (v instanceof ViewGroup) {
                res = collectFilledFlags((ViewGroup) v);
                if (res != null) {
                    return res;
                }
            }
        }
        return res;
    }

    //читает данные из RAW файла в строку, используя при этом его id
    private String readRawResource (Context context, int id) {
        // Each line gets a trailing newline, so a file with lines a and b yields "a\nb\n" whatever
        // its own line endings. An IOException while reading returns an empty string, and the
        // reader is closed in every case.
        InputStream inputStream = context.getResources().openRawResource(id);
        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in, 8192);
        StringBuilder text = new StringBuilder();
        String str;
        try {
            while ((str = buf.readLine()) != null) {
                text.append(str);
                text.append('\n');
            }
        } catch (IOException e) {
            return "";
        } finally {
            try {
                buf.close();
            } catch (IOException ignored) {}
        }
        return text.toString();
    }

    /**
     * isReleasing true restores a key's resting colour, and false paints its pressed colour. Any
     * theme value other than th_white counts as dark. Image keys other than space rest on a
     * coloured background, while space and text keys rest transparent.
     */
    private void setKeyHighlight(View key, boolean isReleasing) {
        String theme = prefs.getString("themes_preference", "th_white");
        if (key instanceof ImageButton) {
            if (isReleasing) {
                if (key.getId()==R.id.button_space) {
                    key.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    if (theme.equals("th_white")) {
                        key.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ripple_light));
                    } else {
                        key.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.key_dark_normal));
                    }
                }
            }
            else {
                if (theme.equals("th_white")) {
                    key.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.key_light_normal));
                } else {
                    key.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ripple_dark));
                }
            }
        } else {
            if (isReleasing) {
                key.setBackgroundColor(Color.TRANSPARENT);
            }
            else {
                if (theme.equals("th_white")) {
                    key.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.key_light_normal));
                } else {
                    key.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.key_dark_normal));
                }
            }
        }
    }

    //копирует строку в буфер обмена устройства
    private void copyToClipboard(CharSequence content) {
        //получаем ссылку на буфер обмена
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        //помещаем в буфер строку
        //noinspection deprecation
        clipboard.setText(content);
    }

    //проверяет на соответсвие число и ограничения на ввод
    private boolean isValidPaste(String paste, boolean isMinus) {
        // Spaces are removed before parsing. For example, 1 500 parses to 1500 and passes; 12a
        // fails with the not-a-number toast; 1000000000 exceeds 999999999 and is refused; -5 is
        // refused unless the field allows a minus. Each refusal shows its own toast and returns
        // false.
        double o;
        try {
            o=Double.parseDouble(paste.replace(" ", "").trim());
        } catch (Exception e) {
            showToast(R.string.calculator_paste_no_number);
            return false;
        }
        if (o>999999999) {
            showToast(R.string.calculator_paste_big_number);
            return false;
        } else if (o<0 && !isMinus) {
            showToast(R.string.calculator_paste_minus_number);
            return false;
        }
        return true;
    }

    //возвращает текст из буфера обмена Android
    private CharSequence getClipboardText() {
        // Uses the text-only clipboard API; the result can be null, and the context menu and paste
        // code check for that.
        CharSequence result = null;
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        //noinspection deprecation
        result = clipboard.getText();
        return result;
    }

    //выставляет каждому TextView жирный сжатый шрифт
    private void applyTypeface (View v) {
        // Recurses through every ViewGroup. Leaves that are TextViews, including Buttons and
        // EditTexts, get bold condensed sans-serif. Each call catches its own exceptions, so a
        // failure ends only the walk of the view where it happens.
        try {
            if (v instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) v;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View child = viewGroup.getChildAt(i);
                    applyTypeface(child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            }
        } catch (Exception ignored) {}
    }

    //устанавливает фокус на поле с заданным тегом
    //если поле недоступно или невидимо, вернет false,
    //при неизвестном теге вернет true
    private boolean focusInputByTag(int tag) {
        //выясняем, существует ли элемент с текущим тегом
        View view = generalLayout.findViewWithTag(String.valueOf(tag));
        //если задизейблен или невидим, возвращаем false
        if ((view != null && !view.isEnabled()) || (view != null && view.getVisibility() == View.INVISIBLE)) {
            // Only INVISIBLE is tested here. The caller treats false as "skip this tag and try the
            // next one".
            return false;
        }
        //если не нашли вью с таким тегом, то возвращаем - все сделали
        if (view == null) {
            // An unknown tag means the walk passed the last or first field. The caller takes this
            // as the end of the search, and focus stays where it was.
            return true;
        }
        //получаем поле по id вью и ставим на него фокус
        ElMyEdit inEdit = (ElMyEdit) getActivity().findViewById(view.getId());
        inEdit.setSelection(inEdit.getText().length());
        inEdit.requestFocus();
        return true;
    }

    //создаем разметку фрагмента
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // layoutId must be set before the view is created, since it selects the layout. That
        // layout must contain key_content and generalLayout; app_key must supply keylayout and
        // every key id used below.
        View result = inflater.inflate(layoutId, container, false);
        //загружаем настройки приложения
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //получаем ссылку на контейнер для генерируемой клавиатуры
        //и вставляем ее в контейнер
        keyContent = result.findViewById(R.id.key_content);
        // The keypad is attached inside key_content, so its key ids are found through result
        // below.
        inflater.inflate(R.layout.app_key, keyContent, true);
        //получаем ссылку на общий лэйаут
        generalLayout = result.findViewById(R.id.generalLayout);
        //получаем контейнер клавиш
        keyboardLayout = keyContent.findViewById(R.id.keylayout);

        // Labels are set in code, and digitListener inserts the label, so each label must be the
        // character to type. keyTouchListenerOuter on each key is what fires the click.
        Button button_1 = result.findViewById(R.id.button_1);
        button_1.setText("1");
        button_1.setOnTouchListener(keyTouchListenerOuter);
        button_1.setOnClickListener(digitListener);
        //2
        Button button_2 = result.findViewById(R.id.button_2);
        button_2.setText("2");
        button_2.setOnTouchListener(keyTouchListenerOuter);
        button_2.setOnClickListener(digitListener);
        //3
        Button button_3 = result.findViewById(R.id.button_3);
        button_3.setText("3");
        button_3.setOnTouchListener(keyTouchListenerOuter);
        button_3.setOnClickListener(digitListener);
        //4
        Button button_4 = result.findViewById(R.id.button_4);
        button_4.setText("4");
        button_4.setOnTouchListener(keyTouchListenerOuter);
        button_4.setOnClickListener(digitListener);
        //5
        Button button_5 = result.findViewById(R.id.button_5);
        button_5.setText("5");
        button_5.setOnTouchListener(keyTouchListenerOuter);
        button_5.setOnClickListener(digitListener);
        //6
        Button button_6 = result.findViewById(R.id.button_6);
        button_6.setText("6");
        button_6.setOnTouchListener(keyTouchListenerOuter);
        button_6.setOnClickListener(digitListener);
        //7
        Button button_7 = result.findViewById(R.id.button_7);
        button_7.setText("7");
        button_7.setOnTouchListener(keyTouchListenerOuter);
        button_7.setOnClickListener(digitListener);
        //8
        Button button_8 = result.findViewById(R.id.button_8);
        button_8.setText("8");
        button_8.setOnTouchListener(keyTouchListenerOuter);
        button_8.setOnClickListener(digitListener);
        //9
        Button button_9 = result.findViewById(R.id.button_9);
        button_9.setText("9");
        button_9.setOnTouchListener(keyTouchListenerOuter);
        button_9.setOnClickListener(digitListener);
        //0
        Button button_0 = result.findViewById(R.id.button_0);
        button_0.setText("0");
        button_0.setOnTouchListener(keyTouchListenerOuter);
        button_0.setOnClickListener(digitListener);
        //точка
        Button button_point = result.findViewById(R.id.button_point);
        button_point.setText(".");
        button_point.setOnTouchListener(keyTouchListenerOuter);
        button_point.setOnClickListener(digitListener);

        //пробел
        spaceButton = result.findViewById(R.id.button_space);
        //цвет и форма пробела, в зависимости от темы
        //и расчитывчик температур или нет
        String theme = prefs.getString("themes_preference", "th_white");
        // On the temperature converter the space key is drawn as a minus, matching the hyphen
        // controlListener inserts there. Dark icon variants are used for any theme other than
        // th_white.
        if (layoutId==R.layout.convert_temp) {
            if (theme.equals("th_white")) {
                spaceButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.keyboard_minus));
            } else {
                spaceButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.keyboard_minus_white));
            }
        } else {
            if (theme.equals("th_white")) {
                spaceButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.keyboard_space_light));
            } else {
                spaceButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.keyboard_space));
            }
        }

        // Space, Next, Prev, Done and delete all share controlListener, which tells them apart by
        // view id.
        spaceButton.setOnClickListener(controlListener);
        spaceButton.setOnTouchListener(keyTouchListenerOuter);

        //next
        ImageButton button_next = result.findViewById(R.id.button_next);
        button_next.setOnTouchListener(keyTouchListenerOuter);
        button_next.setOnClickListener(controlListener);
        //prew
        ImageButton button_prew = result.findViewById(R.id.button_prew);
        button_prew.setOnTouchListener(keyTouchListenerOuter);
        button_prew.setOnClickListener(controlListener);
        //done
        doneButton = result.findViewById(R.id.button_done);
        doneButton.setOnTouchListener(keyTouchListenerOuter);
        doneButton.setOnClickListener(controlListener);
        //del
        deleteButton = result.findViewById(R.id.button_del);
        deleteButton.setOnTouchListener(keyTouchListenerOuter);
        deleteButton.setOnClickListener(controlListener);
        //длинное нажатие
        deleteButton.setOnLongClickListener((new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Proceeds only if the DOWN that started this gesture landed on delete. Clearing
                // the flag after starting the thread means one gesture starts at most one repeat
                // thread.
                if (deleteLongPressPending) {
                    // The count is the cursor position, so the repeat deletes at most the
                    // characters before the cursor. With the cursor at 5, five clicks 100 ms apart
                    // clear the text before it unless the finger lifts first.
                    repeatCounter=currentEdit.getSelectionStart();
                    //создаем и запускаем поток для обработки многократного нажатия Del
                    deleteRepeatThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                while (repeatCounter!=0) {
                                    Thread.sleep(100); //задержка перед следующим нажатием
                                    //посылаем на обработчик событие
                                    deleteHandler.sendMessage(deleteHandler.obtainMessage());
                                    repeatCounter--;
                                }
                            } catch (InterruptedException ignored) {}
                        }
                    });
                    //запускаем поток
                    deleteRepeatThread.start();
                    deleteLongPressPending=false;
                }
                return true;
            }
        }));
        //длинное нажатие для пробела
        spaceButton.setOnLongClickListener((new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Uses the same arming rule as delete. This loop has no counter: it posts one
                // space click every 100 ms while the field is non-empty, and the touch listener
                // interrupts it on release or when the finger slides to another key.
                if (spaceLongPressPending) {
                    //создаем и запускаем поток для обработки многократного нажатия space
                    spaceRepeatThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                while (currentEdit.length() > 0) {
                                    Thread.sleep(100); //задержка перед следующим нажатием
                                    //посылаем на обработчик событие
                                    spaceHandler.sendMessage(spaceHandler.obtainMessage());
                                }
                            } catch (InterruptedException ignored) {}
                        }
                    });
                    //запускаем поток
                    spaceRepeatThread.start();
                    spaceLongPressPending = false;
                }
                return true;
            }
        }));

        //при включенной настройке меняем шрифт в контейнере полей ввода
        if (prefs.getBoolean("key_text_preference", false)) {
            // Only views inside ctxLayout get the font, and only when the layout contains that id.
            View containerLayout = result.findViewById(R.id.ctxLayout);
            if (containerLayout!=null) applyTypeface(containerLayout);
        }
        //возвращаем собранный лэйаут
        return result;
    }

    //вызывается при возврате данных из калькулятора Elcalculator
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned intent is taken as a calculator result, whatever the request and result
        // codes. The value is not written to the field here; it is stored with calculator_data
        // set, and onResume applies it to the field whose id case 0 of onContextItemSelected
        // saved.
        if (data!=null) {
            //записываем данные в настройки
            SharedPreferences savePrefs = getActivity().getSharedPreferences(
                    getString(R.string.calculator_save_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = savePrefs.edit();
            editor.putBoolean("calculator_data", true);
            // Spaces are stripped so the stored string parses as a number when it is restored.
            editor.putString("calculator_result", data.getStringExtra("result")
                    .replace(" ", "").trim());
            editor.apply();
        }
    }

    /**
     * Builds a local three-flag list, separate from the shared filledFlags field, with the same
     * rule as collectFilledFlags: 1 for text that is non-empty, not a lone point and non-zero.
     * Example: 5, empty and 0 give 1, 0, 0, which goes to error.showIndicators.
     */
    protected void collectInputFlags(ElMyEdit editOne, ElMyEdit editTwo, ElMyEdit editThree, InputError error) {
        ArrayList<Integer> filledFlags = new ArrayList<>();
        if (editOne.getText().length() != 0 &&
                !editOne.getText().toString().equals(".") &&
                parseNumber(editOne.getText().toString()) != 0) {
            filledFlags.add(1);
        } else {
            filledFlags.add(0);
        }
        if (editTwo.getText().length() != 0 &&
                !editTwo.getText().toString().equals(".") &&
                parseNumber(editTwo.getText().toString()) != 0) {
            filledFlags.add(1);
        } else {
            filledFlags.add(0);
        }
        if (editThree.getText().length() != 0 &&
                !editThree.getText().toString().equals(".") &&
                parseNumber(editThree.getText().toString()) != 0) {
            filledFlags.add(1);
        } else {
            filledFlags.add(0);
        }
        if (filledFlags.size() != 0) error.showIndicators(filledFlags);
    }

    protected void collectFlags(InputError error) {
        // Clearing first matters because collectFilledFlags only appends; flags from earlier calls
        // would otherwise remain ahead of the new ones.
        filledFlags.clear();
        collectFilledFlags(generalLayout);
        if (filledFlags.size() != 0) error.showIndicators(filledFlags);
    }

    //скрываем экранную клавиатуру
    public void hideKeyboard() {
        // The keypad is set GONE right after the slide-out animation starts, and the keys are
        // turned off so later touches on it do nothing.
        Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.top_bottom_show);
        keyContent.startAnimation(a);
        keyContent.setVisibility(View.GONE);
        setKeysEnabled(false);
    }

    //показываем экранную клавиатуру
    public void showKeyboard() {
        Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_top_show);
        keyContent.startAnimation(a);
        keyContent.setVisibility(View.VISIBLE);
        // Keys are turned back on only after the keypad is visible and its height is adjusted.
        keyboardLayout.fitHeightToScreen();
        setKeysEnabled(true);
    }

    //скрываем стандартную виртуальную клавиатуру
    void hideSoftInput() {
        // The system keyboard is hidden through nameEdit's window token, so nothing is hidden when
        // nameEdit is null.
        if (nameEdit != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).
                    hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        }
    }

    //загружаем шаблон отчета в зависимости от темы
    protected String loadReportText() {
        String theme = prefs.getString("themes_preference", "th_white");
        String rawName;
        // Only th_dark selects the dark template; any other theme value uses report. The raw
        // resource is found by name at run time in a fixed package, so the raw files must keep
        // these names.
        if (theme.equals("th_dark")) {
            rawName = "report_dark";
        } else {
            rawName = "report";
        }
        return readRawResource(getActivity(), getResources().getIdentifier
                (rawName, "raw", "buba.electric.mobileelectrician"));
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // Item ids are the array indexes added in the context menu, so this switch relies on the
        // menu array order: calculator, cut, copy, paste.
        switch (item.getItemId()) {
            case 0:
                // The field id is saved before Elcalculator starts so onResume can find the field
                // after the activity returns. The extras pass whether a minus is allowed and the
                // current text.
                SharedPreferences savePrefs = getActivity().getSharedPreferences(
                        getString(R.string.calculator_save_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = savePrefs.edit();
                editor.putInt("input_id", currentEdit.getId());
                editor.apply();
                Intent data = new Intent(getActivity(), Elcalculator.class);
                data.putExtra("minus", currentEdit.getMinus());
                data.putExtra("data",currentEdit.getText().toString());
                data.putExtra("getResult", true);
                startActivityForResult(data, 1); //вызываем калькулятор
                break;
            case 1: //вырезать
                // Cut selects the whole field, not just the current selection. It copies the text
                // with U+2212 minus signs turned into ASCII hyphens, then empties the field.
                int l=currentEdit.getText().length();
                currentEdit.setSelection(0,l);
                copyToClipboard(currentEdit.getText().toString().
                        replace("\u2212","-"));
                currentEdit.getText().delete(0, l);
                currentEdit.setSelection(0);
                break;
            case 2: //копировать
                // Copy takes the whole text the same way and then leaves the cursor at the end.
                int h=currentEdit.getText().length();
                currentEdit.setSelection(0, h);
                copyToClipboard(currentEdit.getText().toString().
                        replace("\u2212","-"));
                currentEdit.setSelection(h);
                break;
            case 3: //вставить
                CharSequence clipData = getClipboardText();
                if (clipData!=null) {
                    String data1 = clipData.toString().replace("\u2212","-");
                    // Spaces are kept only when the field's first input filter is
                    // DecimalInputFilter3; otherwise they are stripped before validation.
                    if (!(currentEdit.getFilters().length > 0 && currentEdit.getFilters()[0] instanceof DecimalInputFilter3))
                        data1 = data1.replace(" ", "");
                    if (isValidPaste(data1, currentEdit.getMinus())) {
                        // After validation the text is cut to its first 10 characters;
                        // 3.14159265358 becomes 3.14159265. It is inserted at the selection end
                        // without replacing the selection.
                        if (data1.length()>10) data1=data1.substring(0,10);
                        CharSequence sequence = data1.subSequence(0, data1.length());
                        currentEdit.getText().insert(currentEdit.getSelectionEnd(), sequence);
                    }
                }
                break;
        }
        // Returns true for every item, so the selection counts as handled here even for ids
        // outside 0 to 3.
        return true;
    }

    //отрицательное или нет число
    protected boolean isNonPositive(String number) {
        // Unparsable text counts as non-positive, so abc, an empty string and a lone point all
        // return true, as do 0 and -3; 2.5 returns false.
        boolean isNonPositive;
        double edValue;
        try {
            edValue = Double.parseDouble(number);
        } catch (NumberFormatException err) {
            isNonPositive = true;
            return isNonPositive;
        }
        isNonPositive = edValue <= 0;
        return isNonPositive;
    }

    @Override
    public void onStart() {
        // Reading the preference on every start picks up a change made in settings while the
        // fragment was stopped. The field's initial true is always replaced here, with false as
        // the default.
        super.onStart();
        //задаем позицию вибрации из настроек
        vibrationEnabled = prefs.getBoolean("key_vibration_preference", false);
        //обновляем ссылку на Vibrator
        vibrator = (Vibrator) getActivity().
                getSystemService(Context.VIBRATOR_SERVICE);
    }

    //демонстрирует всплывающее сообщение на экране
    protected void showToast(int textResId) {
        Toast toast = Toast.makeText(getActivity(), textResId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    //возвращает число, если это возможно, иначе - 0
    protected double parseNumber(String string) {
        // Any exception gives 0, so a failed parse and a real zero look the same. Callers that
        // must tell them apart check the text first, as the flag collectors do for empty text and
        // a lone point.
        double result = 0;
        try {
            result = Double.parseDouble(string);
        } catch (Exception e) {
            //ничего
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //восстанавливаем результат калькулятора
    @Override
    public void onResume() {
        // Completes the calculator round trip: if onActivityResult left a result, the field with
        // the stored id gets focus and the value, with the cursor at its end. The flag is cleared
        // so the result is applied once. If the field is not found, the flag stays set and the
        // value waits for a later resume.
        super.onResume();
        //восстанавливаем данные из SharedPreferences,
        // если предусмотрено, что были возвращаемые данные
        SharedPreferences savePrefs = getActivity().getSharedPreferences(
                getString(R.string.calculator_save_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savePrefs.edit();
        if (savePrefs.getBoolean("calculator_data",false)) {
            int id = savePrefs.getInt("input_id", 0);
            ElMyEdit data = (ElMyEdit) getActivity().findViewById(id);
            if (data != null) {
                edited = true;
                data.requestFocus();
                data.setText(savePrefs.getString("calculator_result", "0")
                        .replace(" ", "").trim());
                data.setSelection(data.length());
                editor.putBoolean("calculator_data", false);
                editor.apply();
            }
        }
    }

    public void setKeysEnabled(boolean enabled) {
        keysEnabled = enabled;
    }

    //класс - обработчик для KeyRepeat
    private static class KeyRepeatHandler extends Handler {
        private Runnable task; //ссылка на Runnable

        /**
         * Built with the no-argument Handler constructor, so it is bound to the Looper of the
         * thread that creates the fragment. Messages sent by the repeat threads therefore run the
         * task on that thread.
         */
        KeyRepeatHandler(Runnable task) {
            this.task = task;
        }

        //переопределяем метод для выполнения задачи
        @Override
        public void handleMessage(Message msg) {
            // Message contents are ignored; every message runs the task once.
            task.run();
        }
    }
}
