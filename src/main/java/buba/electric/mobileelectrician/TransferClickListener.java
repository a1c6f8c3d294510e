package buba.electric.mobileelectrician;

import android.view.View;

import java.io.IOException;

/**
 * "Transfer" button of QActivity: moves the data folder into the app's storage and closes the
 * screen; a failed move keeps the screen open with an error message.
 */
class TransferClickListener implements View.OnClickListener {
    private QActivity activity;

    TransferClickListener(QActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            if (activity.moveDataFolder()) {
                activity.finishWithAnimation();
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        activity.showMessage(activity.getString(R.string.gsdk_transfer_error));
    }
}
