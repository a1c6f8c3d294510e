/*
 * Writes the current generator-load table from GeneratorDatabase to an XML file in the
 * MobileElectrician/Generator folder under the data root, the folder GeneratorLoadFragment lists.
 * save creates the folder when needed and asks before replacing an existing file; writeXml then
 * reads all rows, closes the database and serializes one electro_file element per row under an
 * electro root. The saved flag reports whether the latest save call completed a write.
 */
package buba.electric.mobileelectrician.generator;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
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

/**
 * Класс записи заполненной таблицы в xml-файл
 */
class GeneratorWriter {
    private Context context;
    private GeneratorDatabase store = null;
    /**
     * Reset at the start of every save and set only after a successful write; while the replace
     * dialog is open it stays false, so isSaved right after save returns false until the user
     * confirms.
     */
    private boolean saved = false;

    GeneratorWriter(Context context){
        this.context = context;
    }

    // запись таблицы из БД в xml-файл
    private void writeXml(File file, String genCos, String reserve) throws IOException {
        // Copies all rows and closes the database before any file work, so the file is written
        // from the items snapshot.
        if (store == null || !store.isOpen()) {
            store = new GeneratorDatabase(context);
        }
        ArrayList<GeneratorEntry> items = store.getAll();
        store.close();
        // If creating the file fails or throws, the method only shows an error toast and returns
        // with saved still false.
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    showToast(context.getResources().getString(R.string.res_write_error));
                    return;
                }
            } catch (IOException e) {
                showToast(context.getResources().getString(R.string.res_write_error));
                return;
            }
        }
        FileOutputStream fos = new FileOutputStream(file);
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(fos, "UTF-8");
            serializer.startDocument(null, true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "electro");
            // Each row becomes one electro_file element whose ten attributes keep a fixed order,
            // matching the positional reads in GeneratorLoadFragment.parseGeneratorFile; an empty
            // table gives an empty electro root, which the loader rejects as a load error.
            for (int i = 0; i < items.size(); i++) {
                serializer.startTag(null, "electro_file");
                serializer.attribute(null, "id", String.valueOf(items.get(i).getRowId()));
                serializer.attribute(null, "name", items.get(i).getTitle());
                serializer.attribute(null, "load", items.get(i).getPower());
                serializer.attribute(null, "start", items.get(i).getStart());
                serializer.attribute(null, "yes", String.valueOf(items.get(i).getYes()));
                serializer.attribute(null, "count", String.valueOf(items.get(i).getCount()));
                serializer.attribute(null, "cos", items.get(i).getCos());
                serializer.attribute(null, "pos_load", String.valueOf(items.get(i).getEdLoad()));
                // Generator cos and reserve are repeated on every row; the loader keeps those of
                // the last row.
                serializer.attribute(null, "gen_cos", genCos);
                serializer.attribute(null, "reserve", reserve);
                serializer.endTag(null, "electro_file");
            }
            serializer.endTag(null, "electro");
            serializer.endDocument();
            serializer.flush();
        }catch(Exception e){
            // On any serialization error the stream is closed and the partial file deleted, so no
            // half-written file remains in the list.
            try {
                fos.close();
            } catch (IOException ignored) {
            }
            file.delete();
            showToast(context.getResources().getString(R.string.res_write_error));
            return;
        }
        // Reached only after the whole document was serialized; only here does saved become true.
        fos.flush();
        fos.close();
        showToast(context.getResources().getString(R.string.hand_save_ok));
        saved = true;
    }

    boolean isSaved(){
        return saved;
    }

    private void showToast(String message){
        Toast toast = Toast.makeText(context.getApplicationContext(),
                message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * fileName is given without extension; ".xml" is appended to build the target file.
     */
    void save(String fileName, final String genCos, final String reserve){
        saved = false;
       File folder = MyApplication.getDataRoot();
        File dir = new File(folder.getAbsolutePath() + "/MobileElectrician/Generator");
        if(!dir.exists()) {
            // If the folder cannot be created, save stops with an error toast and saved stays
            // false.
            if (!dir.mkdirs()) {
                showToast(context.getResources().getString(R.string.res_write_error));
                return;
            }
        }
        final File file = new File(dir, fileName + ".xml");
        // An existing file is overwritten only after Yes; No cancels the dialog and leaves both
        // the file and saved untouched.
        if(file.exists()) {
            AlertDialog alert = new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.dlg_file_exists))
                    .setMessage(context.getResources().getString(R.string.dlg_file_replace))
                    .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                writeXml(file, genCos, reserve);
                            } catch (IOException e) {
                                showToast(context.getResources().getString(R.string.res_write_error));
                            }
                        }
                    })
                    .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create();
            alert.show();
        }else {
            try {
                writeXml(file, genCos, reserve);
            } catch (IOException e) {
                showToast(context.getResources().getString(R.string.res_write_error));
            }
        }
    }
}
