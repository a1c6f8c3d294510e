/*
 * Provides electrical calculations and number formatting for the calculators. The constructor
 * reads a cable reactance term, copper and aluminium resistivities, and a horsepower mode from the
 * default shared preferences once. Voltage drop, derating, temperature and horsepower formulas
 * then use these fields, so an instance made before a settings change keeps the old values. Unit
 * scaling uses indexes 0 to 7 for pico to giga, where 4 is the base unit. The same index appears
 * in toBaseUnit, fromBaseUnit and as the multiplier returned by formatParts. Cable sizing looks
 * values up in the tables of a WireTable.
 */
package buba.electric.mobileelectrician.general;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import buba.electric.mobileelectrician.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter {
	/**
	 * Supplies the standardRatings and standardSections arrays and getTempFactor used by the cable
	 * sizing methods.
	 */
	private WireTable resistanceTable = new WireTable();
	/**
	 * Watts per horsepower: 746 by default, replaced by 735.49875 when the hp preference is "cv".
	 */
	private double horsepowerWatts = 746;
	private double cableResistance;
	private double copperResistivity;
	private double aluminumResistivity;
	
	public NumberFormatter(){		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(MyApplication.getInstance());
		
		try{
			// A missing key parses the default "0", giving 0. Only an unparsable stored string
			// falls back to 0.08.
			cableResistance = Double.parseDouble(preferences.getString("cable_r_preference", "0"));
		} catch (Exception e) {
			cableResistance = 0.08;
		}
		
		try{
			copperResistivity = Double.parseDouble(preferences.getString("coopr_preference", "17.5"));
		} catch (Exception e) {
			copperResistivity = 17.5;
		}
		
		try{
			aluminumResistivity = Double.parseDouble(preferences.getString("alumr_preference", "27.1"));
		} catch (Exception e) {
			aluminumResistivity = 27.1;
		}

		String hpMode = preferences.getString("hp_preference", "hp"); 	
		if(hpMode.equals("cv")) horsepowerWatts = 735.49875;
	}
	
	/**
	 * Uses an en-UK DecimalFormat whose pattern allows up to digits fractional places. Trailing
	 * zeros are dropped, so 2.50 with 2 digits gives "2.5", and 3.14159 with 3 digits gives
	 * "3.142". Any digits value outside 0 to 12 keeps the "###.##" pattern, which gives two
	 * places. Commas in the output are replaced with dots.
	 */
	public static String formatValue(double value, int digits){
		DecimalFormat decimalFormatter = (DecimalFormat) NumberFormat
				.getNumberInstance(new Locale("en", "UK"));
		decimalFormatter.applyPattern("###.##");
		
		switch (digits){
			case 0: 
				decimalFormatter.applyPattern("##");
				break;
			case 1: 					
				decimalFormatter.applyPattern("##.#");
				break;
			case 2: 					
				decimalFormatter.applyPattern("##.##");
				break;
			case 3: 					
				decimalFormatter.applyPattern("##.###");
				break;
			case 4: 					
				decimalFormatter.applyPattern("##.####");
				break;
			case 5: 					
				decimalFormatter.applyPattern("##.#####");
				break;
			case 6: 					
				decimalFormatter.applyPattern("##.######");
				break;
			case 7: 					
				decimalFormatter.applyPattern("##.#######");
				break;
			case 8: 					
				decimalFormatter.applyPattern("##.########");
				break;
			case 9: 					
				decimalFormatter.applyPattern("##.#########");
				break;
			case 10: 					
				decimalFormatter.applyPattern("##.##########");
				break;
			case 11: 					
				decimalFormatter.applyPattern("##.###########");
				break;
			case 12: 					
				decimalFormatter.applyPattern("##.############");
				break;
		}
		return String.valueOf(decimalFormatter.format(value)).replace(",", ".");
	}
	
	/**
	 * Multiplies by the power of ten for the unit index: 5 at index 3 (milli) gives 0.005. An
	 * index outside 0 to 7 returns 0. fromBaseUnit below divides by the same factors, so it undoes
	 * this conversion.
	 */
	public double toBaseUnit(double a, int unit) {
		double b = 0;
		switch (unit)
		{
		case 0: b = a * 1e-12; break;
		case 1: b = a * 1e-9; break;
		case 2: b = a * 1e-6; break;
		case 3: b = a * 1e-3; break;
		case 4: b = a; break;
		case 5: b = a * 1e3; break;
		case 6: b = a * 1e6; break;
		case 7: b = a * 1e9; break;
		}
		return b;
	}
	
	public double fromBaseUnit(double a, int unit) {
		double b = 0;
		switch (unit)
		{
		case 0: b = a / 1e-12; break;
		case 1: b = a / 1e-9; break;
		case 2: b = a / 1e-6; break;
		case 3: b = a / 1e-3; break;
		case 4: b = a; break;
		case 5: b = a / 1e3; break;
		case 6: b = a / 1e6; break;
		case 7: b = a / 1e9; break;
		}
		return b;
	}
	
	/**
	 * Picks a prefix by strict thresholds. For example, 1500 gives {"1.5", kilo prefix + unit,
	 * "5"}, while exactly 1000 stays {"1000", unit, "4"}. Zero and negative values satisfy a <
	 * 1e-9 and take the pico branch, so -5 becomes -5e12. The third element is the toBaseUnit
	 * index of the chosen prefix.
	 */
	public String[] formatParts(double a, String unit, int digits) {
		Resources res = MyApplication.getInstance().getResources();
		String multiplier = "";
	    
	    if (a > 1e9) {
			a = a / 1e9;
			unit = res.getString(R.string.giga_ed) + unit;
			multiplier = "7";
		} else if (a > 1e6) {
			a = a / 1e6;
			unit = res.getString(R.string.mega_ed) + unit;
			multiplier = "6";
		} else if (a > 1e3) {
			a = a / 1e3;
			unit = res.getString(R.string.kilo_ed) + unit;
			multiplier = "5";
		} else if(a < 1e-9) {
			a = a * 1e12;
			unit = res.getString(R.string.pico_ed) + unit;
			multiplier = "0";
		} else if(a < 1e-6) {
			a = a * 1e9;
			unit = res.getString(R.string.nano_ed) + unit;
			multiplier = "1";
		} else if (a < 1e-3) {
			a = a * 1e6;
			unit = res.getString(R.string.micro_ed) + unit;
			multiplier = "2";
		} else if (a < 1) {
			a = a * 1e3;
			unit = res.getString(R.string.milli_ed) + unit;
			multiplier = "3";
		} else {
			multiplier = "4";
		} 
	    
		String values[] = { NumberFormatter.formatValue(a, digits), unit, multiplier };
		return values;
	}
	
	/**
	 * Uses the same thresholds and scaling as formatParts, but returns the formatted number and
	 * the prefixed unit joined by one space.
	 */
	public String formatWithUnit(double a, String unit, int digits) {
		Resources res = MyApplication.getInstance().getResources();
	    
	    if (a > 1e9) {
			a = a / 1e9;
			unit = res.getString(R.string.giga_ed) + unit;
		} else if (a > 1e6) {
			a = a / 1e6;
			unit = res.getString(R.string.mega_ed) + unit;
		} else if (a > 1e3) {
			a = a / 1e3;
			unit = res.getString(R.string.kilo_ed) + unit;
		} else if(a < 1e-9) {
			a = a * 1e12;
			unit = res.getString(R.string.pico_ed) + unit;
		} else if(a < 1e-6) {
			a = a * 1e9;
			unit = res.getString(R.string.nano_ed) + unit;
		} else if (a < 1e-3) {
			a = a * 1e6;
			unit = res.getString(R.string.micro_ed) + unit;
		} else if (a < 1) {
			a = a * 1e3;
			unit = res.getString(R.string.milli_ed) + unit;
		}
	    
	    return NumberFormatter.formatValue(a, digits) + " " +  unit;
	}
	
	public String awgToMillimeters(String str) {
    	String helpString = str;
    	// Removes all whitespace, so "4 / 0 AWG" and "4/0AWG" are handled alike.
    	helpString = helpString.replaceAll("\\s*","");
    	String processString = "";
		String bufString;
    	
    	if(helpString.contains("AWG")) {
    		processString = helpString.replace("AWG", "");
    		
    		// Sizes 1/0 to 4/0 become gauges 0, -1, -2 and -3, so they fit the gauge formula
    		// below.
    		switch (processString) {
    			case "1/0": {
    				processString = "0";
    				break;
    			}
    			case "2/0": {
    				processString = "-1";
    				break;
    			}
    			case "3/0": {
    				processString = "-2";
    				break;
    			}
    			case "4/0": {
    				processString = "-3";
    				break;	
    			}
    		}
    	} else if(helpString.contains("kcmil")) {
    		processString = helpString.replace("kcmil", ""); 
    	}
		
    	
		double inputValue;		
    	try {
    		// A string with neither AWG nor kcmil leaves processString empty, so the parse fails
    		// and an empty string is returned.
    		inputValue = Double.parseDouble(processString.trim());
    	} catch (NumberFormatException e) {
    		return "";
    	}
    	
    	double result;
    	if(str.contains("AWG")) {
    		// American Wire Gauge to diameter in mm: 0.127 * 92^((36-awg)/39)
    		result = 0.127 * Math.pow(92, (36 - inputValue) / 39);
    	} else {
    		// A kcmil value is turned into mm² first and then into a diameter: 250 kcmil is 126.68
    		// mm², which gives d = 12.70 mm.
    		result = diameterFromArea(inputValue * 0.506707479);
    	}
    	
    	// The result starts with " | " so it can be added after an existing size label.
    	bufString = " | " + NumberFormatter.formatValue(result, 2) + " mm";
    	
    	return bufString;
    }
	
	/**
	 * I = P * W / (√3 * η * U * cosφ) with P in horsepower. The kW variant below uses 1000 for W:
	 * 10 kW at 400 V, cosφ 0.85 and η 0.9 gives 10000 / 530.0, about 18.87 A.
	 */
	public double threePhaseCurrentHorsepower(double power, double phaseVoltage, double cosfi, double effective) {	
		return (power * horsepowerWatts)
				/ (Math.sqrt(3) * (effective * phaseVoltage * cosfi));
	}
	
	public double threePhaseCurrentKw(double power, double phaseVoltage, double cosfi, double effective) {		
		return (power * 1000) / (Math.sqrt(3) * (effective * phaseVoltage * cosfi));
	}
	
	public double getHorsepowerWatts() {
		return horsepowerWatts;
	}
	
	public double getCableResistance() {
		return cableResistance;
	}
	
	/**
	 * Returns η * power * voltage * cosφ divided by the watts per horsepower; the three-phase
	 * variants below add a √3 factor.
	 */
	public double powerWithHorsepower(double power, double phaseVoltage, double cosfi, double effective) {
		return effective * power * phaseVoltage * cosfi / horsepowerWatts;	
	}
	
	public double threePhasePowerFromCurrent(double current, double voltage, double cosfi, double effective) {	
		return Math.sqrt(3) * effective * current * voltage * cosfi / 1000.0;
	}
	
	public double threePhasePowerWithHorsepower(double current, double voltage, double cosfi, double effective) {	
		return Math.sqrt(3) * effective * current * voltage * cosfi / horsepowerWatts;
	}
	
	/**
	 * Single-phase form of the horsepower current formula, with no √3: I = W * P / (η * U * cosφ).
	 */
	public double currentFromHp(double power, double voltage, double cosfi, double effective) {	
		return (horsepowerWatts * power) / (effective * voltage * cosfi);
	}
	
	public double currentFromPower(double power, double voltage, double cosfi, double effective) {	
		return (1000.0 * power) / (effective * voltage * cosfi);
	}
	
	public double powerFromCurrent(double current, double voltage, double cosfi, double effective) {	
		return effective * current * voltage * cosfi / 1000.0;
	}
	
	public double derateCurrent(double cable_current, double temperature_factor, double group_derating,
			int groundingMethod, double layingMethodDerating, double ambientTemperature) {
		double derating;
		// With the default cable preference of 0 the multiplier is 1; otherwise it is ten times
		// the preference value.
		double r = cableResistance * 10;
		
		if(r == 0) {
			derating = 1;
		} else {
			derating = r;
		}
		 
		// The denominator uses temperatureCorrection with groundingMethod as the metal type index,
		// so the result depends on the configured resistivities.
		return derating * (0.8 * cable_current) / (temperatureCorrection(ambientTemperature, groundingMethod) * 1.5 * 
				((1 + group_derating) * layingMethodDerating / temperature_factor));
	}
	
	// Cable weight: density 2.71 for aluminium, 8.89 otherwise
	public double lineLoss(double size, double length, double count,
			int metallType, int sizeUnit, int lengthUnit, int strandType) {
		// Size is converted to mm² first (sizeUnit 1 is a diameter, 2 is kcmil), and lengthUnit 1
		// means feet. An unknown strand type uses factor 1. Example: 2.5 mm² copper, 100 m, one
		// conductor, strand 0 gives 100/1000 * 2.5 * 8.89 = 2.22.
		double a, density, result;
		
		if(sizeUnit == 1) {
			size = areaFromDiameter(size);
		} else if(sizeUnit == 2) {
			size = kcmilToMm2(size);
		}
		
		density = metallType == 1 ? 2.71 : 8.89;
		
		switch (lengthUnit) {
			case 1: length = length * 0.3048; break;
		}
		
		switch (strandType) {
			case 0: a = 1; break;
			case 1: a = 1.02; break;
			case 2: a = 1.026; break;
			case 3: a = 1.03; break;
			case 4: a = 1.04; break;
			default: a = 1; break;
		}
		
		result = a * length / 1000 * size * count * density;
		
		if(count > 1) {
			// Bundles of more than one conductor get an extra 3 percent.
			return result * 1.03;
		} else {
			return result;
		}
	}
	
	public double selectCableSize(double current, double factor, int metall, int method) {
		double cPer;
		double c = current * factor;
		int i;
		double a = 0;
		
		// Method 1 returns the first standard rating at or above the current. The other methods
		// divide the scaled current by a per-metal current density and take the first standard
		// section at or above it.
		if(method == 1) {
			for(i = 0; i < resistanceTable.standardRatings.length; i++) {
				if(resistanceTable.standardRatings[i] >= current) {
					a = resistanceTable.standardRatings[i];
					break;
				}
			}
		} else {
			switch (metall) {
				case 0: cPer = 1.6; break;
				case 1: cPer = 2; break;
				case 2: cPer = 2.5; break;
				// An unknown metal gives a density of 0, so c becomes infinite for a positive
				// current, no section matches, and 0 is returned.
				default: cPer = 0; break;
			}
		
			c = current * factor / cPer;
		
			for(i = 0; i < resistanceTable.standardSections.length; i++) {
				if(resistanceTable.standardSections[i] >= c) {
					a = resistanceTable.standardSections[i];
					break;
				}
			}
		
			// If the chosen section is numerically below the current, the first standard rating at
			// or above the current is returned instead. A result of 0 means no table entry was
			// large enough.
			if(a != 0 && a < current) {
				for(i = 0; i < resistanceTable.standardRatings.length; i++) {
					if(resistanceTable.standardRatings[i] >= current) {
						a = resistanceTable.standardRatings[i];
						break;
					}
				}
			}
		}
		
		return a;
	}
	
	public double[] selectSizeAndCurrent(double current, double length, int metall, int method, int length_unit) {
		double[] result = new double[] {0, 0};
		double factor = 1;
		double cPer = 1.1;
		double currentDensity;
    	double a, b;
		// length / current is the key passed to the WireTable lookup, and current / scaleLength
		// below equals current² / length.
		double scaleLength = length / current;
		
		currentDensity = resistanceTable.getTempFactor(scaleLength, metall);
		    	
    	// Method 0 steps the divisor through 1.08, 1.1 and 1.13 as the looked-up value rises past
    	// 0.5 and 3. Methods 1 and 2 use 1.11 or 1.13, and method 3 uses 1.39. Any other method
    	// keeps 1.1.
    	if(method == 0) {
    		if(currentDensity <= 0.5) {
    			cPer = 1.08;
    		} else if(currentDensity > 0.5 && currentDensity <= 3){
    			cPer = 1.1;
    		} else {
    			cPer = 1.13;
    		}
		} else if(method == 1 || method == 2) {
			if(currentDensity <= 3) {
    			cPer = 1.11;
    		} else {
    			cPer = 1.13;
    		}
		} else if(method == 3) {
			cPer = 1.39;
		}
		
		// An unknown length_unit keeps factor 1. Unit 1 raises the result and unit 2 lowers it, by
		// amounts tied to the same 0.5 and 3 bands.
		switch (length_unit) {
			case 0: factor = 1; break;
			case 1: 
				if(currentDensity <= 0.5) {
					factor = 1 * 1.5;
				} else if(currentDensity > 0.5 && currentDensity <= 3){
					factor = 1 * 1.35;
				} else {
					factor = 1 * 1.1;
				}
				break;
			case 2: 
				if(currentDensity <= 0.5) {
					factor = 1 / 1.5;
				} else if(currentDensity > 0.5 && currentDensity <= 3){
					factor = 1 / 1.3;
				} else {
					factor = 1 / 1.2;
				}
				break;
		}
    	
    	// A zero lookup result yields {0, 0}. Otherwise the first element is the lookup value, and
    	// the second is factor * current² / length * area(lookup value) / divisor.
    	if(currentDensity != 0) {
    		a = areaFromDiameter(currentDensity);
    		b = factor * (current / scaleLength);
    		result[0] = currentDensity;
    		result[1] = b * a / cPer;
    	} else {
    		result[0] = 0;
    		result[1] = 0;
    	}
    	
    	return result;
	}
	
	public double resistanceAtTemperature(double size, double length, int sizeUnit,
			int lengthUnit, int rMetall, double temperature) {
		double curResistivity; 
    	double a;
    	double b = size;
    	
    	// Worked example with the default copper setting: ρ is 0.0175 at 20 °C. For 100 m of 2.5
    	// mm² this gives 0.7 Ω, and at 70 °C ρ becomes 0.0175 * 1.215, which gives 0.85 Ω.
    	curResistivity = temperatureCorrection(temperature, rMetall);
    				
		switch (sizeUnit) {
			case 1: b = areaFromDiameter(size); break;
			case 2: b = size * 0.5067; break;
		}
    		
		// Length units: 1 is feet, 2 is km, 3 is cm and 4 is mm; anything else is taken as metres.
		switch (lengthUnit) {
			case 1: a = length * 0.3048; break;
			case 2: a = length * 1000; break;
			case 3: a = length / 100; break;
			case 4: a = length / 1000; break;
			default: a = length; break;
		}
		
		return (curResistivity * a / b);
	}
	
	/**
	 * Returns ρ20 * (1 + α * 0.001 * (T - 20)) in Ω·mm²/m, with α given in thousandths per kelvin.
	 * Types 0 and 1 divide the preference value by 1000, so 17.5 becomes 0.0175. Types 11 and 12
	 * keep α at 3.9, and an unknown type returns 0.
	 */
	public double temperatureCorrection(double temperature, int metallType) {
		double temperatureCoefficient = 3.9;
		double resistivity = 0;
		
		switch (metallType) {
			case 0: 
				temperatureCoefficient = 4.3;
				resistivity = copperResistivity / 1000;
				break; // Copper
			case 1: 
				temperatureCoefficient = 5.9;
				resistivity = aluminumResistivity / 1000;
				break; // Aluminum
			case 2: 
				temperatureCoefficient = 0.23;
				resistivity = 0.42;
				break;
			case 3: 
				temperatureCoefficient = 5; 
				resistivity = 0.055;
				break;
			case 4: 
				temperatureCoefficient = 4.1;
				resistivity = 0.016;
				break;
			case 5: 
				temperatureCoefficient = 6.0;
				resistivity = 0.098;
				break;
			case 6: 
				temperatureCoefficient = 2.5;
				resistivity = 0.14;
				break;
			case 7: 
				temperatureCoefficient = 0.05;
				resistivity = 0.5;
				break;
			case 8: 
				temperatureCoefficient = 0.1;
				resistivity = 1.1;
				break;
			case 9: 
				temperatureCoefficient = 0.25;
				resistivity = 0.075;
				break;
			case 10: 
				temperatureCoefficient = 4.0;
				resistivity = 0.023;
				break;
			case 11: 
				resistivity = 0.107;
				break;
			case 12: 
				resistivity = 1.25;
				break;
			case 13: 
				temperatureCoefficient = 0.01;
				resistivity = 0.47;
				break;
			case 14: 
				temperatureCoefficient = 4.2;
				resistivity = 0.059;
				break;
			case 15: 
				temperatureCoefficient = 6.5;
				resistivity = 0.087;
				break;
			default:
				temperatureCoefficient = 0;
				break;
		}
		
		return (temperatureCoefficient * 0.001 * (temperature - 20) + 1) * resistivity;
	}
	
	/**
	 * When length is 0 the current is scaled by factor and divided by a per-metal density (1.6,
	 * 2.0 or 2.5). The result never falls below the input current; an unknown metal with length 0
	 * divides by zero.
	 */
	public double scaledCurrent(double current, double factor, int metallType, int length) {
		double cPer = 0;
		double c;
		
		switch (metallType) {
			case 0: cPer = 1.6; break;
			case 1: cPer = 2.0; break;
			case 2: cPer = 2.5; break;
		}
		
		if(length == 0) {
			c = current * factor / cPer;
		} else {
			c = current;
		}
		
		if(c < current) {
			return current;
		}
		else return c;
	}
	
	/* Voltage drop in percent, single phase:
	 * X sin fi + (ro / S) cos fi, times 2 * I * L * 100 / U
	 * */
	
	public double voltageDropPercent(double current, double length, double resistivity,
			double voltage, double crossSection, double cosfi) {
		// The cable preference divided by 1000 is the per-metre X term, and sinφ is derived from
		// cosφ. Example: 16 A, 20 m, ρ 0.0175, 230 V, 2.5 mm², cosφ 1 gives 0.007 * 32 * 20 * 100
		// / 230, about 1.95 %.
		return (cableResistance / 1000 * Math.sqrt(1 - Math.pow(cosfi, 2)) + resistivity / crossSection * cosfi)
				* (2 * current) * length * 100 / voltage;
	}
	
	/* Voltage drop in percent, three phase:
	 * X sin fi + (ro / S) cos fi, times sqrt(3) * I * L * 100 / U
	 * */
	
	public double voltageDropThreePhasePercent(double current, double length, double resistivity,
			double voltage, double crossSection, double cosfi) {
		return (cableResistance / 1000 * Math.sqrt(1 - Math.pow(cosfi, 2)) + resistivity / crossSection * cosfi)
				* (Math.sqrt(3) * current) * length * 100 / voltage;
	}
	
	// Cable length for a given voltage drop in percent, three phase
	public double maxLengthThreePhase(double current, double percent, double resistivity,
			double voltage, double crossSection, double cosfi) {
		return voltage * percent / 100
				/ ((cableResistance / 1000 * Math.sqrt(1 - Math.pow(cosfi, 2)) + resistivity / crossSection * cosfi)
						* (Math.sqrt(3) * current));
	}
	
	// Cable length for a given voltage drop in percent, single phase
	public double maxLengthSinglePhase(double current, double percent, double resistivity,
			double voltage, double crossSection, double cosfi) {
		return voltage * percent / 100
				/ ((cableResistance / 1000 * Math.sqrt(1 - Math.pow(cosfi, 2)) + resistivity / crossSection * cosfi)
						* (2 * current));
	}
	
	public double allowedLengthThreePhase(double current, double percent, double resistivity,
			double voltage, double crossSection, double cosfi) {
		return voltage * percent / 100
				/ ((cableResistance / 1000 * Math.sqrt(1 - Math.pow(cosfi, 2)) + resistivity / crossSection * cosfi)
						* (Math.sqrt(3) * current));
	}
	
	public double allowedLengthSinglePhase(double current, double percent, double resistivity,
			double voltage, double crossSection, double cosfi) {
		return voltage * percent / 100
				/ ((cableResistance / 1000 * Math.sqrt(1 - Math.pow(cosfi, 2)) + resistivity / crossSection * cosfi)
						* (2 * current));
	}
	
	// Length from resistance: L = R * S / ro
	public double currentFromResistance(double size, double resistance, int sizeUnit, 
			int resistanceUnit, int metallType, double temperature) {
		// The resistance is brought to ohms through toBaseUnit with its unit index. Size unit 1 is
		// a diameter, and unit 2 is kcmil converted with the rounded factor 0.5067.
		double resistivity;
		
		resistivity = temperatureCorrection(temperature, metallType);
		
		if(sizeUnit == 1) {
			size = areaFromDiameter(size);
		} else if(sizeUnit == 2) {
			size = size * 0.5067;
		}
    	
    	return toBaseUnit(resistance, resistanceUnit) / resistivity * size;
	}
	
	/* Cable size, mm to square mm
	 * S(mm^2) = pi * d^2 / 4
	 * */
	
	public double areaFromDiameter(double diameter) {
		// Example: a 1.78 mm diameter gives about 2.49 mm².
		return Math.pow(diameter, 2) * Math.PI / 4;
	}
	
	/* Diameter in mm from square mm
	 * d = sqrt(4 * S / pi)
	 * */
	
	public double diameterFromArea(double area) {
		// Inverse of areaFromDiameter: 2.5 mm² gives about 1.78 mm.
		return Math.sqrt(4 * area / Math.PI);
	}
	
	/* Cable size, kcmil to square mm
	 * S(mm^2) = 0.506707479 * kcmil
	 * */
	
	public double kcmilToMm2(double kcmil) {
		// Example: 250 kcmil gives 126.68 mm².
		return 0.506707479 * kcmil;
	}
	
	// Divides by 0.00155, the square inches in one square mm
	public double fromSquareInches(double a) {
		// Example: 1 square inch gives 1 / 0.00155, about 645.2 mm².
		return a / 0.00155;
	}

	public double toSquareInches(double a) {
		// Inverse of fromSquareInches: 645.2 mm² gives about 1 square inch.
		return a * 0.00155;
	}
	
	// Square mm from a diameter in inches
	public double areaFromInches(double diameter) {
		// The inch diameter is turned into millimetres before the area is taken: 0.1 in becomes
		// 2.54 mm, about 5.07 mm².
		return (areaFromDiameter(25.4 * diameter));
	}
	
	// Linear approximation up to 5 for types 0, 2 and 3, cube-root curve otherwise
	public double wireResistance(double a, int metallType) {
		// An unknown type leaves b at 0, so the cube-root branch divides by zero.
		double result;
		double b = 0;
		
		switch(metallType) {
		case 0: if(a <= 5) b = 0.034; else b = 80; break;
		case 1: b = 59.2; break;
		case 2: if(a <= 5) b = 0.06; else b = 40.8; break;
		case 3: if(a <= 5) b = 0.127; else b = 24.6; break;
		case 4: b = 12.8; break;
		case 5: b = 10.8; break;
		}
		
		if(a <= 5 && (metallType == 0 || metallType == 2 || metallType == 3)) {
			// Example for type 0 with a = 2: 0.034 * 2 + 0.005 = 0.073.
			result = b * a + 0.005;
		} else {
			// Example for type 1 with a = 10: (100 / 3504.64)^(1/3) is about 0.306.
			result = Math.pow(a * a / (b * b), 0.3333333333333333);
		}
		
		return result;
	}
	
	// Value times cross-section divided by length, with unit conversions
	public double conductorResistance(double conductorCrossSection,
			double conductorCurrent, double length,
			int conductorSizeUnit, int electricalUnit, int lengthUnit) {
		double crossSection = conductorCrossSection;
		double conductorRawCurrent;
		
		if(conductorSizeUnit == 1) {
			crossSection = areaFromDiameter(conductorCrossSection);
		} else if(conductorSizeUnit == 2) {
			crossSection = conductorCrossSection * 0.5067;
		}
		
		// The value is scaled to base units through toBaseUnit, so an index outside 0 to 7 gives
		// 0.
		conductorRawCurrent = toBaseUnit(conductorCurrent, electricalUnit);
		
		// Length units match resistanceAtTemperature: 1 is feet, 2 is km, 3 is cm and 4 is mm, and
		// any other unit leaves the length as given.
		switch (lengthUnit) {
			case 1: length = length * 0.3048; break;
			case 2: length = length * 1000; break;
			case 3: length = length / 100; break;
			case 4: length = length / 1000; break;
		}
		
		return conductorRawCurrent * crossSection / length;
	}
	
}
