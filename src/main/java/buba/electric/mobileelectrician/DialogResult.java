/*
 * Displays a finished cable calculation and can save it as a text report. onCreate reads the
 * double array "data" and the string list "select" from the launching intent. It formats the
 * numbers with units into the result views, copies the labels into the input views and uses label
 * entry 14 for the title. The save button opens a dialog around a single inflated file-name view.
 * saveToStorage builds the target file under MobileElectrician on external storage and asks before
 * replacing an existing file. writeReport writes the names and values lists as aligned lines
 * followed by a timestamp.
 */
package buba.electric.mobileelectrician;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class DialogResult  extends Activity  {
	private Button  closeButton; 
	Button  saveButton; 
	InputMethodManager inputManager;
	double[] results;
	ArrayList labels;
	TextView sectionView;
	TextView lossView;
    TextView lossVoltageView;
    TextView stokSView;
    TextView stokIView;
    TextView maxLengthView;
	TextView maxCurrentView;
	TextView maxPowerView;
	TextView brView;
	TextView minKzView;
	TextView materialView;
	TextView sortView;
	TextView whereView;
	TextView onpView;
	TextView tView;
	TextView cosView;
	TextView lengthView;
	TextView voltageView;
	TextView deltaView;
	TextView currentView;
	TextView powerView;
	TextView titleView;
	TextView stokbrIView;
	TextView maxCableCurrentView; 
    TextView maxCablePowerView; 
    TextView tempCurrentView; 
    TextView cableResistanceView; 
    
 	EditText fileNameEdit;
	boolean firstRun=true;
	/**
	 * writeReport reads values and names as parallel lists: entry i of each forms one report line,
	 * so values must hold at least as many strings as names.
	 */
	ArrayList values=new ArrayList(); //values
	ArrayList names=new ArrayList(); //labels
	/**
	 * Returns the length of the longest string, never less than 1; an empty list gives 1, and
	 * {"Loss", "Section"} gives 7. Each element is cast to String.
	 */
	private int maxLength(ArrayList v) {
		int max=1;
		for (int i=0; i<v.size(); i++)
			if ( ((String)v.get(i)).length()>max)
				max=(int)((String)v.get(i)).length();
		return max;
	}
	Dialog dialog=null;
	final void saveToStorage() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageWriteable;
		// Writing is attempted only when the storage state is exactly MEDIA_MOUNTED; any other
		// state, read-only included, ends in the error toast.
		if (Environment.MEDIA_MOUNTED.equals(state)) {   
		    mExternalStorageWriteable = true;
		} 
		else {
		    mExternalStorageWriteable = false;
		}
		if (mExternalStorageWriteable) {
			File path = Environment.getExternalStorageDirectory();		
			File dir = new File(path.getAbsolutePath() + "/" + "MobileElectrician");
			// mkdirs creates the folder and any missing parents when absent; if the folder still
			// cannot be written, writeReport reports it through its IOException toast.
			dir.mkdirs();
			// The typed name gets ".txt" appended; an existing file is replaced only after the Yes
			// button, which receives the file, and otherwise writeReport runs at once.
			File file = new File(dir, fileNameEdit.getText().toString()  +".txt");

			if (file.exists() ) 
				new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.dlg_file_exists))
				.setMessage(getResources().getString(R.string.dlg_file_replace))
				.setPositiveButton(R.string.yes_ap, new DialogOverwriteYes(this, file))
				.setNegativeButton(R.string.no_ap,  new OverwriteNoListener(this))
				.create()						
				.show();
			else
				writeReport (file);
		}
		else
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.res_sd_error),
					Toast.LENGTH_LONG).show();
		
		
		return;
	}
	
	
	private void writeReport(File file) {
		Time time=new Time(Time.getCurrentTimezone());
		time.setToNow();
		 
		int width; // ширина поля значения в строке отчёта
		int max=maxLength(names);
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(file));
		
			// width = max - name length + value length, with max = longest name + 2, so each value
			// starts at column max + 1. With "Section" and "Loss", max is 9; "Loss" gets 5 padding
			// spaces and "Section" 2, so both values begin at the same column. width is at least
			// 2, so the format never gets a zero width.
			max+=2;
			for (int i=0; i<names.size(); i++) {
				width=max-((String)names.get(i)).length()+((String)values.get(i)).length();
				String report=String.format("%s %"+ width + "s"  , names.get(i), values.get(i));
				bw.write(report + "\n" );			
			}
			// The Time pattern gives day/month/year and a space-padded 24-hour clock, preceded by
			// a blank line.
			String timeString=time.format("\nDate of creation:  %d/%m/%Y\nTime:  %k:%M");
			bw.write(timeString);
		 
			// Closing here flushes the buffer before the success toast; the finally block closes
			// again after success or failure, where a repeated close has no effect and a close
			// error is ignored.
			bw.close();
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.res_write_ok) + "\t" + file.getAbsolutePath(),
				       Toast.LENGTH_SHORT).show();
		 
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.res_write_error),
				       Toast.LENGTH_LONG).show();
		} finally {
			if (bw != null)
				try { bw.close(); } catch (IOException e) { }
		}
		
	}
	/** Called when the activity is first created. */
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  String unit;
	  inputManager=(InputMethodManager)getApplicationContext().getSystemService(Context.
		        INPUT_METHOD_SERVICE);
	  // requestWindowFeature has to come before setContentView, or the window feature request
	  // fails.
	  requestWindowFeature(Window.FEATURE_LEFT_ICON);

	  this.setContentView(R.layout.resut_pye_section);
	  titleView=(TextView)findViewById(R.id.tv_t);
	  //fileName dialog	    
    	View dlgMsg = LayoutInflater.from(DialogResult.this).inflate(R.layout.filename_save, null);
    	// The file-name view is inflated once and reused by every save dialog, so the typed name
    	// survives between openings.
    	fileNameEdit=(EditText)dlgMsg.findViewById(R.id.dlg_edt_fname);
    	fileNameEdit.addTextChangedListener(new FileNameWatcher(this));
    	
    	this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
   		   android.R.drawable.ic_dialog_info); 
		// Both extras must be present: results needs indices 0 to 12 and labels entries 0 to 14,
		// as the lookups below show.
		results=(double[])this.getIntent().getExtras().getDoubleArray("data");
		labels=(ArrayList)this.getIntent().getExtras().getStringArrayList("select");
		titleView.setText("t\u00B0 " + (String)labels.get(14));
		
		
		closeButton = (Button) findViewById(R.id.button_close);
		closeButton.setOnClickListener( new CloseClickListener (this));
		saveButton = (Button) findViewById(R.id.button_save);
		saveButton.setOnClickListener( v -> {				 
			// Hides the soft keyboard; with no focused view, a null token is passed.
			inputManager.hideSoftInputFromWindow((null==DialogResult.this.getCurrentFocus())?null
			       :DialogResult.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// A view may have only one parent, so the reused view is detached from the previous
			// dialog before being set into the new one.
			if (dlgMsg.getParent() != null)
				((ViewGroup) dlgMsg.getParent()).removeView(dlgMsg);
			AlertDialog dlg=new AlertDialog.Builder(DialogResult.this)
			.setTitle(getResources().getString(R.string.dlg_fname1))
			.setPositiveButton(R.string.ok_ap, new SaveYesListener(this))
			.setNegativeButton(R.string.cancel_ap, new SaveNoListener(this))
			.setView(dlgMsg)
			.create(); 

			dlg.show();
			}		
		); 
		sectionView=(TextView)findViewById(R.id.tlres_sec);
		lossView=(TextView)findViewById(R.id.tlres_loss);
		lossVoltageView=(TextView)findViewById(R.id.tlres_lossv);
		stokSView=(TextView)findViewById(R.id.tlres_stokS);
		stokIView=(TextView)findViewById(R.id.tlres_stokI);
		maxLengthView=(TextView)findViewById(R.id.tlres_maxL);
		maxCurrentView=(TextView)findViewById(R.id.tlres_maxI);
		maxPowerView=(TextView) findViewById(R.id.tlres_maxP);
		brView=(TextView) findViewById(R.id.tlres_br);
		minKzView=(TextView) findViewById(R.id.tlres_minKz);

		materialView=(TextView) findViewById(R.id.tlres_mat);
		sortView=(TextView) findViewById(R.id.tlres_sort);
		whereView=(TextView) findViewById(R.id.tlres_where);
		onpView=(TextView) findViewById(R.id.tlres_onp);
		tView=(TextView) findViewById(R.id.tlres_t);
		cosView=(TextView) findViewById(R.id.tlres_cos);
		lengthView=(TextView) findViewById(R.id.tlres_l);
		voltageView=(TextView) findViewById(R.id.tlres_u);
		deltaView=(TextView) findViewById(R.id.tlres_delta);
		currentView=(TextView) findViewById(R.id.tlres_i);
		powerView=(TextView) findViewById(R.id.tlres_p);
		stokbrIView=(TextView) findViewById(R.id.tlres_stokbrI);
		cableResistanceView=(TextView) findViewById(R.id.tlres_rCable);
		tempCurrentView=(TextView)findViewById(R.id.tlres_tCurr);
		maxCableCurrentView=(TextView)findViewById(R.id.tlres_maxCurrCable);
		maxCablePowerView=(TextView)findViewById(R.id.tlres_maxPCable);
		// results[1] is a count shown before the section when above 1: 2 and 95 give "2 x 95.00
		// mm²"; a count of 1 or less shows the section alone.
		if (results[1]>1)
			sectionView.setText(String.format("%.0f x %.2f mm\u00B2",results[1],results[0]));
		else
			sectionView.setText(String.format("%.2f mm\u00B2",results[0]));	
		lossView.setText(String.format("%.2f %s",results[2], "%"));
		lossVoltageView.setText(String.format("%.1f %s", results[3], "V"));
		stokIView.setText(String.format("%.1f %s", results[4], "%"));
		stokSView.setText(String.format("%.1f %s", results[5], "%"));
		maxLengthView.setText(String.format("%.1f %s",results[6],"m"));
		maxCurrentView.setText(String.format("%.1f %s",results[7],"A"));
		maxPowerView.setText(String.format("%.1f %s",results[8],"kW"));
		maxCableCurrentView.setText(String.format("%.1f %s",results[11],"A"));
		maxCablePowerView.setText(String.format("%.1f %s",results[12],"kW"));
			
		// A zero in results[9] blanks this value and also blanks stokbrIView further down.
		if (results[9]==0) 
			brView.setText("");
		else 
			brView.setText(String.format("%.1f %s", results[9], "A"));

		if (results[10]==0) 
			minKzView.setText("");
		else {
			// Values of 1000 and above switch to kiloamperes by dividing in place, so 2500 shows
			// as "2.5 KA", and the results array keeps the divided value.
			if (results[10]>=1000) {
			   results[10]/=1000;
			   unit="KA";
			} else
				unit="A";
			minKzView.setText(String.format("%.1f %s", results[10], unit));
		}		
		
		materialView.setText((String)labels.get(0));
		sortView.setText((String)labels.get(1));
		whereView.setText((String)labels.get(2));
		onpView.setText((String)labels.get(3));
		tView.setText((String)labels.get(4));
		cosView.setText((String)labels.get(5));
		lengthView.setText((String)labels.get(6)+ " m");
		voltageView.setText((String)labels.get(7)+" V");
		deltaView.setText((String)labels.get(8)+" %");
		currentView.setText((String)labels.get(9)+" A");
		powerView.setText((String)labels.get(10)+" kW");
		if (results[9]==0) 
			stokbrIView.setText("");
		else 
			stokbrIView.setText((String)labels.get(11));
		cableResistanceView.setText((String)labels.get(12));
		tempCurrentView.setText((String)labels.get(13) + " °C");
	}
 }
