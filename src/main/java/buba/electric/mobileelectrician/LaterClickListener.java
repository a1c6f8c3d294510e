package buba.electric.mobileelectrician;

import android.view.View;

/**
 * "Later" button of QActivity: closes the screen and leaves the data folder where it is, so the
 * question comes back on the next start.
 */
class LaterClickListener implements View.OnClickListener {
    private QActivity activity;

    LaterClickListener(QActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finishWithAnimation();
    }
}
