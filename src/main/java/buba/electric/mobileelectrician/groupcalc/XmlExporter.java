/*
 * Writes every stored group and object row to an XML file under the app data folder, one element
 * per row. export builds the folder and file path, asks through a dialog before replacing an
 * existing file, and then calls writeXml, which reads the rows from GroupsDb, closes the database
 * and serializes them. Outcomes are reported with centered toasts, and the saved flag records
 * whether the last write finished. When the dialog is shown, export returns before anything is
 * written, so isSaved reads false until the user confirms and the write succeeds.
 */
package buba.electric.mobileelectrician.groupcalc;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Xml;
import android.view.Gravity;
import android.widget.Toast;

import buba.electric.mobileelectrician.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;
import buba.electric.mobileelectrician.general.MyApplication;

class XmlExporter {
    /**
     * Used to open the database, load string resources, show toasts and build the confirmation
     * dialog.
     */
    private Context context;
    /**
     * Created lazily in writeXml and closed after each read, so a later export opens a fresh
     * instance.
     */
    private GroupsDb groupsDb = null;
    /**
     * Reset at the start of each export and set true only at the end of a successful writeXml.
     */
    private boolean saved = false;

    XmlExporter(Context current) {
        context = current;
    }

    private void writeXml(File file, int checkKo, String valKo) throws IOException {
        // GroupsDb.close leaves the old instance unusable, hence the isOpen check before reuse.
        if (groupsDb == null || !groupsDb.isOpen()) {
            groupsDb = new GroupsDb(context);
        }
        ArrayList<GroupItem> items = groupsDb.getAllItems();
        // The rows are already copied into the list, so the database is closed before any file
        // work.
        groupsDb.close();
        if (!file.exists()) {
            try {
                // A false result from createNewFile only shows a message and writing goes on; an
                // IOException stops the write.
                if (!file.createNewFile())
                    showToast(context.getResources().getString(R.string.res_write_error));
            } catch (IOException e) {
                showToast(context.getResources().getString(R.string.res_write_error));
                return;
            }
        }
        // Opening the stream truncates an existing file, which is how a confirmed overwrite
        // replaces the old content.
        FileOutputStream outputStream = new FileOutputStream(file);
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(outputStream, "UTF-8");
            serializer.startDocument(null, true);
            // Turns on indented output so each element goes on its own line.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // The layout is a root electro element with one electro_file element per row, its
            // attributes named after the GroupItem fields, with Ks written as factor.
            serializer.startTag(null, "electro");
            for (int i = 0; i < items.size(); i++) {
                serializer.startTag(null, "electro_file");
                serializer.attribute(null, "id",        String.valueOf(items.get(i).getId()));
                serializer.attribute(null, "obj_name",  items.get(i).getObjectName());
                serializer.attribute(null, "group_name",items.get(i).getGroupName());
                serializer.attribute(null, "power",     String.valueOf(items.get(i).getPower()));
                serializer.attribute(null, "factor",    String.valueOf(items.get(i).getKs()));
                serializer.attribute(null, "cos",       String.valueOf(items.get(i).getCos()));
                serializer.attribute(null, "tg",        String.valueOf(items.get(i).getTg()));
                serializer.attribute(null, "active_power", String.valueOf(items.get(i).getActivePower()));
                serializer.attribute(null, "reactive_power", String.valueOf(items.get(i).getReactivePower()));
                serializer.attribute(null, "apparent_power", String.valueOf(items.get(i).getApparentPower()));
                serializer.attribute(null, "is_object", String.valueOf(items.get(i).getIsObject()));
                serializer.attribute(null, "obj_id", String.valueOf(items.get(i).getObjectId()));
                serializer.attribute(null, "ed_factor", String.valueOf(items.get(i).getEdFactor()));
                serializer.attribute(null, "is_error", String.valueOf(items.get(i).getIsError()));
                serializer.attribute(null, "ko", String.valueOf(items.get(i).getKo()));
                serializer.attribute(null, "is_ko", String.valueOf(items.get(i).getIsKo()));
                //add ko-factor activated field
                serializer.attribute(null, "checkKO", String.valueOf(checkKo));
                //add ko-factor result field
                serializer.attribute(null, "valKO", valKo);
                serializer.endTag(null, "electro_file");
            }
            serializer.endTag(null, "electro");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
            // On any serializer error the stream is closed and the partial file deleted, so no
            // half-written XML remains and saved stays false.
            e.printStackTrace();
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            showToast(context.getResources().getString(R.string.res_write_error));
            return;
        }
        // Reached only after the whole document was serialized; the success toast and the saved
        // flag come after the stream is closed.
        outputStream.flush();
        outputStream.close();
        showToast(context.getResources().getString(R.string.hand_save_ok));
        saved = true;
    }

    private void showToast(String message) {
        // Shows a short toast through the application context, placed at the screen center.
        Toast msg = Toast.makeText(context.getApplicationContext(),
                message, Toast.LENGTH_SHORT);
        msg.setGravity(Gravity.CENTER, 0, 0);
        msg.show();
    }

    void export(String fileName, final int checkKo, final String valKo) {
        // Cleared first so a pending or failed export never reports the result of an earlier one.
        saved = false;
        File sdFile = MyApplication.getDataRoot();
        // The file ends up at <data folder>/MobileElectrician/GroupsLoad/<fileName>.xml.
        final File sd = new File(sdFile.getAbsolutePath() + "/MobileElectrician/GroupsLoad");
        if (!sd.exists()) {
            // mkdirs creates the whole folder path; if it fails the export stops with an error
            // message.
            if (!sd.mkdirs()) {
                showToast(context.getResources().getString(R.string.res_write_error));
                return;
            }
        }
        // The .xml extension is appended here, so callers pass the name without it.
        final File xmlFile = new File(sd, fileName + ".xml");
        if (xmlFile.exists()) {
            // ask before overwriting an existing file
            android.support.v7.app.AlertDialog.Builder confirmDialog = new android.support.v7.app.AlertDialog.Builder(context);
            android.support.v7.app.AlertDialog dialog = confirmDialog.setTitle(context.getResources().getString(R.string.dlg_file_exists))
                    .setMessage(context.getResources().getString(R.string.dlg_file_replace))
                    .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only after the user confirms; an IOException from opening the
                            // stream is reported with the same error toast.
                            try {
                                writeXml(xmlFile, checkKo, valKo);
                            } catch (IOException e) {
                                showToast(context.getResources().getString(R.string.res_write_error));
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling leaves the existing file untouched and saved false.
                            dialog.cancel();
                        }
                    }).create();
            dialog.show();
        } else {
            try {
                // No file exists yet, so the write starts at once without asking.
                writeXml(xmlFile, checkKo, valKo);
            } catch (IOException e) {
                showToast(context.getResources().getString(R.string.res_write_error));
                e.printStackTrace();
            }
        }
    }

    boolean isSaved() {
        // True only if the most recent export finished writing its file.
        return saved;
    }
}
