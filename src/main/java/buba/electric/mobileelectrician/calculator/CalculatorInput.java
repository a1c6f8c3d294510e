package buba.electric.mobileelectrician.calculator;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Текстовое поле с возможностью изменения размера
 *
 */
public class CalculatorInput extends AppCompatEditText {

    /**
     * Интерфейс проверки размера текста
     */
    private interface SizeTester {
        /**
         * @param suggestedSize  Размер для тестирования.
         * @param availableSpace Доступное пространство.
         * @return -1, в случае, если выбрано слишком маленькое значение
         * 0, если это нужно значение
         * 1, если выбрано слишком большое значение
         */
        int measure(int suggestedSize, RectF availableSpace);
    }

    /**
     * Доступное пространство для текста
     */
    private final RectF textBounds = new RectF();
    // доступная ширина для текста
    private int textWidth;
    // кэш подобранных размеров по длине текста
    private final SparseIntArray sizeCache = new SparseIntArray();
    //a very simple algorithm is used for sizing.
    private final SizeTester sizer;
    // Paint, который используется для размера текста
    private TextPaint sizingPaint;
    // Параметры межстрочного интервала
    private float spacingMult = 1.0f;
    private float spacingAdd = 0.0f;
    // Может ли происходить изменения размера текста
    private boolean canAutoSize = false;
    // Минимальный и максимальный размер текста
    private float minTextSize;
    private float maxTextSize;
    // Максимальное количество линий. Когда не был определен ранее, это значение -1.
    private int maxLines;

    /**
     * Конструктор
     *
     * @param context текущий контекст
     */
    public CalculatorInput(Context context) {
        this(context, null, 0);
    }

