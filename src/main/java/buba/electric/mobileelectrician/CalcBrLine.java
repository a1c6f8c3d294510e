package buba.electric.mobileelectrician;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.general.DecimalInputFilter;

import java.util.ArrayList;

//przekrój przewodu bazujac na obciazalnosci dopuszczalnej
//oraz spadku napiecia
public class CalcBrLine extends BaseActivity {
	
	//preferencje aktywnosci
	private SharedPreferences prefs;
	/**
	 * The editor is created once in onCreate and reused by every onPause. prefs is this activity's
	 * own file for saved inputs, and defaultPrefs holds the app-wide settings.
	 */
	private SharedPreferences.Editor prefsEditor;
	//preferencje
	private SharedPreferences defaultPrefs;
    //wyniki
    //przekrój przewodu
    private TextView sectionView;
    //prąd znamionowy wylacznika
    private TextView breakerView;
    //przyciski
    private Button backButton;
    private Button clearButton;
    private Button moreButton;
    //obliczenia elektryczne
    private buba.electric.mobileelectrician.general.VoltageDropCalc voltageCalc = new buba.electric.mobileelectrician.general.VoltageDropCalc();
    //tablice
    private buba.electric.mobileelectrician.general.CableSectionTable tables = new buba.electric.mobileelectrician.general.CableSectionTable();
    // adapter listy zagadnien
    private ArrayAdapter<String> whoAdapter = null;
    //lista zagadnien
    MyElSpinner whoSpinner = null;
    //material przwodu
    MyElSpinner matSpinner = null;
    //srodowisko instalacji
    MyElSpinner temperatureSpinner = null;
    //rodzaj PV
    MyElSpinner pvSpinner = null;
    //rodzaj pradu
    MyElSpinner sortSpinner = null;
    //tablica zagadnien
    private String[] whoNames = null;
   //lista zagadnien
    private ArrayList whoList = null;
	//moc
    MyTextEdit powerEdit = null;
	//prad rozruchowy
    MyTextEdit startEdit = null;
	//napiecie
    MyTextEdit voltageEdit = null;
    //dlugosc przewodu
    MyTextEdit lengthEdit = null;
    //max spadek napiecia
    MyTextEdit deltaEdit = null;
    //kpd
    MyTextEdit kpdEdit = null;
    //cosF
    MyTextEdit cosEdit = null;
	//czy widok zostal zainicjowany
	private boolean ready = false;
	//czy oblicza rownolegle
    private boolean parallel = false;   
	//opisy pol
	String notes = "";
	/**
	 * The breakerFactor, cableResistance and wireTemp defaults below are replaced in onStart
	 * before the first calculation. tolerance is the cosF used for the drop at starting current.
	 */
	String remarks = "";
	//cosF przy rozruchu
	double tolerance = 0.35;
	//wspolczynnik zapasu wylacznika
	double breakerFactor = 1.2;
	//rezystancja z preferencji
	double cableResistance = 0.08;
	//temperatura przewodu
	double wireTemp = 20.0;
    //wynik obliczen
	double[] result = new double[] {0.0, 0.0};

	//wylicza wspolczynnik korekcyjny
	private double correctionFactor(int mat, int sort, double sS, double[] whoIndex) {
		
		// Only sorts 1 and 3 can give a factor other than 1.0, and only for sections above 16 with
		// mat 0 or above 25 with mat 1. The factor is then the section divided by the table entry
		// one position below the index sectionIndex returns, so 35 over an entry of 25 gives 1.4.
		int tmp = 1;
		double corrF;

		switch (sort) {
		
			case 1:
			case 3:
				if ((mat == 0) && (sS <= 16)) {
					corrF = 1.0;
				} else if ((mat == 1) && (sS <= 25)) {
					corrF = 1.0;
				} else {
					tmp = tables.sectionIndex(whoIndex, sS);
					// An index of 0 is raised to 1 so the lookup below never asks for position -1.
					tmp = tmp == 0 ? 1 : tmp;
					double dTs = tables.sectionAt(whoIndex, tmp - 1);
					// A zero table entry gives 1.0 instead of a division by zero.
					corrF = dTs != 0 ? sS / dTs : 1.0;
				}
				break;
			
			default:
				corrF = 1.0;
				break;
		}
		return corrF;
	}
	
