/*
 * A text label that, when the context-help preference is on, shows a help icon beside its text and
 * opens a help topic on long press. setupHelp runs from every constructor: it saves the starting
 * text color, then wires a touch listener and a long-click listener. The long click tints the text
 * and maps the trimmed label to a topic name through resolveContextName. It then either launches
 * HelpActivity or swaps a HelpFragment into the current activity, chosen by a boolean resource.
 * TouchFeedbackListener puts the saved color back when the touch ends, so the tint only lasts
 * while the finger is down. The preferences and originalTextColor fields are shared by the setup
 * code and both listeners.
 */
package buba.electric.mobileelectrician.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.R;

import java.util.Locale;

public class ElMyTextView extends AppCompatTextView {
	/**
	 * Text color read once in setupHelp, before any tint is applied; TouchFeedbackListener
	 * restores this value, so a color set later by other code is replaced by it at the end of the
	 * next touch.
	 */
	int originalTextColor;
	/**
	 * Default shared preferences, loaded in setupHelp and read again in each long click to pick
	 * the tint for the current theme.
	 */
	SharedPreferences preferences;

	public ElMyTextView(Context context) {
		super(context);
		setupHelp(context);
	}

	public ElMyTextView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setupHelp(context);
	}

	public ElMyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupHelp(context);
	}

	/**
	 * Maps a label text to the name of its context help topic, or null if it has none.
	 */
	private String resolveContextName(String defaultName) {
		// Stays null when no branch matches; the long-click handler then opens no help and only
		// the tint is applied.
		String name = null;
		// Comparisons are exact and case-sensitive against the localized resource strings, and the
		// first matching branch wins, so the order of the branches decides the topic for a label
		// that appears in more than one. defaultName must be non-null because equals is called on
		// it; the caller always passes the trimmed text of the view.
		if (defaultName.equals(getContext().getResources().getString(R.string.voltage_label)) ||
				defaultName.equals(getContext().getResources().getString(R.string.calc_ups_voltage)) ||
				defaultName.equals(getContext().getResources().getString(R.string.vdcap_input_v)) ||
				defaultName.equals(getContext().getResources().getString(R.string.tr_u_label)) ||
				defaultName.equals(getContext().getResources().getString(R.string.vdcap_output_v))) {
			name = "context_voltage";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.current_label))) {
			name = "context_current";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.power_label)) ||
				defaultName.equals(getContext().getResources().getString(R.string.tr_p_label)) ||
				defaultName.equals(getContext().getResources().getString(R.string.group_power))) {
			name = "context_power";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.res_label))) {
			name = "context_resistance";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.cos_label)) ||
				defaultName.equals(getContext().getResources().getString(R.string.pf_label))) {
			name = "context_cos";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.kpd_label)) ||
				defaultName.equals(getContext().getResources().getString(R.string.motor_kpd)) ||
				defaultName.equals(getContext().getResources().getString(R.string.calc_ups_kpd))) {
			name = "context_kpd";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.frequency_label))) {
			name = "context_frequency";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.inductance_label))) {
			name = "context_inductance";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.capacitance_label)) ||
				defaultName.equals(getContext().getResources().getString(R.string.vdcap_c1)) ||
				defaultName.equals(getContext().getResources().getString(R.string.vdcap_c2))) {
			name = "context_capacitance";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.density_jlabel))) {
			name = "context_density";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.section_label)) ||
				defaultName.equals(getContext().getResources().getString(R.string.diametr_label)) ||
				defaultName.equals(getContext().getResources().getString(R.string.drum_cab_dm))) {
			name = "context_section";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_vsort))) {
			name = "context_current_type";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.led_res_r) + " R1")) {
			name = "context_resistance";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.led_res_r) + " R2")) {
			name = "context_resistance";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.led_res_r) + " R3")) {
			name = "context_resistance";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.led_res_r) + " Rx")) {
			name = "context_resistance";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.vd_tor))) {
			name = "context_resistance";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.led_label_standart))) {
			name = "context_standard";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.code_toler_name))) {
			name = "context_standard";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.led_u))) {
			name = "context_led";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.led_i))) {
			name = "context_led";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.code_tks_name))) {
			name = "context_tks";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.material_label))) {
			name = "context_material";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.length_label))) {
			name = "context_lehgth_conductor";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.r_t_name)) ||
				defaultName.equals(getContext().getResources().getString(R.string.heater_t_label))) {
			name = "context_temp_conductor";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.drop_label))) {
			name = "context_drop";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.charge_label))) {
			name = "context_load";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.drop_count_label)) ||
				defaultName.equals(getContext().getResources().getString(R.string.count_type_iec))) {
			name = "context_conductor_count";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.ambient_label)) ||
				defaultName.equals(getContext().getResources().getString(R.string.res_t_gr))) {
			name = "context_ambient";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_pv_label))) {
			name = "context_duty_cycle";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.br_k_start))) {
			name = "context_start_up";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.insul_type))) {
			name = "context_temp_insulation";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.temp_air))) {
			name = "context_ambient";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.temp_ground))) {
			name = "context_ambient";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.iec_therm_labelD))) {
			name = "context_thermal";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.iec_clear_labelD1))) {
			name = "context_clearance";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.iec_clear_labelD2))) {
			name = "context_clearance";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_p_mech))) {
			name = "context_motor_power";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_p_inp))) {
			name = "context_motor_power";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_air_work))) {
			name = "context_flow_compressor";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_work))) {
			name = "context_flow_capacity";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_cool_work))) {
			name = "context_flow_fan";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_pa))) {
			name = "context_pressure_compressor";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motorair_kpd_label))) {
			name = "context_kpd_compressor";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motorsend_kpd_label))) {
			name = "context_kpd_transnission";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motorcool_kpd_label))) {
			name = "context_kpd_fan";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motorpump_kpd_label))) {
			name = "context_kpd_pump";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motorfan_pa))) {
			name = "context_pressure_fan";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_length))) {
			name = "context_head";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_h))) {
			name = "context_density_fluid";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_sleep_synob)) ||
				defaultName.equals(getContext().getResources().getString(R.string.motor_cos_ob))) {
			name = "context_motor_speed";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_rpm))) {
			name = "context_rotor_speed";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_pole))) {
			name = "context_motor_poles";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.new_cos))) {
			name = "context_cos";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_kpd))) {
			name = "context_kpd";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.kz_secf))) {
			name = "context_phase";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.kz_sec0))) {
			name = "context_neutral";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.magnet_force))) {
			name = "context_force";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.magnet_area))) {
			name = "context_area";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.heater_t_label))) {
			name = "context_temperature";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.pow_heat_label))) {
			name = "context_power";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.safety_material_label))) {
			name = "context_material";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.motor_power))) {
			name = "context_motor_power";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.group_demand))) {
			name = "context_demand_factor";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.calc_ups_discharge))) {
			name = "context_discharge";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.calc_ups_time_capacity))) {
			name = "context_battery_capacity";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.insulation_earth))) {
			name = "context_insulation";
		} else if (defaultName.equals(getContext().getResources().getString(R.string.fault_earth))) {
			name = "context_fault";
		}

		// The returned name is used as the "name" value given to HelpActivity or HelpFragment.
		return name;
	}

	private void showHelpFragment(Context context, String contextQuery) {
		// The context must be an AppCompatActivity; any other context makes this cast throw
		// ClassCastException.
		android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) context;

		// the help pane is only replaced when it does not already show one of these fragments
		Fragment someFragment = activity.getSupportFragmentManager().findFragmentById(R.id.calculation_fragment);
		// If the container already holds a HelpFragment, nothing happens, so a second long press
		// does not switch the topic shown.
		if (someFragment == null || !(someFragment instanceof HelpFragment)) {
			HelpFragment helpFragment = new HelpFragment();
			Bundle bundle = new Bundle();
			// The topic is passed under the same "name" key that the single-pane path puts into
			// the HelpActivity intent.
			bundle.putString("name", contextQuery);
			helpFragment.setArguments(bundle);

			android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			// The replaced fragment is the one in the calculation_fragment container, so the
			// activity's layout must contain that id.
			transaction.replace(R.id.calculation_fragment, helpFragment);
			// Putting the replace on the back stack lets the Back button bring the previous
			// fragment back into the container.
			transaction.addToBackStack((String) null);
			transaction.commit();
		}
	}

	void setupHelp(Context context){
		// Kept as a final local so the anonymous long-click listener can use the constructor's
		// context.
		final Context finalContext = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Vertical centering is applied whether or not help is enabled.
		setGravity(Gravity.CENTER_VERTICAL);
		originalTextColor = getCurrentTextColor();
		// Help is on by default: the listeners and icon are added unless the preference has been
		// set to false, and that choice is fixed once the view is built.
		if (preferences.getBoolean("key_help_context_preference", true)) {//if preferences (Show "Context Help") are true

			// getLayoutDirectionFromLocale returns 0 for left-to-right locales, so this is true
			// for those and false for right-to-left ones.
			boolean isLeftToRight = android.support.v4.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 0;
			final Drawable infoDrawable = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_help_label);
			// This boolean resource selects how help opens: true keeps it in the current
			// activity's fragment container, false starts a separate HelpActivity.
			final boolean dualPanes = getResources().getBoolean(R.bool.has_three_panes);

			setOnTouchListener(new TouchFeedbackListener());
			setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int color;
					// Only the value "th_white", which is also the default when the preference is
					// unset, selects the light ripple color; any other theme value selects the
					// dark one.
					if (preferences.getString("themes_preference", "th_white").equals("th_white")) {
						color = getContext().getResources().getColor(R.color.ripple_light);
					} else {
						color = getContext().getResources().getColor(R.color.ripple_dark);
					}

					((TextView) v).setTextColor(color);
					// Trimming means surrounding spaces in the label do not prevent a match.
					String contextQuery = resolveContextName(getText().toString().trim());

					if (contextQuery != null) {
						if (!dualPanes) {
							Intent intent = new Intent(finalContext, HelpActivity.class);
							// Resolves the same trimmed text again, which gives the same name as
							// contextQuery.
							intent.putExtra("name", resolveContextName(getText().toString().trim()));
							finalContext.startActivity(intent);
							((Activity) finalContext).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						} else {
							showHelpFragment(finalContext, contextQuery);
						}
					}

					// Returning false reports the long press as not consumed.
					return false;
				}
			});
			// The icon goes before the text in reading order: left for left-to-right, right
			// otherwise. The WithIntrinsicBounds call sizes it to its natural dimensions.
			if (isLeftToRight) {//help icon on the left for layout direction 0, otherwise on the right
				setCompoundDrawablesWithIntrinsicBounds(infoDrawable, null, null, null);
			} else {
				setCompoundDrawablesWithIntrinsicBounds(null, null, infoDrawable, null);
			}
			// The gap between icon and text is taken from an integer resource and used as pixels.
			setCompoundDrawablePadding(getResources().getInteger(R.integer.info_padding_size));
		}
	}

	/**
	 * Restores the original text color when a touch ends or is cancelled.
	 */
	public class TouchFeedbackListener implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_DOWN does nothing here; the tint is applied only by the long-click handler,
			// and this switch only undoes it.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Restores the color saved in setupHelp once the finger lifts or the gesture
					// is cancelled.
					setTextColor(originalTextColor);
					break;
			}
			// performClick runs for every event this listener receives, not just ACTION_UP.
			performClick();
			// Returning false lets TextView's own touch handling, including long-press detection,
			// still see the event.
			return false;
		}
	}

	/**
	 * Click function
	 *
	 * @return true
	 * */
	@Override
	public boolean performClick() {
		// Calls the super implementation, which generates an AccessibilityEvent
		// and calls the onClick() listener on the view, if any
		super.performClick();
		// Always reports the click as handled, whatever the super call returns.
		return true;
	}
}
