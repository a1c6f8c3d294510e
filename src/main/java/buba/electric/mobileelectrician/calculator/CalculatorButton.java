/*
 * A calculator button that draws its text in a thin font from the app assets, keeps that text as
 * typed, and can give a 50 ms vibration when pressed. Each constructor calls initialize unless the
 * view is in edit mode. initialize reads the "ch_vibro" flag from the calculator's preferences
 * file, gets the vibrator, and then attaches the touch listener. The flag is read once, at
 * construction.
 */
package buba.electric.mobileelectrician.calculator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import buba.electric.mobileelectrician.R;

/**
 * Кнопка калькулятора с тонким шрифтом и вибрацией при нажатии.
 */
public class CalculatorButton extends AppCompatButton {
    // Флаг вибрации
    private boolean vibrateOnPress = false;
    // Вибратор
    private Vibrator vibrator;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_DOWN triggers the vibration, so each press gives one buzz, with none on
            // move or release.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && vibrateOnPress) {
                // API 26 and later take a VibrationEffect; older systems use the plain duration
                // overload, and both give 50 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(50);
                }
            }
            // Returning false leaves the event unconsumed, so the button's normal press and click
            // handling still runs.
            return false;
        }
    };


    public CalculatorButton(Context context) {
        super(context);
        // In edit mode initialize is skipped, so the button keeps its default font and never
        // vibrates.
        if (!isInEditMode())
            initialize(context);
    }

    public CalculatorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            initialize(context);
    }

    public CalculatorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            initialize(context);
    }

    /**
     * Инициализация кнопки
     *
     * @param context Context
     */
    void initialize(final Context context) {
        // Чтение настроек
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.calculator_save_name),
                Context.MODE_PRIVATE);
        final Runnable r = new Runnable() {
            public void run() {
                setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/roboto_thin.ttf")); //установление шрифта
            }
        };
        // The Runnable runs at once on the calling thread, the same as calling setTypeface
        // directly.
        r.run();
        // With a null transformation the text keeps its case instead of being shown in capitals.
        setTransformationMethod(null); //отключение преобразования текста (заглавные буквы)
        // Defaults to false when the key is absent; CalculatorSetting writes this key in its
        // onPause.
        vibrateOnPress = prefs.getBoolean("ch_vibro", false);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        setOnTouchListener(touchListener);
    }
}
