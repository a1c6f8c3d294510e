package buba.electric.mobileelectrician;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that places the cursor itself on touch and follows the theme preference.
 */

public class MyTextEdit extends EditText {
	
	/**
	 * Set in applyThemePreference and read only there.
	 */
	private SharedPreferences preferences; //theme preference

	public MyTextEdit(Context context) {
		super(context);
		applyThemePreference(context);
	}
	public MyTextEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyThemePreference(context);
	}
	public MyTextEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyThemePreference(context);
	}
	
	/**
	 * Called from every constructor so the theme applies however the view is created. An unset
	 * checkbox_theme_preference counts as false and keeps the default look.
	 */
	private void applyThemePreference(Context cnt){//check theme preference
		preferences = PreferenceManager.getDefaultSharedPreferences(cnt);//get theme preference
        if(preferences.getBoolean("checkbox_theme_preference", false)){
	        this.setBackgroundResource(R.drawable.el_edittext);
	        this.setTextColor(Color.BLACK);
        }
	}
	
	
    /**
     * Maps a touch point to a text offset, or returns -1 when no line at or below y gives one.
     * Example: with padding top 10 and lines 40 high, y=75 gives off 50 and then 90, so line 1 is
     * used.
     */
    public int offsetAtPoint(int x, int y) {
      
      int off = getPaddingTop();
      boolean done = false;

      for (int i = 0; i < getLayout().getLineCount(); i++) {
        Rect bounds = new Rect();
        getLayout().getLineBounds(i, bounds);
        off += bounds.height();

        if (off >= y) {
          int left = getLayout().getLineStart(i);
          int right = getLayout().getLineEnd(i);
          float sizeChange = 1;

          // Only the last RelativeSizeSpan on the line counts, and its factor scales every glyph
          // width, so 1.5 turns a width of 12 into 18.
          RelativeSizeSpan[] s = getText().getSpans(left, right, RelativeSizeSpan.class);
          if (s != null)
            for (int k = 0; k < s.length; k++)
              sizeChange = ((RelativeSizeSpan) s[k]).getSizeChange();
          
          String sample = getText().subSequence(left, right).toString();
          float widths[] = new float[sample.length()];
          
          getPaint().getTextWidths(sample, widths);
          
          // The result is the line start plus the index of the first glyph where the running width
          // reaches x less the left padding, or the line's end when none does. Widths of 12 with
          // x=30 and no padding give 12, 24, 36, so k=2.
          float w = 0;
          for (int k = 0; k < sample.length(); k++) {
            w += widths[k] * sizeChange;
            if (w >= x - getPaddingLeft() || k == sample.length() - 1) {
              left += (w >= x - getPaddingLeft() || sample.charAt(k) == '\n') ? k : k + 1;
              done = true;
              break;
            }
          }
          
          // If x lies past the line's text, the cursor goes to the end of that line.
          if (done)
            return left;
        }
      }

      return -1;
    }

    @Override
    public boolean onCheckIsTextEditor() {
      return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      requestFocus();
      int pos = offsetAtPoint((int) ev.getX(), (int) ev.getY());

      // The offset is computed for every event but applied only on ACTION_DOWN. A result of -1
      // puts the cursor at the end of the text.
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        if (pos != -1)
          setSelection(pos);
        else
          setSelection(getText().length());
      }

      // Returning true consumes every touch, so the base class never handles it.
      return true;
    }

  }
