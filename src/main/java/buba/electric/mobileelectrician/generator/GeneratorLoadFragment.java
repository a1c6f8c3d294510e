/*
 * Lists the saved generator-load XML files from the MobileElectrician/Generator folder under the
 * app data root and lets the user open or delete one. A tap parses the chosen file into
 * GeneratorEntry rows and may ask before overwriting. It then clears GeneratorDatabase, inserts
 * the rows and records the title, generator cos and reserve in the gen_save_name preferences. A
 * long tap confirms and deletes the file. After a load, a three-pane layout shows a new
 * GeneratorFragment in place, and a single-pane layout finishes the activity. onCreate must run
 * first, since it sets the preferences and the rewrite flag.
 */
package buba.electric.mobileelectrician.generator;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import buba.electric.mobileelectrician.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import buba.electric.mobileelectrician.general.MyApplication;

/**
 * Окно загрузки сохраненных расчетов для модуля генератора
 */
public class GeneratorLoadFragment extends Fragment {
    private ArrayAdapter<String> adapter = null;
    /**
     * Names shown in the list, without extension; the adapter holds this same list, so removing a
     * name and calling notifyDataSetChanged updates the rows.
     */
    private ArrayList<String> fileNames;
    /**
     * Position of the row last long-tapped, kept in a field because the delete dialog's Yes
     * handler reads it later to remove the matching name.
     */
    private int selectedPosition;
    TextView emptyText;
    private File generatorDir;
    private Dialog deleteDialog = null;
    /**
     * Set from the has_three_panes resource; decides whether closing goes back or finishes the
     * activity and whether a load shows the calculation in place.
     */
    boolean threePanes = false;
    private SharedPreferences preferences;
    private Dialog rewriteDialog = null;
    private GeneratorDatabase store = null;
    /**
     * Generator cos and reserve percent written to preferences on load; the defaults 0.8 and 20
     * hold only until a parsed file overwrites them.
     */
    private String genCos = "0.8", genReserve = "20";
    /**
     * When true a load asks before replacing the current table; the "rewrite" argument can turn
     * this off, and a Bundle without that key yields false.
     */
    private boolean rewrite = true;

    // класс для формирования строк таблицы
    private class FileListAdapter extends ArrayAdapter<String> {
        private Context context;
        private List<String> items;
        int layoutId;
        int textViewId;
        SharedPreferences prefs;

