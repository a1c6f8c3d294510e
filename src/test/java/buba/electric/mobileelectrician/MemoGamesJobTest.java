/*
 * Tests the memo screen and the domino game. The memo is opened with a plain intent and no extras;
 * it should host ReminderFragment, load the local reminder page chosen by the theme preference,
 * and share that page as an HTML file through a chooser. The domino screen loads its local game
 * page and exposes a JsBridge named "Android" to it; the tests call the bridge as the page would,
 * then check the screen's reaction, the new game call and the back key.
 */
package buba.electric.mobileelectrician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import buba.electric.mobileelectrician.general.ReminderFragment;

@RunWith(RobolectricTestRunner.class)
public class MemoGamesJobTest {

    // The memo as the category list starts it on a phone (category 12, row 0).
    private static RemActivity openMemo() {
        RemActivity memo = Robolectric.buildActivity(RemActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RemActivity.class)).setup().get();
        // Runs the work posted while the memo starts, such as adding the fragment, before the
        // tests look at it.
        ShadowLooper.idleMainLooper();
        return memo;
    }

    @Test
    public void memoShowsThePageOfTheTheme() {
        RemActivity memo = openMemo();
        assertTrue(memo.getSupportFragmentManager().findFragmentById(R.id.rem_container) instanceof ReminderFragment);
        assertEquals(memo.getString(R.string.rem_name), memo.getSupportActionBar().getTitle());
        WebView page = memo.findViewById(R.id.webview);
        // With no theme preference set, the plain reminder page is loaded.
        assertEquals("file:///android_asset/reminder_ru.html", shadowOf(page).getLastLoadedUrl());

        // commit() writes at once, so the next memo screen already reads the dark theme.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("themes_preference", "th_dark").commit();
        // A new memo screen picks the dark version of the page.
        page = openMemo().findViewById(R.id.webview);
        assertEquals("file:///android_asset/reminder_dark_ru.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void memoIsSharedAsAnHtmlFile() throws Exception {
        // Sharing writes a file to external storage, so storage is mounted and write access
        // granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots in a static cache; each test has its own external storage.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        RemActivity memo = openMemo();
        shadowOf(memo).clickMenuItem(R.id.menu_send);
        Intent chooser = shadowOf(memo).getNextStartedActivity();
        // The share goes through a chooser wrapping an ACTION_SEND of type text/html.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a content URI from the app's FileProvider authority.
        assertEquals("buba.electric.mobileelectricianvider", uri.getAuthority());
        // The shared page must also exist as reminder.html under MobileElectrician/Reminder in
        // external storage and start like markup.
        File file = new File(Environment.getExternalStorageDirectory(), "MobileElectrician/Reminder/reminder.html");
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.startsWith("<"));
    }

    @Test
    public void dominoPageTalksToTheScreen() {
        Intent intent = new Intent();
        intent.setClass(RuntimeEnvironment.getApplication(), Domino.class);
        Domino domino = Robolectric.buildActivity(Domino.class, intent).setup().get();
        WebView page = domino.findViewById(R.id.wv1);
        assertEquals("file:///android_asset/domino/index.html", shadowOf(page).getLastLoadedUrl());
        // The page reaches the screen through "Android": a win shows the message
        JsBridge bridge = (JsBridge) shadowOf(page).getJavascriptInterface("Android");
        // Called as the page would call it after a win; idling lets any UI work it posts run
        // before the visibility check.
        bridge.showYes(true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, domino.findViewById(R.id.textdominoyes).getVisibility());
        domino.findViewById(R.id.bt_new_game).performClick();
        // The new game button calls the page's initGame() through a javascript: URL.
        assertEquals("javascript:initGame()", shadowOf(page).getLastLoadedUrl());
        // Back finishes the game screen.
        domino.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(domino.isFinishing());
    }
}
