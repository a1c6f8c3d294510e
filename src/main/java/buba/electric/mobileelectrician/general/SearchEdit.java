package buba.electric.mobileelectrician.general;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Search field that offers the words searched before as suggestions.
 */
public class SearchEdit extends android.support.v7.widget.AppCompatAutoCompleteTextView {

	public SearchEdit(Context context) {
		super(context);
	}

	public SearchEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
