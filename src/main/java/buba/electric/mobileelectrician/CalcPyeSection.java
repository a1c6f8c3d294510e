/*
 * Picks a conductor cross-section from the user's inputs and shows it along with the voltage left
 * at the far end. Text watchers and spinner listeners call Recalculate. Recalculate parses every
 * field and derives current from power, or power from current, depending on the active radio
 * button. It then picks a factor from the cable count and passes everything to calc_restrictions.
 * That method steps through candidates until one passes the drop and optional breaker checks, and
 * returns a 13-value array or a -1/-2 sentinel, which goes to showResult or showError. Settings
 * come from the default preferences in onStart; when checkbox_vsd_preference is on, field values
 * are saved in onPause and restored in onStart.
 */
package buba.electric.mobileelectrician;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import buba.electric.mobileelectrician.general.CableSectionTable;
import buba.electric.mobileelectrician.general.CountInputFilter;
import buba.electric.mobileelectrician.general.DecimalInputFilter;
import buba.electric.mobileelectrician.general.VoltageDropCalc;

/**
 * Implements TextWatcher so the activity itself watches seditl, sloss and seditonp; the other four
 * fields get anonymous watchers with the same empty-or-dot check.
 */
public class CalcPyeSection extends BaseActivity implements TextWatcher {
	
	private TextView				tvres_sec, tvres_lossv;
	TextView							tv_temp;
	private Button				button_back, button_clear, button_more;
	private SharedPreferences		prefs;
	private SharedPreferences.Editor prefsEditor;
	private SharedPreferences		def;
	/**
	 * Folder MobileElectrician under the external storage root; checkStorage requires it to be a
	 * directory holding at least one entry.
	 */
	private File					update_dir;
	
	private VoltageDropCalc			vdc						= new VoltageDropCalc();
	private CableSectionTable		cst						= new CableSectionTable();
	
	/**
	 * Reassigned for each spinner in onCreate, so it ends up holding s_who's adapter; the material
	 * listener reaches that adapter through s_who.getAdapter instead.
	 */
	private ArrayAdapter			NSAdapter				= null;
	MyElSpinner						s_who					= null,
									sm, st, si;
	/**
	 * Mutable copy of arr_wire_who that backs s_who, so entry 1 can be removed and put back when
	 * the material changes.
	 */
	private ArrayList				listWho					= null;
	private String[]				arWho					= null;
	MyTextEdit						sediti					= null, sedit_p = null, seditcosF = null,
									seditl = null, seditu = null, sloss = null, seditonp = null;
	
	/**
	 * rbi chooses the driving input in Recalculate: true parses current from sediti and derives
	 * power, false parses power from sedit_p and derives current.
	 */
	boolean							rbi						= true, rbp = false;
	
	String							tempzn					= "";
	/**
	 * Starting values only; onStart replaces them from cable_r_preference, twire_preference,
	 * breaker_stocked_preference and listr_preference.
	 */
	double							r0						= 0.08;
	double							gf						= 65;
	double							ip						= 1.2;
	double							p0						= 95;
	private boolean					br_works				= false;
	/**
	 * Stays false until onStart has restored the fields, so callbacks fired while onCreate fills
	 * fields and spinners return from Recalculate at once.
	 */
	private boolean					created					= false;
	private boolean					para					= false;
	
	/**
	 * Last array from calc_restrictions: 13 values on success, or a single -1 or -2.
	 */
	double[]						res_sec					= null;
	RadioButton						srbi, srbp;
	
	/**
	 * Returns 1 unless kz is 1 or 3 and the section is above 16 for mat 0 or above 25 for mat 1.
	 * Otherwise it looks up an index for s_new in tempS with cst.a, raises 0 to 1 so the second
	 * lookup never gets -1, and divides s_new by what cst.a returns for br_s - 1; a zero there
	 * yields 1. Example: mat 0, s_new 10, kz 1 gives 1; any s_new with kz 0 gives 1.
	 */
	private double correction_factor(int mat, int kz, double s_new, double[] tempS) {
		
		double res;
		
		int br_s;
		
		switch (kz) {
			case 1 :
			case 3 :
				if ((mat == 0 && s_new <= 16)
						|| (mat == 1 && s_new <= 25)) {
					res = 1;
				} else {
					br_s = cst.a(tempS, s_new);
					
					if (br_s == 0) {
						br_s = 1;
					}
					
					double ds = cst.a(tempS, br_s - 1);
					if (ds != 0) {
						
						res = s_new / ds;
					} else {
						res = 1;
					}
				}
				break;
			default :
				res = 1;
				break;
		}
		
		return res;
		
	}
	
