/*
 * Shows the stored puzzle records. It opens the preferences file named puzzle.Game15, which is the
 * file Game15's own comment gives for its getPreferences call. For each of the five slots with a
 * nonzero time, it fills and reveals a text view with the date, steps and time string. The OK
 * button closes the screen.
 */
package buba.electric.mobileelectrician.puzzle;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;

public class RecordsGame extends MainBaseClass {

    private TextView textrec1, textrec2, textrec3, textrec4, textrec5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.puzzle_record);

        textrec1 = (TextView) findViewById(R.id.textrec1);
        textrec2 = (TextView) findViewById(R.id.textrec2);
        textrec3 = (TextView) findViewById(R.id.textrec3);
        textrec4 = (TextView) findViewById(R.id.textrec4);
        textrec5 = (TextView) findViewById(R.id.textrec5);

        SharedPreferences recd = getSharedPreferences("puzzle.Game15", MODE_PRIVATE);
        // set records texts
        if ((recd.getLong("time1", 0)) != 0) {
            textrec1.setText(recd.getString("date1", "") + "\n" + "Steps: " + recd.getInt("move1", 0)
                    + " Time: " + recd.getString("stm1", ""));
            textrec1.setVisibility(View.VISIBLE);
        }

        if ((recd.getLong("time2", 0)) != 0) {
            textrec2.setText(recd.getString("date2", "") + "\n" + "Steps: " + recd.getInt("move2", 0)
                    + " Time: " + recd.getString("stm2", ""));
            textrec2.setVisibility(View.VISIBLE);
        }

        if ((recd.getLong("time3", 0)) != 0) {
            textrec3.setText(recd.getString("date3", "") + "\n" + "Steps: " + recd.getInt("move3", 0)
                    + " Time: " + recd.getString("stm3", ""));
            textrec3.setVisibility(View.VISIBLE);
        }

        if ((recd.getLong("time4", 0)) != 0) {
            textrec4.setText(recd.getString("date4", "") + "\n" + "Steps: " + recd.getInt("move4", 0)
                    + " Time: " + recd.getString("stm4", ""));
            textrec4.setVisibility(View.VISIBLE);
        }

        if ((recd.getLong("time5", 0)) != 0) {
            textrec5.setText(recd.getString("date5", "") + "\n" + "Steps: " + recd.getInt("move5", 0)
                    + " Time: " + recd.getString("stm5", ""));
            textrec5.setVisibility(View.VISIBLE);
        }

        // add OK! button listener
        Button ok_rec = (Button) findViewById(R.id.button_back);
        // Closes the records screen and returns to the previous screen.
        ok_rec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
