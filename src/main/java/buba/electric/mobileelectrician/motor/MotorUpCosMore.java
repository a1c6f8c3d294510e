/*
 * Shows a read-only summary of motor values passed in the intent as a double array under "data",
 * one TextView per array index from 0 to 11. Two helpers scale a value into a prefixed unit, and
 * one of them divides by three first to get a per-phase figure. The cable section comes from
 * CableSectionTable, using the current at index 10 times 1.5, and an error text is shown when no
 * section is found.
 */
package buba.electric.mobileelectrician.motor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CableSectionTable;

public class MotorUpCosMore extends Activity {
	private Button backButton;
	TextView reactiveText, capacitanceText, powerText, voltageText,
			connectionText, frequencyText, speedText, cosPhiText, cableText,
			resistanceText, ncosText, currentText;
	/**
	 * Holds all the incoming values, not only lengths; onCreate reads indices 0 to 11, so the
	 * array needs at least twelve elements.
	 */
	double[] cableLengths;
	CableSectionTable cableCalculator = new CableSectionTable();
	double designCurrent = 0;

	/**
	 * Divides by three before scaling, so 4500 becomes 1500, which is above 1000 and shows as "3 x
	 * 1.50 kOm". The bounds are strict: 3000 gives 1000, which stays "1000.00", and zero falls
	 * into the micro branch.
	 */
	private String formatThreePhase(double z, String aim) {
		double impedance = z / 3;
		String result;
		if (impedance > 1e+6) {
			impedance /= 1e+6;
			aim = "M" + aim;
		} else if (impedance > 1e+3) {
			impedance /= 1e+3;
			aim = "k" + aim;
		} else if (impedance < 1e-3) {
			impedance *= 1e+6;
			aim = "\u03BC" + aim;
		} else if (impedance < 1) {
			impedance *= 1e+3;
			aim = "m" + aim;
		}
		result = String.format("3 x %.2f %s", impedance, aim);
		return result;
	}

	/**
	 * Same scaling without the division, so 0.0005 is below 1e-3, is multiplied by 1e6 and shows
	 * as 500.00 with the micro prefix.
	 */
	private String formatUnit(double z, String aim) {
		String result;
		if (z > 1e+6) {
			z /= 1e+6;
			aim = "M" + aim;
		} else if (z > 1e+3) {
			z /= 1e+3;
			aim = "k" + aim;
		} else if (z < 1e-3) {
			z *= 1e+6;
			aim = "\u03BC" + aim;
		} else if (z < 1) {
			z *= 1e+3;
			aim = "m" + aim;
		}
		result = String.format("%.2f %s", z, aim);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.motorup_cosmore);
		setTitle(getIntent().getExtras().getString("title"));
		cableLengths = getIntent().getExtras().getDoubleArray("data");
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new MotorBackListener(this));

		reactiveText = (TextView) findViewById(R.id.more_cos_q);
		reactiveText.setText(formatUnit(cableLengths[0], "VAr"));

		capacitanceText = (TextView) findViewById(R.id.more_cos_c);
		capacitanceText.setText(String.format("3 \u0445 %.1f %s ",
				cableLengths[1] / 3, "\u03BCF"));

		powerText = (TextView) findViewById(R.id.more_cos_p);
		// A zero at index 11 shows index 2 in kW with two decimals; any other value shows it in HP
		// rounded to a whole number.
		if (cableLengths[11] == 0)
			powerText.setText(String.format("%.2f %s", cableLengths[2], "kW"));
		else
			powerText.setText(String.format("%.0f %s", cableLengths[2], "HP"));

		voltageText = (TextView) findViewById(R.id.more_cos_v);
		voltageText.setText(String.format("%.0f %s", cableLengths[3], "V"));

		frequencyText = (TextView) findViewById(R.id.more_cos_hz);
		frequencyText.setText(String.format("%.2f %s", cableLengths[4], "HZ"));

		speedText = (TextView) findViewById(R.id.more_cos_ob);
		int n = 750;
		// Index 5 is truncated to an int; 0 to 3 select a speed, and any other value keeps the 750
		// default.
		switch ((int) cableLengths[5]) {
		case 0:
			n = 750;
			break;
		case 1:
			n = 1000;
			break;
		case 2:
			n = 1500;
			break;
		case 3:
			n = 3000;
			break;
		}
		speedText.setText(String.format("%d %s", n, "r/min"));

		cosPhiText = (TextView) findViewById(R.id.more_cos_cos);
		cosPhiText.setText(String.format("%.2f", cableLengths[6]));

		connectionText = (TextView) findViewById(R.id.more_cos_whocon);
		// Index 7 chooses the first or second entry of motor_c_cont, and the same flag decides
		// below whether the per-phase resistance from index 8 is shown or replaced by a dash.
		if (cableLengths[7] == 0)
			connectionText.setText(getResources().getStringArray(
					R.array.motor_c_cont)[0]);
		else
			connectionText.setText(getResources().getStringArray(
					R.array.motor_c_cont)[1]);

		resistanceText = (TextView) findViewById(R.id.more_cos_r);
		if (cableLengths[7] == 0)
			resistanceText.setText(formatThreePhase(cableLengths[8], "Om"));
		else
			resistanceText.setText("-");

		ncosText = (TextView) findViewById(R.id.more_cos_ncos);
		ncosText.setText(String.format("%.2f", cableLengths[9]));

		currentText = (TextView) findViewById(R.id.more_cos_i);
		currentText.setText(String.format("%.1f %s", cableLengths[10], "A"));

		// The section is sized for one and a half times the current; 10 A gives 15 A.
		designCurrent = cableLengths[10] * 1.5;

		cableText = (TextView) findViewById(R.id.more_cos_s);
		// A first element of -1 marks no result, and both a thrown exception and a zero section
		// are turned into it.
		double[] res = { -1 };
		try {
			res = cableCalculator.calculateSection(cableCalculator.material,
					cableCalculator.laying, designCurrent, 1, true, designCurrent);
		} catch (Exception e) {
			res = new double[] { -1 };
		}
		if (res[0] == 0)
			res = new double[] { -1 };
		if (res[0] == -1)
			cableText.setText(getResources().getString(R.string.pye_error));
		else {
			// When it is not -1, the result must have a second element; a value above 1 there is
			// printed as a multiplier, so {2.5, 2} shows "2 x 2.50 mm²".
			if (res[1] > 1)
				cableText.setText(String.format("%.0f x %.2f mm\u00b2", res[1],
						res[0]));
			else
				cableText.setText(String.format("%.2f %s", res[0], "mm\u00b2"));

		}
	}

}