	/**
	 * Reads current, voltage and cos from their fields rather than from s. Returns 0 when any of
	 * them fails to parse or current or voltage is not positive, and also when cos is 0, which
	 * shows the generic error. Positions 0 and 1 of si use vdc.c, the rest vdc.a, both with 1 as
	 * third argument.
	 */
	private double calcp(String s) {
		
		double res = 0;
		double i, u, cos;
		
		try {
			i = Double.parseDouble(sediti.getText().toString());
			u = Double.parseDouble(seditu.getText().toString());
			cos = Double.parseDouble(seditcosF.getText().toString());
		} catch (Exception e) {
			return res;
		}
		
		if (i <= 0 || u <= 0) {
			res = 0.0;
			
		} else {
			if (cos == 0.0) {
				showError(0);
				res = 0.0;
			} else {
				switch (si.getSelectedItemPosition()) {
					case 0 :
					case 1 :
						res = vdc.c(i, cos, 1, u);
						break;
					default :
						res = vdc.a(i, cos, 1, u);
						break;
				}
			}
		}
		
		return res;
		
	}
	
	/**
	 * Code 0 shows the generic error, 1 shows pye_error, and any other value br_error. The voltage
	 * line is blanked and button_more stays disabled until Recalculate next succeeds.
	 */
	private void showError(int n) {
		
		if (n == 0) {
			tvres_sec.setText(getResources().getString(R.string.error));
		} else if (n == 1) {
			tvres_sec.setText(getResources().getString(R.string.pye_error));
		} else {
			tvres_sec.setText(getResources().getString(R.string.br_error));
		}
		
		tvres_lossv.setText("");
		button_more.setEnabled(false);
		
	}
	
	/**
	 * Uses indices 0, 1 and 3 only. Example: {35, 2, x, 225.4} shows "2 x 35.00 mm²" and "225.40
	 * V"; with index 1 equal to 1 the multiplier is dropped and it shows "35.00 mm²".
	 */
	private void showResult(double[] result) {
		
		double res_s = result[0];
		double res_np = result[1];
		double res_lossv = result[3];

		if (res_np > 1) {
			tvres_sec.setText(String.format("%.0f x %.2f mm\u00b2", res_np, res_s));
		} else {
			tvres_sec.setText(String.format("%.2f mm\u00b2", res_s));
		}
		tvres_lossv.setText(String.format("%.2f %s", res_lossv, "V"));
		
	}
	