	//wyswietla wynik obliczen przekroju kabla
	private void showResult(double result, double parallel, double breakerResult) {

		// A count of 0 or 1 prints the bare section.
		if (parallel > 1) {
			sectionView.setText(String.format("%.0f x %.2f mm\u00B2", parallel, result));
		} else {
			sectionView.setText(String.format("%.2f mm\u00B2", result));
		}
		breakerView.setText(String.format("%.1f %s", breakerResult, "A"));
	}
	
	//wyswietla bledy
	final void showError(int errorNo) {
		
		// Code 0 means unreadable or out-of-range input, 1 means no section met the limits, and
		// any other code means no breaker fits the current.
		if (errorNo == 0) {
			sectionView.setText(getResources().getString(R.string.error));
		}else if (errorNo == 1)  {
			sectionView.setText(getResources().getString(R.string.pye_error));
		}else {
			sectionView.setText(getResources().getString(R.string.br_error));
		}
		breakerView.setText(String.format(""));
		// This stops the details view from opening with figures from an earlier successful run.
		moreButton.setEnabled(false);
	}

	//oblicza sekcje przewodu
	private double[] searchSection(double[] whoIndex, double[] whoParIndex, double bs,
			double lF, boolean parallel, int sort, double delatU, double u, double l, double cosF, 
			double tF, double z, double ik, int mat, double rU, double k) {
		
		//wynik
		double[] myResult = new double[] {0.0,0.0};
		//przyrost pradu przy szukaniu przekroju
		double sS = 0.0;
		//lokalne wartosci procentowego spadku napiecia
		double delatUX = 0.0;
		// Each pass raises the search current by 1 A over the load current bs until a section
		// passes the drop, breaker-range and short-circuit checks. The loop has only three exits:
		// that success, an exception from findSection, or a section of 0.0. Both failures return
		// the one-element array {-1.0}, so callers may read only entry 0 before checking it.
		double delatUY = 0.0;
		//wiekszy ze spadkow napiecia
		double rCable = 0.0;

		//poczatek petli
		for (;;) {

			//obciazalnosc przewodu
			try {
				myResult = tables.findSection(whoIndex, whoParIndex, bs, lF, parallel, bs + sS);
			} catch (Exception e) {
				return new double[] {-1.0};
			}
			
			//jesli nie ma juz dalszych ew zwrocmy blad
			if (myResult[0] == 0.0) {
				return new double[] {-1.0};
			}
			
			// Sorts 0 and 1 use voltageDropSimple, while 2 and 3 use voltageDrop. Both get the
			// total cross-section, section times conductor count. The drop at starting current ik
			// uses tolerance as cosF, and the larger of the two drops must not exceed delatU.
			if ((sort == 0) || (sort == 1)) {
				//obliczenie spadku napiecia
				delatUX = voltageCalc.voltageDropSimple(bs, l, tF, u, myResult[0] * myResult[1], cosF, cableResistance);
				//obliczenie spadku napiecia dla maksymalnego pradu rozruchowego
				delatUY = voltageCalc.voltageDropSimple(ik, l, tF, u, myResult[0] * myResult[1], tolerance, cableResistance);
			} else {
				//obliczenie spadku napiecia
				delatUX = voltageCalc.voltageDrop(bs, l, tF, u, myResult[0] * myResult[1], cosF, cableResistance);
				//obliczenie spadku napiecia dla maksymalnego pradu rozruchowego
				delatUY = voltageCalc.voltageDrop(ik, l, tF, u, myResult[0] * myResult[1], tolerance, cableResistance);
			}
			
			//wiekszy spadek napiecia
			rCable = delatUX > delatUY ? delatUX : delatUY;
			
			//czy spadek napiecia miesci sie w dopuszczalnym
			if (rCable <= delatU) {
				
				// rIs holds the correction factor and then the required trip current k * bs * 1.2.
				// rIc holds the cable capacity and then the short-circuit current. When bs * 1.17
				// exceeds 100 the short-circuit current must reach 1.26 times the trip current,
				// otherwise 1.4 times. For example, with bs = 50 and k = 6, 58.5 is not above 100,
				// the trip current is 360, and at least 504 A is needed.
				double rIs = 0.0;
				//obciazalnosc przewodu
				double rIc = myResult[3];
				
				//czy wylacznik miesci sie miedzy pradem obciazenia a obciazalnoscia przewodu
				if (((z >= bs) && (z <= rIc))) {

					//wspolczynnik korekcyjny
					rIs = correctionFactor(mat, sort, myResult[0], whoIndex);
					//prad zwarcia
					rIc = voltageCalc.shortCircuitCurrent(rU, myResult[0], rIs, mat, l, cableResistance, wireTemp);
					//wymagany prad wyzwalania
					rIs = k * bs * 1.2;
					//czy spelnia przewod wymogi
					if (rIc >= (bs * 1.17 > 100 ? rIs * 1.26 : rIs * 1.4)) {
						// A factor of 0 would ask breakerFor for 0 A. The field itself is set to
						// 1.0, so it stays 1.0 on later runs until onStart reads the preference
						// again.
						if (breakerFactor == 0.0) {
							breakerFactor = 1.0;
						}
						double breaker = tables.breakerFor(breakerFactor * z);
						// Entry layout: 0 section, 1 conductor count, 2 z, 3 bs * 1.17, 4 required
						// trip current, 5 load current, 6 cable capacity, 7 starting current k *
						// bs, 8 drop at load, 9 drop at start, 10 breaker for breakerFactor * z.
						return new double[] { myResult[0], myResult[1], z, bs * 1.17, k * bs * 1.2,
								bs, myResult[3], k * bs, delatUX, delatUY, breaker };
					}
				}
			}
			//zwiekszamy prad szukania
			sS += 1;
		}
	}
	
