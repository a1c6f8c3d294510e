package buba.electric.mobileelectrician.calculators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import buba.electric.mobileelectrician.CalcScreen;
import buba.electric.mobileelectrician.R;

@RunWith(RobolectricTestRunner.class)
public class CalculatorsJobTest {

    @Test
    public void ohmsLawGivesCurrentFromVoltageAndResistance() {
        CalcScreen screen = CalcScreen.open(0, 0);
        assertTrue(screen.fragment() instanceof OhmLawFragment);
        screen.type(R.id.om_etxt1, "12").type(R.id.om_etxt2, "4");
        assertEquals("3 A", screen.text(R.id.om_res));
    }
}
