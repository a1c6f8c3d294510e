/*
 * Saves a report's HTML as a file named "<name>.html" in the MobileElectrician/Report folder under
 * the app's data root. saveReport creates the folder if it is missing; if the file already exists,
 * it asks before replacing it, otherwise it writes at once. writeFile writes the text and shows a
 * success or error toast from the context given to the constructor.
 */
package buba.electric.mobileelectrician.general;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.Toast;

import buba.electric.mobileelectrician.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

class ReportWriter {
    Context context;

    ReportWriter(Context context) { this.context = context; }

    /**
     * Overwrites the file with data; the writer is closed both in the try block and again in
     * finally, and closing it a second time has no effect.
     */
    private void writeFile(File file, String data){
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(data);
            bw.close();
            showToast(context.getResources().getString(R.string.res_write_ok) + " " + context.getResources().getString(R.string.yes_write));
        }
        catch(Exception e){ showToast(context.getResources().getString(R.string.res_write_error)); }
        finally { if (bw != null) try { bw.close(); } catch (Exception ignored) { } }
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    void saveReport(String name, final String html){

        File file = new File(MyApplication.getDataRoot().getAbsolutePath(), "/MobileElectrician/Report");
        boolean exist = file.exists();
        // If the folder cannot be created only a toast is shown and the method carries on;
        // writeFile will then fail and show its own error toast.
        if (!exist) { if (!file.mkdirs()) showToast(context.getResources().getString(R.string.res_write_error));}

        final File resFile = new File(file, name + ".html");
        exist = resFile.exists();
        // An existing file is replaced only when the user says yes; no leaves it untouched and
        // writes nothing.
        if (exist) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.dlg_file_exists))
                    .setMessage(context.getResources().getString(R.string.dlg_file_replace))
                    .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            writeFile(resFile, html);}})
                    .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }});
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();}
        else writeFile(resFile, html);}
}