	//oblicza sekcje przewodu
	private double[] searchSectionStrict(double[] whoIndex, double[] whoParIndex, double bs,
			double lF, boolean parallel, int sort, double delatU, double u, double l, double cosF, 
			double tF, double z, double ik, int mat, double rU, double k) {
		//wynik
		double[] myResult = new double[] {0.0,0.0};
		//przyrost pradu przy szukaniu przekroju
		double sS = 0.0;
		//lokalne wartosci procentowego spadku napiecia
		double delatUX = 0.0;
		// This is the same search as searchSection with one extra rule. A candidate passes only if
		// its section exceeds 6.0 for mat 0 or 10.0 for mat 1, otherwise the current is raised
		// again. For any other mat no candidate passes, so the loop can only end through
		// findSection.
		double delatUY = 0.0;
		//wiekszy ze spadkow napiecia
		double rCable = 0.0;

		//poczatek petli
		for (;;) {

			//obciazalnosc przewodu
			try {
				myResult = tables.findSection(whoIndex, whoParIndex, bs, lF, parallel, bs + sS);
			} catch (Exception e) {
				return new double[] {-1.0};
			}
			
			//jesli nie ma juz dalszych ew zwrocmy blad
			if (myResult[0] == 0.0) {
				return new double[] {-1.0};
			}
			
			if ((sort == 0) || (sort == 1)) {
				//obliczenie spadku napiecia
				delatUX = voltageCalc.voltageDropSimple(bs, l, tF, u, myResult[0] * myResult[1], cosF, cableResistance);
				//obliczenie spadku napiecia dla maksymalnego pradu rozruchowego
				delatUY = voltageCalc.voltageDropSimple(ik, l, tF, u, myResult[0] * myResult[1], tolerance, cableResistance);
			} else {
				//obliczenie spadku napiecia
				delatUX = voltageCalc.voltageDrop(bs, l, tF, u, myResult[0] * myResult[1], cosF, cableResistance);
				//obliczenie spadku napiecia dla maksymalnego pradu rozruchowego
				delatUY = voltageCalc.voltageDrop(ik, l, tF, u, myResult[0] * myResult[1], tolerance, cableResistance);
			}
			
			//wiekszy spadek napiecia
			rCable = delatUX > delatUY ? delatUX : delatUY;
			
			//czy spadek napiecia miesci sie w dopuszczalnym
			if (rCable <= delatU) {
				
				double rIs = 0.0;
				//obciazalnosc przewodu
				double rIc = myResult[3];
				
				//minimalny przekroj oraz wylacznik miedzy pradem obciazenia a obciazalnoscia przewodu
				if ((((mat == 0) && (myResult[0] > 6.0)) || ((mat == 1) && (myResult[0] > 10.0))) && ((z >= bs) && (z <= rIc))) {

					//wspolczynnik korekcyjny
					rIs = correctionFactor(mat, sort, myResult[0], whoIndex);
					//prad zwarcia
					rIc = voltageCalc.shortCircuitCurrent(rU, myResult[0], rIs, mat, l, cableResistance, wireTemp);
					//wymagany prad wyzwalania
					rIs = k * bs * 1.2;
					//czy spelnia przewod wymogi
					if (rIc >= (bs * 1.17 > 100 ? rIs * 1.26 : rIs * 1.4)) {
						if (breakerFactor == 0.0) {
							breakerFactor = 1.0;
						}
						double breaker = tables.breakerFor(breakerFactor * z);
						return new double[] { myResult[0], myResult[1], z, bs * 1.17, k * bs * 1.2,
								bs, myResult[3], k * bs, delatUX, delatUY, breaker };
					}
				}
			}
			//zwiekszamy prad szukania
			sS += 1;
		}
	}

