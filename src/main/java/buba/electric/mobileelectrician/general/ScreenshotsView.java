/*
 * Decodes the image file named by the "path" intent extra and sets it as the activity's whole
 * content. ThemeUtil.applyTheme is called before super.onCreate, so the theme is in place when the
 * base activity is created.
 */
package buba.electric.mobileelectrician.general;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Shows the PNG file whose path comes in the "path" extra.
 */
public class ScreenshotsView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        ImageView screenshot = new ImageView(this);
        screenshot.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
        setContentView(screenshot);
    }
}
