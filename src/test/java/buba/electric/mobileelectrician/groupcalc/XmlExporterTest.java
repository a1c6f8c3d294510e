/*
 * Checks that XmlExporter writes every GroupsDb row as an electro_file element in
 * MobileElectrician/GroupsLoad/<name>.xml, adding the coincidence factor flag and value it is
 * given. Exporting again under the same name waits for the overwrite dialog. readRows parses the
 * file back with XmlPullParser and keeps attribute order, so the tests can check values by
 * position.
 */
package buba.electric.mobileelectrician.groupcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class XmlExporterTest {

    /**
     * Each element's attributes become "name=value" strings in their written order, and
     * try-with-resources closes the stream even if parsing fails.
     */
    private static ArrayList<String[]> readRows(File file) throws Exception {
        ArrayList<String[]> rows = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        try (FileInputStream in = new FileInputStream(file)) {
            parser.setInput(in, "UTF-8");
            // next() advances one event until END_DOCUMENT; only start tags named electro_file are
            // collected.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("electro_file")) {
                    String[] row = new String[parser.getAttributeCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = parser.getAttributeName(i) + "=" + parser.getAttributeValue(i);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    @Test
    public void everyRowIsWrittenWithTheKsStateAndReplacedOnlyAfterYes() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GroupsDb db = new GroupsDb(activity);
        db.addItem(new GroupItem(0, "House", "Total", 7.0, 0.8, 0.9, 0.48, 5.6, 2.7, 6.2, 0, 0, 0, 1, 0.7, 1));
        db.addItem(new GroupItem(1, "House", "Sockets", 7.0, 0.8, 0.9, 0.48, 5.6, 2.7, 6.2, 1, 0, 1, 1, 1.0, 0));
        // The database is closed before the exporter reads the rows.
        db.close();
        File file = new File(Environment.getExternalStorageDirectory(), "MobileElectrician/GroupsLoad/house.xml");

        XmlExporter exporter = new XmlExporter(activity);
        // The second and third arguments are written as checkKO and valKO, which appear as 1 and
        // 0.8 in row 0.
        exporter.export("house", 1, "0.8");
        assertTrue(exporter.isSaved());
        ArrayList<String[]> rows = readRows(file);
        assertEquals(2, rows.size());
        // GroupLoadFragment reads these by position.
        assertEquals("id=1", rows.get(1)[0]);
        assertEquals("group_name=Sockets", rows.get(1)[2]);
        assertEquals("factor=0.8", rows.get(1)[4]);
        assertEquals("is_object=1", rows.get(1)[10]);
        assertEquals("obj_id=0", rows.get(1)[11]);
        // The Total row keeps its own ko of 0.7, separate from the valKO passed in.
        assertEquals("ko=0.7", rows.get(0)[14]);
        assertEquals("checkKO=1", rows.get(0)[16]);
        assertEquals("valKO=0.8", rows.get(0)[17]);

        exporter.export("house", 0, "1");
        // The file exists now, so the second export is not saved yet and the file still holds
        // checkKO=1.
        assertFalse(exporter.isSaved());
        assertEquals("checkKO=1", readRows(file).get(0)[16]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing yes and running the looper rewrites the file with checkKO=0.
        assertTrue(exporter.isSaved());
        assertEquals("checkKO=0", readRows(file).get(0)[16]);
    }
}