	/**
	 * Returns {-1} when cst.a throws or reports tempS[0] of 0, {-2} when the breaker lookup gives
	 * 0, and otherwise the 13-value array. Each rejected candidate increments id, and the last
	 * argument i_cal + id grows by 1 on every pass; the loop ends only through one of these
	 * returns.
	 */
	private double[] calc_restrictions(double i_cal, int mat, int kz, double u,
			int tn,
			int who_sel, double l, double u_loss, double cosfi, double gf,
			double r0,
			double k_n, boolean para, double ip, boolean br) {
		
		double i_or = 0, i_r = 0;
		double[] tempS = { -1 };
		double[] tempIdop = null;
		
		double f4 = cst.a(who_sel, tn);
		
		double r = vdc.a(gf, mat);
		
		double[] arsi = cst.b(who_sel, mat);
		
		tempIdop = cst.c(who_sel, mat);
		
		// Equals u except for kz 1 or 3, where it is divided by 1.73: 400 becomes about 231.2. It
		// is used only in the i_r lookup.
		double d_uph = u;
		
		switch (kz) {
		
			case 1 :
			case 3 :
				d_uph = u / 1.73;
				break;
			default :
				break;
		}
		
		// Расчет сечения жилы
		
		int id = 0;
		
		while (true) {
			
			try {
				
				tempS = cst.a(arsi, tempIdop, i_cal
						, f4 * k_n, para, i_cal + id);
				
			} catch (Exception e) {
				
				return new double[] { -1 };
				
			}
			
			if (tempS[0] == 0) {
				// Большего сечения не существует!
				
				return new double[] { -1 };
				
			}
			
			double preU_loss;
			double ib_p;
			// kz 0 and 1 use vdc.b, vdc.e and later vdc.c; every other position uses vdc.a, vdc.f
			// and vdc.d. The three branches must stay aligned. The section argument is tempS[0]
			// times tempS[1], the multiplier that showResult prints.
			if (kz == 0 || kz == 1) {
				
				preU_loss = vdc.b(i_cal, l, r, u,
						tempS[0] * tempS[1], cosfi, r0);
				ib_p = vdc.e(l, u_loss, r, u,
						tempS[0] * tempS[1], cosfi, r0);
				
			} else {
				
				preU_loss = vdc.a(i_cal, l, r, u,
						tempS[0] * tempS[1], cosfi, r0);
				ib_p = vdc.f(l, u_loss, r, u,
						tempS[0] * tempS[1], cosfi, r0);
			}
			
			// A candidate goes on only when its drop does not exceed the allowed u_loss; otherwise
			// control falls through to id++ and a larger request.
			if (preU_loss <= u_loss) {
				
				// Percent by which ib_p exceeds i_cal: with i_cal 20 and ib_p 25, 25 / 0.2 - 100 =
				// 25.
				double ib_reserve = ib_p / (i_cal / 100) - 100;
				
				// ib_p is capped at tempS[3], and in that case the reserve is taken from tempS[2]
				// instead of the formula above.
				if (ib_p >= tempS[3]) {
					ib_p = tempS[3];
					ib_reserve = tempS[2];
				}
				
				double im_p;
				double p_ib;
				
				if (kz == 0 || kz == 1) {
					
					im_p = vdc.c(i_cal, u_loss, r, u,
							tempS[0] * tempS[1], cosfi, r0);
					p_ib = vdc.c(ib_p, cosfi, 1.0, u);
					
				} else {
					
					im_p = vdc.d(i_cal, u_loss, r, u,
							tempS[0] * tempS[1], cosfi, r0);
					p_ib = vdc.a(ib_p, cosfi, 1.0, u);
				}
				
				boolean s_cond_ok = true;
				
				if (br) {
					
					double u_n_work;
					
					// An ip of 0 is treated as 1 so the multiplied current is not zeroed. Example:
					// i_cal 20 with ip 1.2 looks up cst.a(24).
					if (ip == 0) {
						
						u_n_work = 1;
					} else {
						
						u_n_work = ip;
					}
					
					i_or = cst.a(i_cal * u_n_work);
					
					// Автоматический выключатель не выбран из
					// предопределенного набора
					if (i_or == 0) {
						
						return new double[] { -2 };
						
					} else if (i_or >= i_cal && i_or <= ib_p) {
						
						// ib_p is rescaled from the breaker value, and the reserve, im_p and p_ib
						// are recomputed from it with the same kz split as before.
						ib_p = i_or / u_n_work;
						
						ib_reserve = ib_p / (i_cal / 100) - 100;
						
						if (kz == 0 || kz == 1) {
							
							im_p = vdc.c(ib_p * u_n_work, u_loss, r, u,
									tempS[0] * tempS[1], cosfi, r0);
							p_ib = vdc.c(ib_p, cosfi, 1.0, u);
							
						} else {
							
							im_p = vdc.d(ib_p * u_n_work, u_loss, r, u,
									tempS[0] * tempS[1], cosfi, r0);
							p_ib = vdc.a(ib_p, cosfi, 1.0, u);
						}
						
						// Определить поправочный коэффициент для сечения
						double u_s1 = correction_factor(mat, kz, tempS[0], arsi);
						
						i_r = vdc.a(d_uph, tempS[0], u_s1, mat, l, r0, gf);
						
						// The threshold depends on i_or: i_or 63 needs i_r of at least 88.2 (1.4
						// ×), and i_or 100 needs at least 126 (1.26 ×).
						s_cond_ok = i_r >= (i_or >= 100 ? 1.26 * i_or : 1.4 * i_or);
						
					} else {
						
						s_cond_ok = false;
					}
				}
				
				if (s_cond_ok) {
					
					// Table value for the chosen section, times the multiplier, k_n and f4; u_s is
					// derived from it with the same kz split calcp uses.
					double i_temp = cst.a(arsi, tempIdop, tempS[0]) * tempS[1]
							* k_n * f4;
					
					double u_s;
					
					if (kz == 0 || kz == 1) {
						
						u_s = vdc.c(i_temp, cosfi, 1, u);
						
					} else {
						
						u_s = vdc.a(i_temp, cosfi, 1, u);
					}
					
					// Layout: 0 section, 1 multiplier, 2 preU_loss, 3 u minus preU_loss percent of
					// u (230 with 2 gives 225.4), 4 ib_reserve, 5 im_p as percent over l (im_p 60,
					// l 50 gives 20), 6 im_p, 7 ib_p, 8 p_ib, 9 i_or, 10 i_r, 11 i_temp, 12 u_s.
					// i_or and i_r stay 0 when br is false.
					double[] kabel_d3 = new double[13];
					
					kabel_d3[0] = tempS[0];
					kabel_d3[1] = tempS[1];
					kabel_d3[2] = preU_loss;
					kabel_d3[3] = u - preU_loss / 100 * u;
					
					kabel_d3[4] = ib_reserve;
					
					kabel_d3[5] = im_p / (l / 100) - 100;
					
					kabel_d3[6] = im_p;
					
					kabel_d3[7] = ib_p;
					
					kabel_d3[8] = p_ib;
					
					kabel_d3[9] = i_or;
					
					kabel_d3[10] = i_r;
					
					kabel_d3[11] = i_temp;
					
					kabel_d3[12] = u_s;
					
					return kabel_d3;
				}
			}
			
			id++;
		}
	}
	
