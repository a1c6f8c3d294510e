/*
 * Exercises the storage side of cost lists: CostDatabase inserts, reads in both orders, updates
 * and deletes items; CostReport turns one item into monthly kWh and sums a list; CostFileWriter
 * writes the items to an XML file on external storage and stamps one row with price and currency.
 * Items come from one helper, where posLoad picks W, kW, A or mA (0 to 3), posWork hours or
 * minutes (0 or 1) and posType single- or three-phase (0 or 1). Energy is load in kW × count ×
 * work hours × days, with current turned into power from voltage and cos first.
 */
package buba.electric.mobileelectrician.cost;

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
public class CostStoreTest {

    private static CostItem item(String name, String load, String volt, String cos, String count, String work,
                                 String days, int posLoad, int posWork, int posType) {
        // Every helper item starts with id 0, an empty cost and position 0 for the last field, so
        // tests that need price data set it later.
        return new CostItem(0, name, load, volt, cos, count, work, days, posLoad, posWork, posType, "", 0);
    }

    @Test
    public void itemsAreSavedUpdatedAndReadInBothOrders() {
        CostDatabase db = new CostDatabase(RuntimeEnvironment.getApplication());
        // insert returns the row id, which later lookups and deletes use.
        long tv = db.insert(item("TV", "100", "", "", "1", "4", "30", 0, 0, 0));
        long heater = db.insert(item("Heater", "2", "", "", "1", "90", "20", 1, 1, 0));
        // The heater was inserted last, so it heads the newest-first list while the TV heads the
        // plain one.
        assertEquals("Heater", db.getAllNewestFirst().get(0).getName());
        assertEquals("TV", db.getAll().get(0).getName());

        CostItem found = db.findById(heater);
        assertEquals("90", found.getWork());
        assertEquals(1, found.getPosWork());
        // Changes on the found object reach the table only through update.
        found.setCost("0.15");
        found.setPosEd(2);
        db.update(found);
        assertEquals("0.15", db.findById(heater).getCost());
        assertEquals(2, db.findById(heater).getPosEd());

        db.deleteById(tv);
        assertEquals(1, db.getAll().size());
        db.deleteAll();
        assertEquals(0, db.getAll().size());
        db.close();
    }

    @Test
    public void monthlyEnergyFollowsLoadAndTimeUnits() {
        // W: 100 W for 4 h on 30 days = 12 kWh.
        assertEquals(12, CostReport.elementCost(item("TV", "100", "", "", "1", "4", "30", 0, 0, 0)), 1e-9);
        // kW and minutes: 2 units of 1.5 kW, 90 min a day on 20 days = 90 kWh.
        assertEquals(90, CostReport.elementCost(item("Iron", "1.5", "", "", "2", "90", "20", 1, 1, 0)), 1e-9);
        // A, single-phase: 10 A at 230 V, cos 0.9 = 2.07 kW, 1 h on 10 days.
        assertEquals(20.7, CostReport.elementCost(item("Pump", "10", "230", "0.9", "1", "1", "10", 2, 0, 0)), 1e-9);
        // mA, three-phase: 10000 mA at 400 V, cos 1 = √3 · 4 kW, 1 h on 1 day.
        assertEquals(Math.sqrt(3) * 4, CostReport.elementCost(item("Motor", "10000", "400", "1", "1", "1", "1", 3, 0, 1)), 1e-9);
        // An item without a load counts -1 and adds nothing to the total.
        CostItem empty = item("New", "", "", "", "1", "", "", 0, 0, 0);
        assertEquals(-1, CostReport.elementCost(empty), 1e-9);
        ArrayList<CostItem> list = new ArrayList<>();
        list.add(item("TV", "100", "", "", "1", "4", "30", 0, 0, 0));
        list.add(empty);
        // The −1 item is skipped, so the total is the TV's 12, not 11.
        assertEquals(12, CostReport.totalCost(list), 1e-9);
    }

    @Test
    public void writerStampsTheNewestItemWithPriceAndCurrency() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CostDatabase db = new CostDatabase(activity);
        db.insert(item("TV", "100", "", "", "1", "4", "30", 0, 0, 0));
        long heater = db.insert(item("Heater", "2", "", "", "1", "90", "20", 1, 1, 0));
        db.close();

        CostFileWriter writer = new CostFileWriter(activity);
        // The price and currency index go onto the heater row, the newest one, as the reads below
        // check; the TV row is not asserted.
        writer.save("flat", "0.15", 1);
        assertTrue(writer.isSaved());
        db = new CostDatabase(activity);
        assertEquals("0.15", db.findById(heater).getCost());
        assertEquals(1, db.findById(heater).getPosEd());
        db.close();
        // The file is named after the first save argument, under MobileElectrician/Cost on
        // external storage.
        String xml = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "MobileElectrician/Cost/flat.xml").toPath()), StandardCharsets.UTF_8);
        // CostListFragment reads the attributes by position.
        assertTrue(xml, xml.contains("name=\"Heater\" load=\"2\" voltage=\"\" cos=\"\" count=\"1\" work=\"90\" days=\"20\" pos_load=\"1\" pos_work=\"1\" pos_type=\"0\" cost=\"0.15\" pos_ed=\"1\""));
        assertTrue(xml.contains("name=\"TV\""));
    }
}
