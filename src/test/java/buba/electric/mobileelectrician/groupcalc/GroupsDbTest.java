/*
 * Tests GroupsDb, which keeps objects and groups in one table. Rows with IsObject 0 are objects,
 * and rows with IsObject 1 are groups tied to an object through their object id. The test covers
 * insert, the two filtered reads, fetch by id, update, delete, clear and count.
 */
package buba.electric.mobileelectrician.groupcalc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GroupsDbTest {

    /**
     * Builds a row with fixed factors and powers derived from the given power, so a power of 5
     * gives an active power of 4, with a ko of 0.7.
     */
    private static GroupItem row(int id, String objectName, String groupName, double power, int isObject, int objectId) {
        return new GroupItem(id, objectName, groupName, power, 0.8, 0.9, 0.48, power * 0.8,
                power * 0.38, power * 0.88, isObject, objectId, 1, 1, 0.7, 1);
    }

    @Test
    public void objectsAndTheirGroupsAreStoredAndSplitByIsObject() {
        GroupsDb db = new GroupsDb(RuntimeEnvironment.getApplication());
        // A fresh table reports -1, so count() is not a plain row count.
        assertEquals(-1, db.count());
        db.addItem(row(0, "House", "Total", 0, 0, 0));
        db.addItem(row(1, "House", "Lighting", 2, 1, 0));
        db.addItem(row(2, "House", "Sockets", 5, 1, 0));
        db.addItem(row(3, "Garage", "Total", 0, 0, 3));
        db.addItem(row(4, "Garage", "Tools", 3, 1, 3));

        // Objects are the IsObject 0 rows, the groups of an object the IsObject 1 rows that point at it.
        ArrayList<GroupItem> objects = db.getGroupItems();
        assertEquals(2, objects.size());
        // Objects come back in insertion order, House then Garage.
        assertEquals("Garage", objects.get(1).getObjectName());
        // House Total also has object id 0 but is an object row, so only Lighting and Sockets are
        // returned.
        ArrayList<GroupItem> groups = db.getObjectsByGroupId(0);
        assertEquals(2, groups.size());
        assertEquals("Sockets", groups.get(1).getGroupName());
        assertEquals(5.0, groups.get(1).getPower(), 1e-9);
        assertEquals(4.0, groups.get(1).getActivePower(), 1e-9);
        assertEquals(0.7, groups.get(1).getKo(), 1e-9);
        // Garage's own id is 3, and only Tools points at it.
        assertEquals(1, db.getObjectsByGroupId(3).size());

        GroupItem tools = db.getItem(4);
        tools.setObjectName("Workshop");
        tools.setIsKo(0);
        // updateItem finds the row by its id, 4 here, and rewrites the changed fields.
        db.updateItem(tools);
        assertEquals("Workshop", db.getItem(4).getObjectName());
        assertEquals(0, db.getItem(4).getIsKo());

        // The next id is one past the largest id in use, also after a row below it was deleted.
        db.deleteItem(1);
        // Ids 0, 2, 3 and 4 remain.
        assertEquals(4, db.getAllItems().size());
        assertEquals(4, db.count());

        db.clearItems();
        assertEquals(0, db.getAllItems().size());
        db.close();
    }
}