	/**
	 * Counterpart of calcp for power mode: it parses the given text rather than a field and uses
	 * vdc.g or vdc.e. Recalculate uses its result as the current.
	 */
	final double fuse_p(String iStr) {
		
		double res = 0;
		double i, u, cos;
		
		try {
			i = Double.parseDouble(iStr);
			u = Double.parseDouble(seditu.getText().toString());
			cos = Double.parseDouble(seditcosF.getText().toString());
		} catch (Exception e) {
			return res;
		}
		
		if (i <= 0 || u <= 0) {
			res = 0.0;
			
		} else {
			if (cos == 0.0) {
				showError(0);
				res = 0.0;
			} else {
				switch (si.getSelectedItemPosition()) {
					case 0 :
					case 1 :
						
						res = vdc.g(i, cos, 1, u);
						break;
					default :
						
						res = vdc.e(i, cos, 1, u);
						break;
				}
			}
		}
		
		return res;
	}
	
	final void Recalculate() {
		
		if (!created) {
			return;
		}
		
		// Если все рассчетные числа найдены, начинаем вычисления
		
		res_sec = new double[] {};
		
		double i, p, u, cos, vl, uLoss, kabN;
		
		// The active field must parse and the other value is derived from it. An empty one ends
		// in the generic error.
		try {
			
			if (rbi) {
				i = Double.parseDouble(sediti.getText().toString());
				p = calcp(sediti.getText().toString());
			} else {
				p = Double.parseDouble(sedit_p.getText().toString());
				i = fuse_p(sedit_p.getText().toString());
			}
			
			u = Double.parseDouble(seditu.getText().toString());
			
			cos = Double.parseDouble(seditcosF.getText().toString());
			
			vl = Double.parseDouble(seditl.getText().toString());
			
			uLoss = Double.parseDouble(sloss.getText().toString());
			
			// The count field is read only while enabled, otherwise 3 is used; a zero or negative
			// count ends in the generic error below.
			kabN = (seditonp.isEnabled()) ? Double.parseDouble(seditonp
					.getText().toString())
					: 3;
			
			if (cos == 0.0) {
				showError(0);
				return;
			}
			
			// A zero length becomes 1, which keeps l / 100 in kabel_d3[5] from being zero.
			if (vl == 0.0) {
				vl = 1.0;
			}
			
		} catch (Exception e) {
			showError(0);
			return;
		}
		
		// p can be non-positive here with sedit_p disabled only when calcp derived it. So in
		// current mode a zero current shows pye_error, because this test runs before the generic
		// one.
		if ((p <= 0 && !sedit_p.isEnabled())) {
			showError(1);
			
			return;
		}
		
		if (i <= 0 || u <= 0 || p <= 0 || kabN <= 0) {
			showError(0);
			
			return;
			
		} else {
			
			int mat = sm.getSelectedItemPosition();
			int kz = si.getSelectedItemPosition();
			int tempNr = st.getSelectedItemPosition();
			int who_nr = s_who.getSelectedItemPosition();
			
			double k_n = 1.0;
			
			// Расчет кабеля методом последовательного приближения:
			// - по допустимой потере напряжения - перебираем сечения
			// - по допустимому току в проводнике при нагревании
			// - подобрать автоматический выключатель * коэф.
			
			if (kabN > 4 && kabN < 7) {
				k_n = 0.68;
			} else if (kabN > 6 && kabN < 10) {
				k_n = 0.63;
			} else if (kabN > 9) {
				k_n = 0.6;
			}
			
			try {
				
				res_sec = calc_restrictions(i, mat, kz, u, tempNr, who_nr,
						vl,
						uLoss, cos, gf, r0, k_n, para, ip, br_works);
				
			} catch (Exception e) {
				
				res_sec[0] = -1;
				
				showError(0);
				
				return;
				
			}
			
			// Sentinels map to messages: -1 to pye_error, -2 to br_error. Only a real result
			// enables button_more.
			if (res_sec[0] == -1) {
				showError(1);
				
				return;
			} else if (res_sec[0] == -2) {
				
				showError(2);
				
				return;
			} else {
				showResult(res_sec);
				button_more.setEnabled(true);
				return;
			}
		}
		
	}
	
