/*
 * Shows the contents of one saved result file, line by line, in a LogTextBox. The caller gives the
 * name without its extension in the "path" extra; onCreate uses that name as the title and reads
 * "<path>.txt" from the MobileElectrician folder on external storage. The close button and key
 * code 4 both clear the box and finish the activity.
 */
package buba.electric.mobileelectrician;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ResultView extends Activity {
	LogTextBox logBox;
    private Button closeButton;
    String path;
    
	/**
	 * readLine strips line endings, so each line is appended with "\n" restored. A missing or
	 * unreadable file leaves the box empty or partly filled, and the reader is closed in finally
	 * either way.
	 */
	private void loadResultFile(String fileName){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//check SD card
          File root = Environment.getExternalStorageDirectory();
          File folder = new File(root.getAbsolutePath() + "/" + "MobileElectrician");
          File logFile = new File(folder, fileName);
          
          BufferedReader buffer = null;
		try {
			buffer = new BufferedReader(new FileReader(logFile));
		    
		    String str;
		    while ((str = buffer.readLine()) != null) {
		    	logBox.append(str.toString() + "\n"); 
		    }
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (buffer != null) {
				try {
					buffer.close();
				} catch (IOException e) {
				}
			}
		}
        } else {
          Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.res_sd_error),
        		  Toast.LENGTH_LONG).show();
        }
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_view);
        // logBox must be set before loadResultFile runs, because every line that is read is
        // appended to it.
        logBox = (LogTextBox) findViewById(R.id.results);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A "path" extra is required; if the activity starts with no extras, extras is null here.
        path = extras.getString("path");
        
        setTitle(path);
        closeButton = (Button) findViewById(R.id.button_close);
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
            	logBox.setText("");
            	finish();
            }
          });
        loadResultFile(path + ".txt");
	}
	
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
      // Key code 4 clears the box, finishes the activity and consumes the event; every other key
      // goes to the default handling.
      if (keyCode == 4) {
    	logBox.setText("");
        finish();
        return true;
      }
      return super.onKeyDown(keyCode, event);
    }
}