        FileListAdapter(Context context, int layoutId,
                        int textViewId, List<String> items) {
            super(context, layoutId, textViewId,items);
            this.context = context;
            this.items = items;
            this.layoutId = layoutId;
            this.textViewId = textViewId;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Only a freshly inflated row gets a RowHolder; recycled views reuse the tagged
            // holder, so findViewById runs once per row view.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.resload_row, parent, false);

                RowHolder holder = new RowHolder();
                holder.title = (TextView) v.findViewById(textViewId);
                holder.icon = (ImageView) v.findViewById(R.id.resload_img);
                v.setTag(holder);
            }
            RowHolder holder = (RowHolder) v.getTag();
            holder.title.setText( items.get(position));
            holder.icon.setImageResource(R.drawable.ic_description);
            return v;
        }
    }

    /**
     * Caches a row's title and icon views so getView skips lookups on recycled views.
     */
    private static class RowHolder {
        TextView title;
        ImageView icon;
    }

    // получение списка файлов
    private ArrayList<String> listGeneratorFiles(File dir) {
        ArrayList<String> list = new ArrayList<>();
        // With storage not mounted the method shows a toast and returns null; a missing folder, or
        // one with no visible regular files, gives an empty list and shows the empty text.
        if (!Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            showToast(getResources().getString(R.string.res_sd_error));
            list = null;
        } else if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile() && !file.isHidden()) {
                    list.add(file.getName());
                }
            }
            if (list.isEmpty()) {
                setEmptyVisible(true);
            } else {
                // Cuts each name at its last dot, so "house.xml" becomes "house" and "a.b.xml"
                // becomes "a.b"; names without a dot stay unchanged.
                int idx;
                for (int j = 0; j < list.size(); j++) {
                    idx = list.get(j).lastIndexOf(".");
                    if (idx >= 0) {
                        list.set(j, list.get(j).substring(0, idx));
                    }
                }
                setEmptyVisible(false);
            }
        } else setEmptyVisible(true);
        return list;
    }

    // создание экрана
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.resload_list, container, false);
        if (getResources().getBoolean(R.bool.has_three_panes)){
            threePanes = true;
        }
        emptyText = (TextView)v.findViewById(R.id.reports_none);
        generatorDir = MyApplication.getDataRoot();
        // Files live in MobileElectrician/Generator under the data root, the same folder
        // GeneratorWriter.save writes to.
        generatorDir = new File(generatorDir.getAbsolutePath()
                + "/MobileElectrician/Generator");
        // Without write permission or mounted storage the fragment returns no view, so no list or
        // listeners are set up.
        if (!hasStorageAccess()) {
            v = null;
        }else {
            fileNames = listGeneratorFiles(generatorDir);
            adapter = new FileListAdapter(getActivity(),
                    R.layout.resload_row, R.id.resload, fileNames);
            ListView list = (ListView) v.findViewById(R.id.loadlist);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String name = fileNames.get(position);
                    // Exceptions from loading are swallowed here; parse failures already come back
                    // as null and end in a toast inside loadGenerator.
                    try {
                        loadGenerator(name);
                    } catch (Exception ignore) {
                    }
                }
            });

            list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> arg0, View v, final int position, long id) {
                    final String fileName = fileNames.get(position);
                    selectedPosition = position;
                    deleteDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.del_name))
                            .setMessage(getResources().getString(R.string.del_yes) + fileName)
                            .setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The list name has no extension, so ".xml" is added back to
                                    // form the path; the name leaves the list only when deletion
                                    // succeeded, and the empty text appears once the last one is
                                    // gone.
                                    if (deleteFile(String.valueOf(generatorDir) + "/" + fileName + ".xml")) {
                                        fileNames.remove(selectedPosition);
                                        if (fileNames.isEmpty()) {
                                            setEmptyVisible(true);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    deleteDialog.show();
                    return true;
                }
            });

            LinearLayout linlayout = (LinearLayout) v.findViewById(R.id.help_bback);
            // The back bar holding the close button is hidden outside the three-pane layout.
            if(!threePanes){
                linlayout.setVisibility(View.GONE);
            }
            ImageButton clButton = (ImageButton) v.findViewById(R.id.button_close);
            clButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In three panes, back returns from this pane; otherwise the whole activity is
                    // closed.
                    if (threePanes) {
                        getActivity().onBackPressed();
                    }else{
                        getActivity().finish();
                    }
                }
            });
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same preferences file that saveGenerator writes the loaded title, cos and reserve into.
        preferences = getActivity().getSharedPreferences(getString(R.string.gen_save_name), Context.MODE_PRIVATE);
        Bundle args = getArguments();
        if(args != null){
            rewrite = args.getBoolean("rewrite");
        }
    }

    // показать или скрыть надпись об отсутствии файлов
    private void setEmptyVisible(boolean isVisible) {
        if(isVisible){
            emptyText.setVisibility(View.VISIBLE);
        }else{
            emptyText.setVisibility(View.GONE);
        }
    }

    // открытие и очистка БД
    private void ensureStore() {
        // Reopens the database if it was never opened or has been closed, then deletes every row
        // so a load replaces the table instead of adding to it.
        if (store == null || !store.isOpen()) {
            store = new GeneratorDatabase(getActivity());
        }
        store.deleteAll();
    }

    // завершение работы в зависимости от количества панелей
    private void closeOrReturn() {
        if (threePanes) {
            showCalculation();
        } else {
            getActivity().finish();
        }
    }

    // подтверждение перезаписи базы
    public void confirmOverwrite(final ArrayList<GeneratorEntry> list, final String fileName) {
        // Yes stores the list under fileName through saveGenerator; No only dismisses, leaving the
        // database as it was.
        rewriteDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.cost_rewrite_title))
                .setMessage(getActivity().getResources().getString(R.string.cost_continue))
                .setPositiveButton(getActivity().getResources().getString(R.string.yes_ap), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveGenerator(list, fileName);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.no_ap), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
        rewriteDialog.show();
    }

    // сохранение загруженного файла в БД
    private void saveGenerator(ArrayList<GeneratorEntry> list, String fileName){
        // The order matters: ensureStore empties the table first, then insertAll adds the loaded
        // rows; swapped, the new rows would be erased.
        ensureStore();
        insertAll(list);
        SharedPreferences.Editor editor = preferences.edit();
        // gen_save marks that a loaded table exists; genCos and genReserve were set while parsing,
        // from the file's last electro_file element.
        editor.putBoolean("gen_save", true);
        editor.putString("gen_title", fileName);
        editor.putString("gen_cos", genCos);
        editor.putString("gen_reserve", genReserve);
        editor.apply();
        closeOrReturn();
    }

    // сохранение списка в БД
    private void insertAll(ArrayList<GeneratorEntry> list){
        if (store == null || !store.isOpen()) {
            store = new GeneratorDatabase(getActivity());
        }
        // Rows are inserted one by one in file order.
        for(int i=0; i<list.size(); i++){
            store.insert(list.get(i));
        }
    }

    // закрытие окна и показ расчета загруженных нагрузок
    public void showCalculation(){
        GeneratorFragment calcFragment = new GeneratorFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Replaces whatever occupies calculation_fragment with a new GeneratorFragment.
        ft.replace(R.id.calculation_fragment, calcFragment);
        ft.commit();
    }

    // загрузка файла
    public void loadGenerator(String name){
        if (!Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            showToast(getResources().getString(R.string.res_sd_error));
        } else {
            // The path is rebuilt from the data root with ".xml" appended, matching the folder
            // listed in onCreateView.
            ArrayList<GeneratorEntry> list = parseGeneratorFile(MyApplication.getDataRoot()
                    .getAbsolutePath() +"/MobileElectrician/Generator/"+ name + ".xml");
            // Both a parse failure (null) and a file without electro_file elements end in the
            // load-error toast.
            if (list != null && !list.isEmpty()) {
                // True routes through the confirmation dialog; false writes to the database
                // immediately.
                if (rewrite) {
                    confirmOverwrite(list, name);
                }else{
                    saveGenerator(list, name);
                }
            }else{
                showToast(getResources().getString(R.string.cost_load_err));
            }
        }
    }

    private boolean hasStorageAccess() {
        // Access needs both the write permission and mounted external storage.
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                android.os.Environment.getExternalStorageState().equals(
                        android.os.Environment.MEDIA_MOUNTED);
    }

    // удаление файла
    private boolean deleteFile(String fileName){
        // Returns false when storage is unmounted, the file does not exist or File.delete fails,
        // so the caller leaves the list unchanged.
        boolean deleted = false;
        if (!Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            showToast(getResources().getString(R.string.res_sd_error));
        }else{
            File file = new File(fileName);
            if(file.exists()){
                deleted = file.delete();
            }
        }
        return deleted;
    }

    // разбор файла; если файла нет или при ошибке возвращается null
    private ArrayList<GeneratorEntry> parseGeneratorFile(String fileName){
        XmlPullParserFactory factory;
        ArrayList<GeneratorEntry> list = null;
        // Entries collect here and are handed to list only after the whole document parses, so a
        // failure midway returns null rather than a partial list.
        ArrayList<GeneratorEntry> entries = new ArrayList<>();
        GeneratorEntry item;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            File file = new File(fileName);

            if(file.exists()){
                FileInputStream fis = new FileInputStream(file);
                try {
                xpp.setInput(new InputStreamReader(fis ));
                // Walks every parser event; only electro_file start tags create entries, so the
                // electro root and any other tags are skipped.
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if(xpp.getEventType() == XmlPullParser.START_TAG)
                    {
                        if(xpp.getName().equals("electro_file"))
                        {
                            item = new GeneratorEntry();
                            try {
                                // Attributes are read by position in the order GeneratorWriter
                                // writes them: id, name, load, start, yes, count, cos, pos_load,
                                // gen_cos, reserve; reordering them in the file breaks loading.
                                item.setRowId(Long.parseLong(xpp.getAttributeValue(0)));
                            }catch (NumberFormatException n){
                                // Unparsable numbers fall back: id to 1, yes to 0, count to 1,
                                // pos_load to 0; for example count="x" loads as 1.
                                item.setRowId(1L);
                            }
                            item.setTitle(xpp.getAttributeValue(1));
                            item.setPower(xpp.getAttributeValue(2));
                            item.setStart(xpp.getAttributeValue(3));
                            try {
                                item.setYes(Integer.parseInt(xpp.getAttributeValue(4)));
                            }catch (NumberFormatException n){
                                item.setYes(0);
                            }
                            try {
                                item.setCount(Integer.parseInt(xpp.getAttributeValue(5)));
                            }catch (NumberFormatException n){
                                item.setCount(1);
                            }
                            item.setCos(xpp.getAttributeValue(6));
                            try {
                                item.setEdLoad(Integer.parseInt(xpp.getAttributeValue(7)));
                            }catch (NumberFormatException n){
                                item.setEdLoad(0);
                            }
                            // Every element carries gen_cos and reserve and each overwrites the
                            // fields, so the last element's values are the ones saved.
                            genCos = xpp.getAttributeValue(8);
                            genReserve = xpp.getAttributeValue(9);
                            entries.add(item);
                        }
                    }
                    xpp.next();
                }
                list = entries;
                } finally {
                    // The stream is closed whether parsing finishes or throws; the outer catch
                    // then turns any exception into a null result.
                    fis.close();
                }
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    private void showToast(String message){
        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onDestroy() {
        // Closes the database this fragment opened, then cancels any dialog still referenced so
        // none outlives the fragment.
        if(store != null){
            store.close();
        }
        super.onDestroy();
        if(deleteDialog != null){
            deleteDialog.cancel();
            deleteDialog.dismiss();
        }
        if(rewriteDialog != null){
            rewriteDialog.cancel();
            rewriteDialog.dismiss();
        }
    }
}
