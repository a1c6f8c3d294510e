package buba.electric.mobileelectrician.motor;

import buba.electric.mobileelectrician.R;

/**
 * Current unbalance of a three-phase load: the largest deviation of the three phase currents
 * from their average, as a percentage of the average. The screen is UnbalVoltageFragment's, set
 * up for currents.
 */
public class UnbalCurrentFragment extends UnbalVoltageFragment {

    public UnbalCurrentFragment() {
        layout = R.layout.unbal_current;
        saveNameId = R.string.unbalisave_name;
        titleId = R.string.unbal_titleI;
        unitId = R.string.om_label_I;
        editIds = new int[]{R.id.et_unbal_i1, R.id.et_unbal_i2, R.id.et_unbal_i3};
        labelIds = new int[]{R.string.unbal_i1, R.string.unbal_i2, R.string.unbal_i3};
        symbol = "I";
    }
}
