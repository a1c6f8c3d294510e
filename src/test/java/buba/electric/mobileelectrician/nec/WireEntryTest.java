/*
 * Checks that a list of WireEntry rows survives Java serialization. Two rows are written to an
 * in-memory object stream, read back and compared field by field.
 */
package buba.electric.mobileelectrician.nec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WireEntryTest {

    @Test
    @SuppressWarnings("unchecked")
    public void savedRowsComeBackUnchanged() throws Exception {
        List<WireEntry> rows = new ArrayList<>();
        // The first row is built from an int, which comes back as getSizeIndex; the second from
        // the string "12.5", which comes back as getSizeName. Together the rows cover both
        // constructors and both selected states.
        rows.add(new WireEntry(5, 2, "3", false));
        rows.add(new WireEntry("12.5", 1, "4", true));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(rows);
        // Closing flushes the object stream's buffered bytes into the array before they are read
        // back.
        out.close();
        // The cast is unchecked because readObject returns Object; the method-level suppression
        // covers it.
        List<WireEntry> loaded = (List<WireEntry>) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(2, loaded.size());
        assertFalse(loaded.get(0).isSelected());
        assertEquals(2, loaded.get(0).getCount());
        assertEquals(5, loaded.get(0).getSizeIndex());
        assertEquals("3", loaded.get(0).getLabel());
        assertTrue(loaded.get(1).isSelected());
        assertEquals("12.5", loaded.get(1).getSizeName());
        assertEquals(1, loaded.get(1).getCount());
        assertEquals("4", loaded.get(1).getLabel());
    }
}
