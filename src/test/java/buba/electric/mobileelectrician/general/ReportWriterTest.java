/*
 * Tests ReportWriter, which saves HTML under MobileElectrician/Report on external storage as the
 * given name plus .html. Saving again under the same name keeps the old file and shows a
 * confirmation dialog, and only its positive button replaces the content.
 */
package buba.electric.mobileelectrician.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReportWriterTest {

    @Test
    public void reportIsSavedAsNameHtmlAndReplacedOnlyAfterYes() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File report = new File(Environment.getExternalStorageDirectory(), "MobileElectrician/Report/motor.html");

        new ReportWriter(activity).saveReport("motor", "<html>one</html>");
        assertEquals("<html>one</html>", new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));

        // After the second save the file still holds the first content, which shows that the write
        // waits on the dialog.
        new ReportWriter(activity).saveReport("motor", "<html>two</html>");
        assertEquals("<html>one</html>", new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper before the file is read again.
        ShadowLooper.idleMainLooper();
        assertEquals("<html>two</html>", new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
    }
}