    /**
     * Конструктор
     *
     * @param context текущий контекст
     * @param attrs   заданные параметры
     */
    public CalculatorInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Конструктор
     *
     * @param context  текущий контекст
     * @param attrs    заданные параметры
     * @param defStyle стиль по умолчанию
     */
    public CalculatorInput(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Скрываем системную клавиатуру
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the soft keyboard stays hidden on focus; older versions skip the call.
            setShowSoftInputOnFocus(false);
        }
        final Runnable selectable = new Runnable() {
            @TargetApi(11)
            public void run() {
                setTextIsSelectable(true);
                // Returning false from onCreateActionMode keeps the selection action mode from
                // starting, so text can be selected without the copy/paste bar.
                setCustomSelectionActionModeCallback(new SelectionCallback());
            }
        };
        selectable.run();
        //загружаем шрифт
        final Runnable r = new Runnable() {
            public void run() {
                setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/roboto_thin.ttf")); //установление шрифта
            }
        };
        // setTypeface is also where sizingPaint is created, so this call must run before any
        // measuring.
        r.run();
        final float textSize = getTextSize();
        // The lower bound is 12 sp in pixels, e.g. 24 px at a scaled density of 2. The upper bound
        // is the size the view was created with.
        this.minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        this.maxTextSize = textSize;
        // This field has no initializer, so a value set through setMaxLines or setLines during the
        // superclass constructor survives. Only 0 is mapped to -1.
        if (maxLines == 0) {
            // У этого значения не определён максимум, так что мы ставим его на -1, поэтому не нужно проверять на ноль
            // в будущем.
            maxLines = -1;
        }
        sizer = new SizeTester() {
            final RectF bounds = new RectF(); //границы текста при проверяемом размере
            @TargetApi(16)
            public int measure(int suggestedSize, RectF availableSpace) {
                // Returns -1 when the text fits and 1 otherwise. It never returns 0, so the search
                // runs until its range is empty.
                sizingPaint.setTextSize(suggestedSize);
                String text = getText().toString();
                boolean singleline = getMaxLines() == 1;
                if (singleline) {
                    // For a single line the height is one line of font spacing and the width is
                    // the full text width.
                    bounds.bottom = sizingPaint.getFontSpacing();
                    bounds.right = sizingPaint.measureText(text);
                } else {
                    //для многострочного текста - используем StaticLayout
                    StaticLayout layout = new StaticLayout(text, sizingPaint, textWidth,
                            Layout.Alignment.ALIGN_NORMAL, spacingMult, spacingAdd, true);
                    //если после присвоения переносов слов в этом макете количество выше, чем позволяется, то ответ - больше
                    if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines())
                        return 1;
                    // Text needing more lines than getMaxLines has already returned 1 above.
                    bounds.bottom = layout.getHeight();
                    int maxWidth = -1;
                    for (int i = 0; i < layout.getLineCount(); i++)
                        if (maxWidth < layout.getLineWidth(i))
                            maxWidth = (int) layout.getLineWidth(i);
                    bounds.right = maxWidth;
                }
                // Moves the box to the origin so that contains compares it with availableSpace,
                // whose left and top stay 0.
                bounds.offsetTo(0, 0);
                if (availableSpace.contains(bounds))
                    return -1;
                return 1;
            }
        };
        // Set last, so autoFit does nothing until the sizer and bounds are ready.
        canAutoSize = true;
    }

    /**
     * Поиск подходящего размера с кэшированием по длине текста
     */
    private int findFittingSize(int min, int max, SizeTester sizer, RectF availableSpace) {
        // The cache is keyed only by text length, so texts of equal length reuse one size.
        // SparseIntArray returns 0 for a missing key, so a size of 0 is never treated as cached.
        int length = getText().toString().length();
        int size = sizeCache.get(length);
        if (size == 0) {
            size = searchFittingSize(min, max, sizer, availableSpace);
            sizeCache.put(length, size);
        }
        return size;
    }

    /**
     * Просто автоизменение размера текста
     */
    private void requestAutoFit() {
        autoFit();
    }

    /**
     * Двоичный поиск подходящего размера текста
     */
    private int searchFittingSize(int min, int max, SizeTester sizer, RectF availableSpace) {
        int orig = min;
        // The upper bound is exclusive: max itself is never tried.
        max = max - 1;
        while (min <= max) {
            // The unsigned shift keeps the midpoint correct even if min + max overflows int.
            int middle = (min + max) >>> 1;
            int compare = sizer.measure(middle, availableSpace);
            if (compare < 0) {
                orig = min;
                min = middle + 1;
            } else if (compare > 0) {
                max = middle - 1;
                orig = max;
            } else {
                return middle;
            }
        }
        return orig;
    }

    /**
     * Подстроить размер
     */
    private void autoFit() {
        if (canAutoSize) {
            // The lower bound is minTextSize truncated to whole pixels.
            final int targetWidth = (int) this.minTextSize;
            int vspace = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
            this.textWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
            // Before the first layout the measured width is 0, and nothing is fitted.
            if (this.textWidth <= 0) return;
            this.textBounds.right = this.textWidth;
            this.textBounds.bottom = vspace;
            // Calls super directly, because the overrides here would replace maxTextSize and clear
            // the cache.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, findFittingSize(targetWidth, (int) maxTextSize, sizer, textBounds));
        }
    }

    /**
     * Возвращаем наше значение максимальных линий
     */
    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * Когда изменяется размер – установить его
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        // Cached sizes belong to the old dimensions, so they are dropped before refitting.
        sizeCache.clear();
        super.onSizeChanged(width, height, oldwidth, oldheight);
        if (width != oldwidth || height != oldheight)
            requestAutoFit();
    }

    /**
     * Если был изменён текст, мы измением размер его, чтобы оно заполнило наш экран
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        requestAutoFit();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Stored for the StaticLayout used in multi-line measuring.
        spacingMult = mult;
        spacingAdd = add;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        if (sizeCache != null)
            sizeCache.clear();
        requestAutoFit();
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        maxLines = maxlines;
        if (sizeCache != null)
            sizeCache.clear();
        requestAutoFit();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        sizeCache.clear();
        requestAutoFit();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        if (sizeCache != null)
            sizeCache.clear();
        requestAutoFit();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine)
            maxLines = 1;
        else
            maxLines = -1;
        if (sizeCache != null)
            sizeCache.clear();
        requestAutoFit();
    }

    @Override
    public void setTextSize(float size) {
        // This sets the upper bound for fitting, not the shown size. The value is taken in scaled
        // pixels and converted to pixels.
        this.maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        sizeCache.clear();
        autoFit();
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Falls back to system resources when there is no context. The size is converted to pixels
        // before it becomes the upper bound.
        Context c = getContext();
        Resources r;
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();
        this.maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        sizeCache.clear();
        autoFit();
    }

    @Override
    public void setTypeface(final Typeface tf) {
        // The sizing paint is copied from the view paint once; later typefaces are applied to that
        // same copy.
        if (this.sizingPaint == null)
            this.sizingPaint = new TextPaint(getPaint());
        this.sizingPaint.setTypeface(tf);
        super.setTypeface(tf);
    }

    @TargetApi(11)
    private class SelectionCallback implements ActionMode.Callback {
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            return false;
        }

        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            return false;
        }

        public void onDestroyActionMode(final ActionMode mode) {}

        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            return false;
        }

    }
}
