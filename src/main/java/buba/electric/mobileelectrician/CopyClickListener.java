package buba.electric.mobileelectrician;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

/**
 * "Copy" button of QActivity: puts the path of the data folder in the app's storage on the
 * clipboard, so the files can be found with a file manager.
 */
class CopyClickListener implements View.OnClickListener {
    private QActivity activity;

    CopyClickListener(QActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String path = activity.getExternalFilesDir(null) + "/MobileElectrician/";
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("path", path));
            activity.showToast(R.string.gsdk_path_copied);
        }
    }
}
