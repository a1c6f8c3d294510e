/*
 * A TextView that always holds its text as an Editable and scrolls by default through
 * ScrollingMovementMethod, with the auto-complete text view style as its default style.
 */
package buba.electric.mobileelectrician;

import android.content.Context;
import android.text.Editable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class LogTextBox extends TextView {

  public LogTextBox(Context context) {
    this(context, null);
  }

  public LogTextBox(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
  }

  public LogTextBox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);    
  }

  @Override protected MovementMethod getDefaultMovementMethod() {
    return ScrollingMovementMethod.getInstance();
  }

  @Override public Editable getText() {
    return (Editable) super.getText();
  }

  // see setText(CharSequence, BufferType) in TextView.java.
  @Override public void setText(CharSequence text, BufferType type) {
    // Forcing EDITABLE on every setText call is what lets the cast in getText succeed.
    super.setText(text, BufferType.EDITABLE);
  }

}
