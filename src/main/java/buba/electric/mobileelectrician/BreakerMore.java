/*
 * Shows a detail screen for one breaker and cable result, which arrives as a double array in the
 * intent extras. Each array slot goes to its own text view with a unit: currents with two decimals
 * in A, voltage drops in %, and breaker values with one decimal. Only the cable section line and
 * the short-circuit line are derived from the data.
 */
package buba.electric.mobileelectrician;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public class BreakerMore extends Activity {

	private Button backButton;
	//wyniki
	double[] data; //tab wynikow
	//przekroj przewodu
	TextView sectionText;
	//dobrany wylacznik
	TextView brText;
	//nastawa przeciazeniowa
	TextView brTText;
	//nastawa przeciazeniowa czlonu zwarciowego
	TextView brTvText;
	//maksymalny prad zwarcia
	TextView brImaxText;
	//katalogowy prad przewodu
	TextView iCableText;
	//prad obciazenia
	TextView irText;
	//dop wystepujacy spadek napiecia w przewodzie
	TextView deltarText;
	//prad rozruchowy
	TextView ipText;
	//spadek napiecia przy pradzie rozruchowym
	TextView deltapText;

		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.breaker_more);

        Bundle bundle = getIntent().getExtras();
        // The array must be present under the key "data" and hold at least eleven entries, since
        // index 10 is read below.
        data = bundle.getDoubleArray("data");
        irText = (TextView) findViewById(R.id.more_ir);
        irText.setText(String.format("%.2f %s", data[5], "A"));
        deltarText = (TextView) findViewById(R.id.more_deltar);
        deltarText.setText(String.format("%.2f %s", data[8], "%"));
        ipText = (TextView) findViewById(R.id.more_ip);
        ipText.setText(String.format("%.2f %s", data[7], "A"));
        deltapText = (TextView) findViewById(R.id.more_deltap);
        deltapText.setText(String.format("%.2f %s", data[9], "%"));
        iCableText = (TextView) findViewById(R.id.more_i_cable);
        iCableText.setText(String.format("%.2f %s", data[6], "A"));
        sectionText = (TextView) findViewById(R.id.more_section);
        // A count above one means parallel conductors: data[1]=2 and data[0]=95 give "2 x 95.00
        // mm²". Otherwise only the size is shown.
        if (data[1] > 1) {
        	sectionText.setText(String.format("%.0f x %.2f mm\u00B2", data[1], data[0]));
        } else {
           	sectionText.setText(String.format("%.2f mm\u00B2", data[0]));
        }

        brText = (TextView) findViewById(R.id.more_br);
        brText.setText(String.format("%.1f %s", data[10], "A"));
        brTText = (TextView) findViewById(R.id.more_br_t);
        brTText.setText(String.format("%.1f %s", data[2], "A"));
        brTvText = (TextView) findViewById(R.id.more_br_tv);
        brTvText.setText(String.format("%.1f %s", data[3], "A"));
        brImaxText = (TextView) findViewById(R.id.more_br_imax);
        String prefix = "A";
        
    	int brt = (int)Math.round(data[4]);
    	int in = (int)Math.round(data[2]);

    	// Both values are rounded before dividing, and the ratio is rounded up: data[4]=1530 and
    	// data[2]=16 give ceil(95.625)=96.
    	double ratio = Math.ceil((double)brt / (double)in);
        
    	// Scaling comes after the ratio so that the ratio is worked out in amperes; 1530 is shown
    	// as 1.5 KA. The value in the array itself is changed.
    	if (data[4] >= 1000) {
    		data[4] /= 1000;
    		prefix = "KA";
    	}
    	String label = getResources().getString(R.string.breaker_label_tr);
        brImaxText.setText(String.format("%.1f %s \n %.0fIn %s", data[4], prefix, ratio, label));

        //back button
        backButton = (Button)findViewById(R.id.button_back);
        backButton.setOnClickListener(new BreakerBackListener(this));
	}
}
