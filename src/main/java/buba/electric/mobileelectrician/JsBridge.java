package buba.electric.mobileelectrician;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

/**
 * The object the domino page reaches as "Android". The page calls showYes(true) when the player
 * wins and showYes(false) when a new game starts.
 */
public class JsBridge {
	private Activity activity;

	JsBridge(Activity activity) {
		this.activity = activity;
	}

	// Script calls arrive on a background thread, so the view is changed on the UI thread.
	@JavascriptInterface
	public void showYes(final boolean show) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.findViewById(R.id.textdominoyes).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}
}
