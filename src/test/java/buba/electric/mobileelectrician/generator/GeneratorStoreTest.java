/*
 * Tests the generator data layer. GeneratorDatabase stores consumer entries and returns them
 * oldest or newest first, and ReportBuilder turns an entry into a starting load and sums a list.
 * GeneratorWriter writes every stored row, together with the generator cos and reserve, into an
 * XML file under MobileElectrician/Generator. GeneratorEntry's constructor arguments follow the
 * XML attribute order: id, name, load, start, yes, count, cos and pos_load.
 */
package buba.electric.mobileelectrician.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GeneratorStoreTest {

    @Test
    public void entriesAreSavedUpdatedAndReadInBothOrders() {
        GeneratorDatabase db = new GeneratorDatabase(RuntimeEnvironment.getApplication());
        // Both rows are inserted with id 0; the ids that insert returns are the ones later lookups
        // use.
        long kettle = db.insert(new GeneratorEntry(0, "Kettle", "2000", "1", 0, 1, "1", 0));
        long pump = db.insert(new GeneratorEntry(0, "Pump", "0.75", "3", 0, 2, "0.8", 1));
        // Pump was inserted last, so it heads the descending list and Kettle heads the ascending
        // one.
        assertEquals("Pump", db.getAllDescending().get(0).getTitle());
        assertEquals("Kettle", db.getAll().get(0).getTitle());

        GeneratorEntry entry = db.getById(pump);
        assertEquals("0.75", entry.getPower());
        assertEquals(2, entry.getCount());
        assertEquals(1, entry.getEdLoad());
        entry.setCos("0.85");
        // update returns the number of rows changed, here 1 for the one matching row.
        assertEquals(1, db.update(entry));
        assertEquals("0.85", db.getById(pump).getCos());

        db.delete(kettle);
        assertEquals(1, db.getAll().size());
        db.deleteAll();
        assertEquals(0, db.getAll().size());
        db.close();
    }

    @Test
    public void startingLoadIsPowerOverCosTimesStartTimesCount() {
        // kW (edLoad 1) are turned into W first: 2 kW / 0.8 * 1.5 * 2 = 7500.
        GeneratorEntry motor = new GeneratorEntry(0, "Motor", "2", "1.5", 0, 2, "0.8", 1);
        // The lamp has edLoad 0, so its 100 is taken as watts: 100 / 1 * 1 * 1 = 100.
        assertEquals(7500, ReportBuilder.calculateLoad(motor), 1e-9);
        GeneratorEntry lamp = new GeneratorEntry(0, "Lamp", "100", "1", 0, 1, "1", 0);
        assertEquals(100, ReportBuilder.calculateLoad(lamp), 1e-9);
        // An entry with no cos or no quantity gives -1 and adds nothing to the sum.
        GeneratorEntry noCos = new GeneratorEntry(0, "New", "500", "1", 0, 1, "", 0);
        GeneratorEntry none = new GeneratorEntry(0, "None", "500", "1", 0, 0, "1", 0);
        assertEquals(-1, ReportBuilder.calculateLoad(noCos), 1e-9);
        assertEquals(-1, ReportBuilder.calculateLoad(none), 1e-9);
        ArrayList<GeneratorEntry> list = new ArrayList<>();
        list.add(motor);
        list.add(lamp);
        list.add(noCos);
        list.add(none);
        // 7500 + 100 = 7600; the two -1 entries are skipped rather than subtracted.
        assertEquals(7600, ReportBuilder.sumLoads(list), 1e-9);
    }

    @Test
    public void writerSavesEveryRowWithGeneratorCosAndReserve() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GeneratorDatabase db = new GeneratorDatabase(activity);
        db.insert(new GeneratorEntry(0, "Kettle", "2000", "1", 0, 1, "1", 0));
        db.insert(new GeneratorEntry(0, "Pump", "0.75", "3", 0, 2, "0.8", 1));
        // The database is closed before the writer reads the same rows.
        db.close();

        GeneratorWriter writer = new GeneratorWriter(activity);
        // The arguments are the file name, the generator cos and the reserve percent, and the last
        // two are written into each row as gen_cos and reserve.
        writer.save("cottage", "0.8", "20");
        // isSaved is true because no file of that name existed yet.
        assertTrue(writer.isSaved());
        String xml = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "MobileElectrician/Generator/cottage.xml").toPath()), StandardCharsets.UTF_8);
        // GeneratorLoadFragment reads the attributes by position.
        assertTrue(xml, xml.contains("name=\"Pump\" load=\"0.75\" start=\"3\" yes=\"0\" count=\"2\" cos=\"0.8\" pos_load=\"1\" gen_cos=\"0.8\" reserve=\"20\""));
        // The kettle row is only checked for presence, not for attribute order.
        assertTrue(xml.contains("name=\"Kettle\""));
    }
}
