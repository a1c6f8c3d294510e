/*
 * Writes a real 30 by 20 PNG with ImageIO into a temporary folder and starts ScreenshotsView with
 * its absolute path in the "path" extra. It then checks that the activity's content is an
 * ImageView showing a bitmap of the same size.
 */
package buba.electric.mobileelectrician.general;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotsViewTest {
    /**
     * The rule creates the folder before each test and deletes it afterwards, so the PNG does not
     * outlive the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsThePngAtPath() throws Exception {
        File png = folder.newFile("shot.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB), "png", png);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenshotsView.class);
        intent.putExtra("path", png.getAbsolutePath());
        ScreenshotsView activity = Robolectric.buildActivity(ScreenshotsView.class, intent).setup().get();

        // The cast assumes the ImageView is the first child of the content frame and fails if
        // anything else is there.
        ImageView view = (ImageView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Matching width and height show the file was decoded at full size.
        assertEquals(30, shown.getWidth());
        assertEquals(20, shown.getHeight());
    }
}