	/**
	 * True only when external storage is mounted and update_dir is a non-empty directory.
	 * Otherwise it toasts res_sd_error when storage is unmounted and no_write in the other cases.
	 */
	private boolean checkStorage() {
		
		boolean res = false;
		
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.res_sd_error), Toast.LENGTH_LONG)
					.show();
			
		} else if (update_dir.isDirectory()) {
			
			if (update_dir.list().length == 0) {
				
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.no_write), Toast.LENGTH_LONG)
						.show();
				
			} else {
				
				res = true;
			}
			
		} else {
			
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.no_write), Toast.LENGTH_LONG)
					.show();
			
		}
		return res;
		
	}
	
	/**
	 * Only onTextChanged, at the end of the class, does work for the shared watcher.
	 */
	public void afterTextChanged(Editable s) {
		
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentLayout = R.layout.calc_pye_section;
		setContentView(R.layout.my_key);
		setTitle(getResources().getString(R.string.calcsection_name));
		
		// def holds app-wide settings; prefs is this activity's own file, used only for saved
		// field values.
		def = PreferenceManager.getDefaultSharedPreferences(this);
		prefs = getPreferences(MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		// Медиа папка приложения
		update_dir = Environment.getExternalStorageDirectory();
		update_dir = new File(update_dir.getAbsolutePath() + "/"
				+ "MobileElectrician");
		
		button_back = (Button) findViewById(R.id.button_back);
		// Opens the MobileElectrician activity and finishes this one, so it does not stay on the
		// back stack.
		button_back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(CalcPyeSection.this, MobileElectrician.class);
				startActivity(intent);
				CalcPyeSection.this.finish();
				
			}
		});
		button_clear = (Button) findViewById(R.id.button_clear);
		
		// Re-enables and clears only the active one of current and power, then empties the rest,
		// including the count, and resets the spinners to 0. Each setText fires a watcher, which
		// shows the generic error for the empty text.
		button_clear.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				if (rbi) {
					sediti.setFocusable(true);
					sediti.setEnabled(true);
					sediti.setFocusableInTouchMode(true);
					sediti.setText("");
				} else {
					sedit_p.setFocusable(true);
					sedit_p.setEnabled(true);
					sedit_p.setFocusableInTouchMode(true);
					sedit_p.setText("");
				}
				seditcosF.setText("");
				seditl.setText("");
				seditu.setText("");
				sloss.setText("");
				seditonp.setText("");
				s_who.setSelection(0);
				sm.setSelection(0);
				si.setSelection(0);
				st.setSelection(0);
				
			}
		});
		button_more = (Button) findViewById(R.id.button_more);
		// Stays disabled until a successful Recalculate.
		button_more.setEnabled(false);
		button_more.setOnClickListener(new PyeSectionMoreListener(this));
		tvres_sec = (TextView) findViewById(R.id.tvres_sec);
		tvres_lossv = (TextView) findViewById(R.id.tvres_lossv);
		
		tv_temp = (TextView) findViewById(R.id.tv_temp_pye);
		
		seditcosF = (MyTextEdit) findViewById(R.id.seditcosF);
		seditl = (MyTextEdit) findViewById(R.id.seditl);
		sediti = (MyTextEdit) findViewById(R.id.sediti);
		sedit_p = (MyTextEdit) findViewById(R.id.seditp);
		seditu = (MyTextEdit) findViewById(R.id.seditu);
		sloss = (MyTextEdit) findViewById(R.id.seditloss);
		seditonp = (MyTextEdit) findViewById(R.id.seditonp);
		
		// TYPE_NULL keeps the standard soft keyboard off these fields. The same setup repeats for
		// each field, except that seditonp takes CountInputFilter instead of DecimalInputFilter.
		seditcosF.setInputType(InputType.TYPE_NULL);
		seditcosF.setOnTouchListener(editTouchListener);
		seditcosF.setOnFocusChangeListener(editFocusListener);
		seditcosF.setFilters(new InputFilter[] { new DecimalInputFilter() });
		
		seditl.setInputType(InputType.TYPE_NULL);
		seditl.setOnTouchListener(editTouchListener);
		seditl.setOnFocusChangeListener(editFocusListener);
		seditl.addTextChangedListener(this);
		seditl.setFilters(new InputFilter[] { new DecimalInputFilter() });
		
		sediti.setInputType(InputType.TYPE_NULL);
		sediti.setOnTouchListener(editTouchListener);
		sediti.setOnFocusChangeListener(editFocusListener);
		sediti.setFilters(new InputFilter[] { new DecimalInputFilter() });
		
		sedit_p.setInputType(InputType.TYPE_NULL);
		sedit_p.setOnTouchListener(editTouchListener);
		sedit_p.setOnFocusChangeListener(editFocusListener);
		sedit_p.setFilters(new InputFilter[] { new DecimalInputFilter() });
		
		seditu.setInputType(InputType.TYPE_NULL);
		seditu.setOnTouchListener(editTouchListener);
		seditu.setOnFocusChangeListener(editFocusListener);
		seditu.setFilters(new InputFilter[] { new DecimalInputFilter() });
		
		sloss.setInputType(InputType.TYPE_NULL);
		sloss.setOnTouchListener(editTouchListener);
		sloss.setOnFocusChangeListener(editFocusListener);
		sloss.addTextChangedListener(this);
		sloss.setFilters(new InputFilter[] { new DecimalInputFilter() });
		
		seditonp.setInputType(InputType.TYPE_NULL);
		seditonp.setOnTouchListener(editTouchListener);
		seditonp.setOnFocusChangeListener(editFocusListener);
		seditonp.addTextChangedListener(this);
		seditonp.setFilters(new InputFilter[] { new CountInputFilter() });
		
		srbi = (RadioButton) findViewById(R.id.srbi);
		srbp = (RadioButton) findViewById(R.id.srbp);
		
		// Copied into a list so entries can be removed later without touching the resource array.
		listWho = new ArrayList();
		arWho = getResources().getStringArray(R.array.arr_wire_who);
		for (int i = 0; i < arWho.length; i++) {
			listWho.add(arWho[i]);
		}
		
		sm = (MyElSpinner) findViewById(R.id.spinnerMat);
		NSAdapter = new SpinnerArrayAdapter(this, getResources()
				.getStringArray(R.array.pye_select_mat));
		NSAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sm.setAdapter(NSAdapter);
		sm.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> arg0, View v, int index,
					long id) {
				
				int tn = 0;
				
				// For row id 0, tn = |position - 1| moves si between its first two entries (0→1,
				// 1→0, 2→1, 3→2). Entry 1 goes back into listWho at index 1 only if it is absent,
				// so it never appears twice.
				if (id == 0) {
					
					tn = Math.abs(si.getSelectedItemPosition() - 1);
					
					if (!listWho.contains(arWho[1])) {
						listWho.add(1, arWho[1]);
					}
					
				} else {
					
					// Other materials keep si's position and drop entry 1 from s_who. A selection
					// of 1 moves to 0 because position 1 now holds a different entry.
					tn = si.getSelectedItemPosition();
					
					listWho.remove(arWho[1]);
					if (s_who.getSelectedItemPosition() == 1) {
						s_who.setSelection(0);
					}
					
				}
				
				((SpinnerArrayAdapter) s_who.getAdapter())
						.notifyDataSetChanged();
				si.setSelection(tn);
				Recalculate();
				
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		si = (MyElSpinner) findViewById(R.id.spinnersort_of_current);
		NSAdapter = new SpinnerArrayAdapter(this, getResources()
				.getStringArray(R.array.section_sort_of_current));
		NSAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		si.setAdapter(NSAdapter);
		si.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> arg0, View v, int index,
					long id) {
				
				Recalculate();
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		st = (MyElSpinner) findViewById(R.id.spinnertemperature);
		NSAdapter = new SpinnerArrayAdapter(this, getResources()
				.getStringArray(R.array.section_temperature));
		NSAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		st.setAdapter(NSAdapter);
		st.setSelection(0);
		st.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> arg0, View v, int index,
					long id) {
				
				Recalculate();
				
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		s_who = (MyElSpinner) findViewById(R.id.spinnerWho);
		
		NSAdapter = new SpinnerArrayAdapter(this, listWho);
		NSAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s_who.setAdapter(NSAdapter);
		s_who.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> arg0, View v, int index,
					long id) {
				
				Recalculate();
				
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		// Makes current the driving input: the power field is disabled and emptied, then
		// Recalculate runs. The power button below does the reverse but leaves the current text in
		// place.
		srbi.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				sediti.setFocusable(true);
				sediti.setEnabled(true);
				sediti.setFocusableInTouchMode(true);
				
				sedit_p.setFocusable(false);
				sedit_p.setEnabled(false);
				sedit_p.setFocusableInTouchMode(false);
				sedit_p.setText("");
				rbi = true;
				rbp = false;
				Recalculate();
				
			}
		});
		
		srbp.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				sediti.setFocusable(false);
				sediti.setEnabled(false);
				sediti.setFocusableInTouchMode(false);
				
				sedit_p.setFocusable(true);
				sedit_p.setEnabled(true);
				sedit_p.setFocusableInTouchMode(true);
				rbi = false;
				rbp = true;
				Recalculate();
				
			}
		});
		
		seditcosF.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// "" and "." are the partial entries that cannot parse. They show the generic
				// error without calling Recalculate; the other watchers use the same test.
				if (!"".equals(s.toString()) && !".".equals(s.toString())) {
					Recalculate();
				} else {
					showError(0);
				}
				
			}
		});
		
		sedit_p.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// расчет
				
				if (!"".equals(s.toString()) && !".".equals(s.toString())) {
					Recalculate();
					
				} else {
					showError(0);
				}
				
			}
			
		});
		
		seditu.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// расчет
				if (!"".equals(s.toString()) && !".".equals(s.toString())) {
					Recalculate();
					
				} else {
					showError(0);
				}
				
			}
			
		});
		
		sediti.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// расчет
				if (!"".equals(s.toString()) && !".".equals(s.toString())) {
					Recalculate();
					
				} else {
					showError(0);
				}
				
			}
			
		});
		
		// With saving off, every creation resets the form and puts 3 into the count. created is
		// still false, so only the empty-text errors appear and nothing is computed.
		if (!(def.getBoolean("checkbox_vsd_preference", false))) {
			
			rbi = true;
			rbp = false;
			
			sediti.setFocusable(true);
			sediti.setEnabled(true);
			sediti.setFocusableInTouchMode(true);
			sediti.setText("");
			srbi.setChecked(true);
			
			sedit_p.setFocusable(false);
			sedit_p.setEnabled(false);
			sedit_p.setFocusableInTouchMode(false);
			sedit_p.setText("");
			srbp.setChecked(false);
			
			seditonp.setText("3");
			seditcosF.setText("");
			seditl.setText("");
			seditu.setText("");
			sloss.setText("");
			s_who.setSelection(0);
			sm.setSelection(0);
			si.setSelection(0);
			st.setSelection(0);
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Returning true lets the inflated menu be shown.
		inflater.inflate(R.menu.s_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
			case R.id.helpmi :
				Intent i = new Intent();
				i.setClass(CalcPyeSection.this, HelpMi.class);
				// HelpMi receives 17 under the "Number" extra.
				i.putExtra("Number", 17);
				startActivity(i);
				break;
			
			case R.id.write :
				// ResultLoad opens only when checkStorage passes; otherwise checkStorage has
				// already shown a toast.
				if (checkStorage()) {
					i = new Intent();
					i.setClass(CalcPyeSection.this, ResultLoad.class);
					startActivity(i);
				}
				break;
			
			case R.id.ref :
				i = new Intent();
				i.setClass(CalcPyeSection.this, ElPreferences.class);
				startActivity(i);
				break;
			
			default :
				res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}
	
	protected void onPause() {
		
		super.onPause();
		// Saves only when saving is on, under the same keys onStart reads back. commit writes
		// synchronously before the pause completes.
		if (def.getBoolean("checkbox_vsd_preference", false)) {
			// Save user preferences. We need an Editor object to
			// make changes.
			prefsEditor.putBoolean("rbi", srbi.isChecked());
			prefsEditor.putBoolean("rbp", srbp.isChecked());
			prefsEditor.putInt("mat", sm.getSelectedItemPosition());
			prefsEditor.putInt("sort", si.getSelectedItemPosition());
			prefsEditor.putInt("temp", st.getSelectedItemPosition());
			prefsEditor.putInt("who", s_who.getSelectedItemPosition());
			prefsEditor.putString("i", sediti.getText().toString());
			prefsEditor.putString("p", sedit_p.getText().toString());
			prefsEditor.putString("u", seditu.getText().toString());
			prefsEditor.putString("cos", seditcosF.getText().toString());
			prefsEditor.putString("len", seditl.getText().toString());
			prefsEditor.putString("loss", sloss.getText().toString());
			prefsEditor.putString("onp", seditonp.getText().toString());
			prefsEditor.putString("tv_temp", tv_temp.getText().toString());
			// Commit the edits!
			prefsEditor.commit();
		}
		
	}
	
	protected void onStart() {
		super.onStart();
		
		try {
			// A parse failure falls back to values that differ from the defaults: r0 0.0 instead
			// of 0.08, ip 1 instead of 1.2, gf 20 instead of 65.
			r0 = Double.parseDouble(def.getString("cable_r_preference",
					"0.08"));
		} catch (Exception e) {
			r0 = 0.0;
		}
		
		try {
			ip = Double.parseDouble(def.getString("breaker_stocked_preference",
					"1.2"));
		} catch (Exception e) {
			ip = 1;
		}
		
		try {
			gf = Double.parseDouble(def.getString("twire_preference", "65"));
		} catch (Exception e) {
			gf = 20.0;
		}
		
		try {
			
			para = def.getBoolean("checkbox_parallel_preference", false);
			
		} catch (Exception e) {
			para = false;
		}
		
		try {
			
			br_works = def.getBoolean("checkbox_br_preference", false);
			
		} catch (Exception e) {
			br_works = false;
		}
		
		try {
			
			p0 = Double.parseDouble(def.getString("listr_preference", "95"));
			
		} catch (Exception e) {
			p0 = 95;
		}
		
		if (def.getBoolean("checkbox_vsd_preference", false)) {
			
			// Enabled and focus states of both input fields follow the saved rbi and rbp flags, so
			// the active field matches the restored radio button.
			rbi = prefs.getBoolean("rbi", true);
			rbp = prefs.getBoolean("rbp", false);
			s_who.setSelection(prefs.getInt("who", 0));
			sm.setSelection(prefs.getInt("mat", 0));
			si.setSelection(prefs.getInt("sort", 0));
			st.setSelection(prefs.getInt("temp", 0));
			tv_temp.setText(prefs.getString("tv_temp", getResources().getString(R.string.ta_label)));
			srbp.setChecked(prefs.getBoolean("rbp", false));
			sedit_p.setEnabled(prefs.getBoolean("rbp", false));
			sedit_p.setFocusable(prefs.getBoolean("rbp", false));
			sedit_p.setFocusableInTouchMode(prefs.getBoolean("rbp", false));
			srbi.setChecked(prefs.getBoolean("rbi", true));
			sediti.setEnabled(prefs.getBoolean("rbi", true));
			sediti.setFocusable(prefs.getBoolean("rbi", true));
			sediti.setFocusableInTouchMode(prefs.getBoolean("rbi", true));
			seditcosF.setText(prefs.getString("cos", ""));
			seditl.setText(prefs.getString("len", ""));
			sediti.setText(prefs.getString("i", ""));
			sedit_p.setText(prefs.getString("p", ""));
			sloss.setText(prefs.getString("loss", ""));
			seditu.setText(prefs.getString("u", ""));
			seditonp.setText(prefs.getString("onp", "3"));
		}
		
		// Set after the restore, so on the first start the restoring setText calls do not each
		// compute and this single call covers them. On later starts created is already true, and
		// each restored field triggers Recalculate.
		created = true;
		Recalculate();
		
	}
	
	/**
	 * Shared watcher for length, loss and cable count. Empty or "." text shows the generic error;
	 * anything else recalculates.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		if (!"".equals(s.toString()) && !".".equals(s.toString())) {
			Recalculate();
		} else {
			showError(0);
		}
		
	}
	
}
