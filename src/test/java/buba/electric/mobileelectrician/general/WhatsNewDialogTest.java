/*
 * Checks that WhatsNewDialog shows once, stores the version code under "last_version_code" when OK
 * is pressed, and opens nothing on the next call.
 */
package buba.electric.mobileelectrician.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewDialogTest {

    @Test
    public void shownUntilOkStoresTheVersionCode() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new WhatsNewDialog(activity).showWhatsNew();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The stored value in this build is 1; the default of 0 would mean nothing was written.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getLong("last_version_code", 0));

        // Clearing the recorded dialogs lets the null check prove that the second call opened
        // none, instead of finding the first dialog again.
        ShadowDialog.reset();
        new WhatsNewDialog(activity).showWhatsNew();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