	//oblicza i wyswietla
	final void calculate() {
			
		//kiedy wszystko zostalo w pelni zainicjowane
		if (ready) {

			// The names differ from the fields read. pMax is the start multiple, pMin the power, l
			// the allowed drop and uP the length. The argument order to the searches depends on
			// this.
			double pMax;
			double pMin;
			double u;
			double l;
			double uP;
			double kpd;
			double cosF;
			//odczyt danych wejsciowych
			try {
				//krotnosc pradu rozruchowego
				pMax = Double.parseDouble(startEdit.getText().toString());
				//moc
				pMin = Double.parseDouble(powerEdit.getText().toString());
				//napiecie
				u = Double.parseDouble(voltageEdit.getText().toString());
				//dopuszczalny spadek napiecia
				l = Double.parseDouble(deltaEdit.getText().toString());
				//dlugosc przewodu
				uP = Double.parseDouble(lengthEdit.getText().toString());
				//kpd
				kpd = Double.parseDouble(kpdEdit.getText().toString());
				//cosF
				cosF = Double.parseDouble(cosEdit.getText().toString());
			} catch (Exception e) {
				// An empty or non-numeric field ends up here, because Double.parseDouble throws on
				// it.
				showError(0);
				return;
			}
			if ((pMin <= 0) || (u <= 0) || (l <= 0)) {
				showError(0);
				return;
			}	
			// A zero or negative start multiple counts as 1, so the starting current equals the
			// load current.
			pMax = pMax <= 0 ? 1 : pMax;
			// A cosF or kpd of exactly 0 shows the input error and leaves the method without a
			// result.
			if (cosF == 0) {
				showError(0);
			} else if (kpd == 0) {
				showError(0);
			} else { 

				//material przewodu
				int mat = matSpinner.getSelectedItemPosition();
				//rodzaj pradu
				int sort = sortSpinner.getSelectedItemPosition();
				//temperatura otoczenia
				int tFactor = temperatureSpinner.getSelectedItemPosition();
				//rodzaj PV
				int pv = pvSpinner.getSelectedItemPosition();
				//zagadnienie
				int who = whoSpinner.getSelectedItemPosition();
				//prad obciazenia
				double iS;
				// The same sort split picks the voltage-drop formula inside the searches.
				if ((sort == 0) || (sort == 1)) {
					iS = voltageCalc.loadCurrentSimple(pMin, cosF, kpd, u);
				} else {
					iS = voltageCalc.loadCurrent(pMin, cosF, kpd, u);
				}
				//wspolczynnik zalezny od rodzaju PV
				double des = 1;
				// Any position outside 0 to 4 uses 1, the same as position 0.
				switch (pv) {
				case 0:
					des = 1;
					break;
				case 1:
					des = 0.15;
					break;
				case 2:
					des = 0.25;
					break;
				case 3:
					des = 0.4;
					break;
				case 4:
					des = 0.6;
					break;

				default:
					des = 1;
					break;
				}
				
				//prad powiekszony o 17%
				double bs = iS * 1.17;
				//dobrany wylacznik
				double bb = tables.breakerFor(bs);
				//brak pasujacego wylacznika
				if (bb == 0) {
					// breakerFor gives 0 when no breaker covers bs, the load current raised by
					// 17%, so 20 A becomes 23.4 A.
					showError(2);
					return;
				}						
				//skorygowany wspolczynnik temperaturowy
				double rIc = 0;
				//przewodnosc wlasciwa
				double tF = voltageCalc.conductivity(wireTemp, mat);
				//prad rozruchowy
				double ik = pMax * iS;
				//tablica obciazalnosci
				double[] ch = tables.capacityTable(who, mat);
				//tablica dla pracy rownoleglej
				double[] chP = tables.parallelCapacityTable(who, mat);
				//uzyskanie wspolczynnika korekcyjnego zwiazanego z temp otoczenia
				double lF = tables.temperatureFactor(who, tFactor);
				//napiecie fazowe dla rodzajow pradu 1 i 3
				double rU;
				// 1.73 approximates √3 and turns line voltage into phase voltage, so 400 / 1.73 ≈
				// 231.2 V.
				if ((sort == 1) || (sort == 3)) {
					rU = u / 1.73;
				} else {
					rU = u;
				}
				//korekta wspolczynnika dla PV
				if (pv > 0) {
					// For example, 1.0 * 0.875 / √0.25 = 1.75. Without PV des is 1, so rIc equals
					// lF.
					rIc = lF * 0.875 / Math.sqrt(des);
				} else {
					rIc = lF * des;
				}
				// The search receives iS as its load current and bb, the breaker for 1.17 * iS, as
				// z.
				try {
					//poczatek algorytmu
					result = searchSection(ch, chP, iS, lF, parallel, sort, l, u, uP, cosF, tF, bb, ik, mat, rU, pMax);
				} catch (Exception e) {
					// This writes -1 into whichever array result held from the previous run.
					result[0] = -1;
					showError(0);
					return;
				}
				//brak przekroju
				if (result[0] == -1) {
					showError(1);
					return;
				}
				//dla PV ponowne szukanie ze skorygowanym wspolczynnikiem
				if ((pv > 0) && (((mat == 0) && (result[0] > 6.0)) || ((mat == 1) && (result[0] > 10.0)))) {
					// The search is repeated with the PV factor rIc in place of lF only when PV is
					// set and the first section is above 6.0 for mat 0 or 10.0 for mat 1. Smaller
					// sections keep the first result.
					try {
						//poczatek algorytmu
						result = searchSectionStrict(ch, chP, iS, rIc, parallel, sort, l, u, uP, cosF, tF, bb, ik, mat, rU, pMax);
					} catch (Exception e) {
						result[0] = -1;
						showError(0);
						return;
					}
					//brak przekroju
					if (result[0] == -1) {
						showError(1);
						return;
					}
				}
				// The breaker view shows entry 2, z, not the stocked breaker in entry 10.
				showResult(result[0], result[1], result[2]);
				moreButton.setEnabled(true);
			}
		}
	}
	
