/*
 * A text field for entering cost item names that asks the soft keyboard to show a Done action.
 * Each of the three constructors applies this only when isInEditMode is false, so layout previews
 * skip the setup.
 */
package buba.electric.mobileelectrician.cost;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

public class CostNameEdit extends AppCompatEditText {
	public CostNameEdit(Context context) {
		super(context);
		if (!isInEditMode())
			setupEditor(context);

	}

	public CostNameEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
			setupEditor(context);
	}

	public CostNameEdit(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if (!isInEditMode())
			setupEditor(context);
	}

	private void setupEditor(final Context context) {
		setImeOptions(EditorInfo.IME_ACTION_DONE);
	}
}