	//tworzy widok
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    //layout z polami edycyjnymi
		contentLayout = R.layout.br_line;
		//blokada klawiatury standardowej
		setContentView(R.layout.my_key);
		setTitle(getResources().getString(R.string.breaker_name));
		//referencja preferencji
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		//inicjujemy referencję do pliku preferencji aktywnosci
		prefs = getPreferences(MODE_PRIVATE);
		//edycja preferencji
		prefsEditor = prefs.edit();
		//przyciski
		backButton = (Button)findViewById(R.id.button_back);
		backButton.setOnClickListener(new CalcBackListener(this));
        //more button
        moreButton = (Button) findViewById(R.id.button_more);
        // The button stays off until calculate succeeds, and showError turns it off again.
        moreButton.setEnabled(false);
        moreButton.setOnClickListener(new MoreClickListener(this));
        //clear button
        clearButton = (Button) findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new ClearClickListener2(this));
		//moc
        powerEdit = (MyTextEdit) findViewById(R.id.seditp);
        // Input type 0 keeps the system soft keyboard from opening for this field. Every edit
        // below does the same.
        powerEdit.setInputType(0);
        powerEdit.setOnTouchListener(touchListener);
        powerEdit.setOnFocusChangeListener(focusListener);
        powerEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
	    //prad rozruchowy
        startEdit = (MyTextEdit) findViewById(R.id.seditk);
        startEdit.setInputType(0);
        startEdit.setOnTouchListener(touchListener);
        startEdit.setOnFocusChangeListener(focusListener);
        startEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
	    //napiecie
        voltageEdit = (MyTextEdit) findViewById(R.id.seditu);
        voltageEdit.setInputType(0);
        voltageEdit.setOnTouchListener(touchListener);
        voltageEdit.setOnFocusChangeListener(focusListener);
        voltageEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        //dlugosc przewodu
        lengthEdit = (MyTextEdit) findViewById(R.id.seditl);
        lengthEdit.setInputType(0);
    	
        lengthEdit.setOnTouchListener(touchListener);
        lengthEdit.setOnFocusChangeListener(focusListener);
        lengthEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        //max spadek napiecia
        deltaEdit = (MyTextEdit) findViewById(R.id.br_deltau);
        deltaEdit.setInputType(0);
        deltaEdit.setOnTouchListener(touchListener);
        deltaEdit.setOnFocusChangeListener(focusListener);
        deltaEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});        
        //cosF
        cosEdit = (MyTextEdit) findViewById(R.id.seditcosF);
        cosEdit.setInputType(0);
        cosEdit.setOnTouchListener(touchListener);
        cosEdit.setOnFocusChangeListener(focusListener);
        cosEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
        //kpd
        kpdEdit = (MyTextEdit) findViewById(R.id.seditkpd);
        kpdEdit.setInputType(0);
        kpdEdit.setOnTouchListener(touchListener);
        kpdEdit.setOnFocusChangeListener(focusListener);
        kpdEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
	    //przekroj wyliczony
        sectionView = (TextView) findViewById(R.id.tv_brline_res_sec);
	    //prad znamionowy wylacznika
        breakerView = (TextView) findViewById(R.id.tv_brline_res_br);
	    //lista zagadnien
        whoList = new ArrayList<String>();
        whoNames = getResources().getStringArray(R.array.arr_wire_who);
        //zmiana tablicy zagadnien na liste
        for(int i = 0; i < whoNames.length; i++) {
          whoList.add(whoNames[i]);
        }
		//material przewodu
        matSpinner = (MyElSpinner) findViewById(R.id.spinnerMat);
		//adapter
        ArrayAdapter<String> matAdapter = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.pye_select_mat));
		//ustawienie widocznego layoutu
		matAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		//aplikuje adapter do spinner
        matSpinner.setAdapter(matAdapter);
		//ustawiamy sluchacz
		matSpinner.setOnItemSelectedListener(new MatSelectListener(this));
		
	    //temp
        temperatureSpinner = (MyElSpinner) findViewById(R.id.spinnertemperature);
		//spinner
        ArrayAdapter<String> tAdapter = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.section_temperature));
		tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
        temperatureSpinner.setAdapter(tAdapter);
		
		temperatureSpinner.setSelection(0);
		
		temperatureSpinner.setOnItemSelectedListener(new TempSelectListener(this));
		//zagadnienie
        whoSpinner = (MyElSpinner) findViewById(R.id.spinnerWho);
		
        whoAdapter = new SpinnerArrayAdapter(this, whoList);
		whoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
        whoSpinner.setAdapter(whoAdapter);
		
		whoSpinner.setOnItemSelectedListener(new WhoSelectListener(this));
	    //rodzaj pradu
        sortSpinner = (MyElSpinner) findViewById(R.id.spinnersort_of_current);
		//spinner
        ArrayAdapter<String> sAdapter = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.section_sort_of_current));
		sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
        sortSpinner.setAdapter(sAdapter);
		
		sortSpinner.setOnItemSelectedListener(new SortSelectListener2(this));
		//rodzaj PV
        pvSpinner = (MyElSpinner) findViewById(R.id.spinner_pv);
		//spinner
        ArrayAdapter<String> pvAdapter = new SpinnerArrayAdapter(this, getResources().getStringArray(R.array.motor_pv));
		pvAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
        pvSpinner.setAdapter(pvAdapter);
		
        pvSpinner.setOnItemSelectedListener(new PvSelectListener(this));

		powerEdit.addTextChangedListener(new PowerTextWatcher3(this));
		
		startEdit.addTextChangedListener(new StartTextWatcher(this));
		
		voltageEdit.addTextChangedListener(new VoltageTextWatcher2(this));
		
		deltaEdit.addTextChangedListener(new DeltaTextWatcher(this));
		
		lengthEdit.addTextChangedListener(new LengthTextWatcher(this));
		
		cosEdit.addTextChangedListener(new CosTextWatcher3(this));

		//kpd
		kpdEdit.addTextChangedListener(new KpdTextWatcher2(this));
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.all_menu, menu);
        return true;
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        
        switch (item.getItemId()) {
        case R.id.helpmi:
            i = new Intent();
            i.setClass(this, HelpMi.class);
            i.putExtra("Number", 18);            
            startActivity(i);            
            return true;
        case R.id.ref:
            i = new Intent();
            i.setClass(this, ElPreferences.class);
    		startActivity(i);
    		return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	//zapisuje stan
	@Override
	protected void onPause() {
		
		super.onPause();
		//zapis danych jesli wlaczony w preferencjach
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {

			// These keys must match the ones onStart reads back.
			prefsEditor.putInt("mat", matSpinner.getSelectedItemPosition());
			prefsEditor.putInt("sort", sortSpinner.getSelectedItemPosition());
			prefsEditor.putInt("temp", temperatureSpinner.getSelectedItemPosition());
			prefsEditor.putInt("pv", pvSpinner.getSelectedItemPosition());
			prefsEditor.putInt("who", whoSpinner.getSelectedItemPosition());
			
			prefsEditor.putString("p", powerEdit.getText().toString());
			prefsEditor.putString("u", voltageEdit.getText().toString());
			prefsEditor.putString("cos", cosEdit.getText().toString());
			prefsEditor.putString("kpd", kpdEdit.getText().toString());
			prefsEditor.putString("len", lengthEdit.getText().toString());
			prefsEditor.putString("delta", deltaEdit.getText().toString());
			prefsEditor.putString("start", startEdit.getText().toString());
			
			prefsEditor.commit();
		}
	}	

	//odczytuje stan
	@Override
	protected void onStart() {
		
		super.onStart();
		//pobiera z preferencji informacje o zapasie wylacznika
		try {
			// Preferences are read on every onStart, so changes made in ElPreferences apply on
			// return. Unparsable text gives 1.0 here, not the 1.2 default.
			breakerFactor = Double.parseDouble(defaultPrefs.getString("breaker_stocked_preference", "1.2"));
		} catch (Exception e) {
			breakerFactor = 1.0;
		}
		//pobiera z preferencji informacje o rezystywnosci materialu
		try {
			cableResistance = Double.parseDouble(defaultPrefs.getString("cable_r_preference", "0.08"));
		} catch (Exception e) {
			// Unparsable text gives 0.0, not the 0.08 default.
			cableResistance = 0.0;
		}
		//pobiera z preferencji informacje o pracy rownoleglej
		try {
			parallel = defaultPrefs.getBoolean("checkbox_parallel_preference", false);
		} catch (Exception e) {
			parallel = false;
		}
		//pobiera z preferencji informacje temperaturze przewodu
		try {
			wireTemp = Double.parseDouble(defaultPrefs.getString("twire_preference", "20"));
		} catch (Exception e) {
			wireTemp = 20.0;
		}
		voltageCalc.setListr(Double.parseDouble(defaultPrefs.getString("listr_preference", "70")));
		//przywraca zapisane dane
		if (defaultPrefs.getBoolean("checkbox_vsd_preference", false)) {
		
			// Values are restored only when the checkbox that gates saving in onPause is on. Keys
			// never saved fall back to 0 or "".
			whoSpinner.setSelection(prefs.getInt("who", 0));
			matSpinner.setSelection(prefs.getInt("mat", 0));
			sortSpinner.setSelection(prefs.getInt("sort", 0));
			temperatureSpinner.setSelection(prefs.getInt("temp", 0));
			pvSpinner.setSelection(prefs.getInt("pv", 0));
			cosEdit.setText(prefs.getString("cos", ""));
			kpdEdit.setText(prefs.getString("kpd", ""));
			lengthEdit.setText(prefs.getString("len", ""));
			powerEdit.setText(prefs.getString("p", ""));
			deltaEdit.setText(prefs.getString("delta", ""));
			voltageEdit.setText(prefs.getString("u", ""));
			startEdit.setText(prefs.getString("start", ""));
		}
		
		// ready is set only after the fields are restored, so on the first start any calculate()
		// reached while refilling returns at once. This call then runs once with every field set.
		ready = true;
		calculate();
	}
}
