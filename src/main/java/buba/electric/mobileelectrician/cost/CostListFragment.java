/*
 * Lists the saved cost XML files and loads one of them back into the cost database. onCreateView
 * reads the file names in the Cost folder, strips their extensions and shows them. A tap parses
 * the chosen file and, after an optional confirmation, replaces every database row with the parsed
 * items, records the file name in preferences and leaves the screen. A long press asks before
 * deleting the file and dropping it from the list. The rewrite argument decides whether the
 * confirmation appears, and onDestroy releases the database handle and any dialogs opened here.
 */
package buba.electric.mobileelectrician.cost;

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

public class CostListFragment extends Fragment {
	private ArrayAdapter<String> adapter = null;
	private ArrayList<String> savedFiles;
	private Dialog deleteDialog = null;
	private File costDir;
	/**
	 * Position of the long-pressed row, kept so that the confirm handler removes that same entry.
	 */
	private int pendingPosition;
	/**
	 * Set from a resource flag; in the three-pane layout, leaving the screen shows the calculation
	 * fragment instead of finishing the activity.
	 */
	boolean threePanes = false;
	private Dialog rewriteDialog = null;
	private CostDatabase database = null;
	/**
	 * Defaults to true and can be overridden by the fragment arguments in onCreate.
	 */
	private boolean rewrite = true;
	private SharedPreferences preferences;
	TextView emptyView;

	private static class ViewHolder {
		TextView label;
		ImageView icon;
	}

	/**
	 * Shows each file name with a fixed document icon and reuses row views through the ViewHolder
	 * stored in each view's tag.
	 */
	private class CostAdapter extends ArrayAdapter<String> {
		int textViewId;
		int layoutId;
		private List<String> items;
		private Context context;
		SharedPreferences preferences;

		CostAdapter(Context c, int rId, int txtid, List<String> objects) {
			super(c, rId, txtid, objects);
			context = c;
			items = objects;
			textViewId = txtid;
			layoutId = rId;
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// A row is inflated only when no recycled view is passed in; its label and icon
			// lookups are cached in the holder, so recycled rows skip findViewById.
			if (view == null) {
				LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = mInflater.inflate(R.layout.resload_row, parent, false);

				ViewHolder holder = new ViewHolder();
				holder.label = (TextView) view.findViewById(textViewId);
				holder.icon = (ImageView) view.findViewById(R.id.resload_img);
				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.label.setText(items.get(position));
			holder.icon.setImageResource(R.drawable.ic_description);

			return view;
		}
	}

	/**
	 * Returns the file names without extensions, or null when external storage is not mounted, and
	 * switches the empty-state view to match the result.
	 */
	private ArrayList<String> loadFileNames(File saveDir) {
		ArrayList<String> names = new ArrayList<String>();
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			showToast(getResources().getString(R.string.res_sd_error));
			names = null;
		} else if (saveDir.isDirectory()) {
			File[] dirFiles = saveDir.listFiles();
			for (File file : dirFiles) {
				// Only visible regular files are listed; subdirectories and names starting with a
				// dot are skipped.
				if (file.isFile() && !file.isHidden()) {
					names.add(file.getName());
				}
			}
			if (names.isEmpty()) {
				setEmptyViewVisible(true);
			} else {
				for (int i = 0; i < names.size(); i++) {
					// Cuts at the last dot, so report.xml becomes report and a.b.xml becomes a.b;
					// a name without a dot is kept whole.
					int lastPoint = names.get(i).lastIndexOf(".");
					if (lastPoint >= 0) {
						names.set(i, (names.get(i).substring(0, lastPoint)));
					}
				}
				setEmptyViewVisible(false);
			}
		} else {
			setEmptyViewVisible(true);
		}
		return names;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.resload_list, container, false);
		if (getResources().getBoolean(R.bool.has_three_panes)) {
			threePanes = true;
		}
		emptyView = (TextView) rootView.findViewById(R.id.reports_none);
		costDir = MyApplication.getDataRoot();
		costDir = new File(costDir.getAbsolutePath() + "/MobileElectrician/Cost");
		// Without write permission or mounted storage, no view is built and null is returned.
		if (!hasStorageAccess()) {
			return null;
		}
		savedFiles = loadFileNames(costDir);
		adapter = new CostAdapter(getActivity(), R.layout.resload_row, R.id.resload, savedFiles);
		ListView list = (ListView) rootView.findViewById(R.id.loadlist);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The list entry is the name without its extension; loadCost adds the folder and
				// .xml back.
				String fileName = savedFiles.get(position);
				try {
					// Any failure while loading is swallowed here.
					loadCost(fileName);
				} catch (Exception ex) {
				}
			}
		});
		list.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final String fileName = savedFiles.get(position);
				pendingPosition = position;
                deleteDialog = new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString(R.string.del_name))
						.setMessage(getResources().getString(R.string.del_yes) + fileName)
				.setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The path is rebuilt by appending .xml to the stripped name; the list
						// entry is removed only when the file was actually deleted.
						if (deleteFile(costDir + "/" + fileName + ".xml")) {
							savedFiles.remove(pendingPosition);
							if (savedFiles.isEmpty()) {
								setEmptyViewVisible(true);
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
						}).create();
				deleteDialog.show();
				return true;
			}
		});
		LinearLayout bback = (LinearLayout) rootView.findViewById(R.id.help_bback);
		// The back bar is shown only in the three-pane layout.
		if (!threePanes) {
			bback.setVisibility(View.GONE);
		}
		ImageButton ibut = (ImageButton) rootView.findViewById(R.id.button_close);
		ibut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// With three panes, back navigation stays inside the activity; otherwise the
				// activity closes.
				if (threePanes) {
					getActivity().onBackPressed();
				} else {
					getActivity().finish();
				}
			}
		});
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Private preferences file named by a string resource; saveCost writes the cost_save and
        // cost_title keys to it.
        preferences = getActivity().getSharedPreferences(getString(R.string.cost_save_name), Context.MODE_PRIVATE);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			// A bundle without this key yields false, so only a missing bundle keeps the default
			// of true.
			rewrite = bundle.getBoolean("rewrite");
		}
	}

	/**
	 * Adds each item as a new row; insert leaves out the id, so rows get fresh keys rather than
	 * the ids read from the file.
	 */
	private void insertItems(ArrayList<CostItem> items) {
		if (database == null || !database.isOpen())
			database = new CostDatabase(getActivity());
		for (int i = 0; i < items.size(); i++) {
			database.insert(items.get(i));
		}
	}

	private void setEmptyViewVisible(boolean yes) {
		if (yes) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Yes replaces the database contents through saveCost; No only closes the dialog and leaves
	 * the database unchanged.
	 */
	public void showRewriteDialog(final ArrayList<CostItem> items, final String file) {
        rewriteDialog = new AlertDialog.Builder(getActivity()).setTitle(getActivity().getResources().getString(R.string.cost_rewrite_title))
                .setMessage(getActivity().getResources().getString(R.string.cost_continue))
                .setPositiveButton(getActivity().getResources().getString(R.string.yes_ap), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveCost(items, file);
                        dialog.dismiss();
                    }

                }).setNegativeButton(getActivity().getResources().getString(R.string.no_ap), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }).create();
		rewriteDialog.show();
	}

	public void showCalculation() {
		CostFragment newFragment = new CostFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Swaps a new CostFragment into the calculation container.
		transaction.replace(R.id.calculation_fragment, newFragment);
		transaction.commit();
	}

	@Override
	public void onDestroy() {
		// Closes the handle opened by resetDatabase or insertItems, and dismisses the dialogs so
		// none stays attached after the fragment is gone.
		if (database != null) {
			database.close();
		}
		super.onDestroy();
		if (deleteDialog != null) {
			deleteDialog.cancel();
			deleteDialog.dismiss();
		}
		if (rewriteDialog != null) {
			rewriteDialog.cancel();
			rewriteDialog.dismiss();
		}
	}

	private void resetDatabase() {
		if (database == null || !database.isOpen())
			database = new CostDatabase(getActivity());
		// Empties the table before a load, so the file's items replace the current rows instead of
		// adding to them.
		database.deleteAll();
	}

	private void leaveScreen() {
		if (threePanes) {
			showCalculation();
		} else {
			getActivity().finish();
		}
	}

	/**
	 * Order matters: the table is emptied, then filled, then the flag and title are stored, and
	 * only then does the screen close.
	 */
	private void saveCost(ArrayList<CostItem> items, String file) {
		resetDatabase();
		insertItems(items);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean("cost_save", true);
		edit.putString("cost_title", file);
		edit.apply();
		leaveScreen();

	}

	/**
	 * Both conditions must hold: WRITE_EXTERNAL_STORAGE is granted and storage is mounted.
	 */
	private boolean hasStorageAccess() {
		boolean res = true;
		int hasWriteStoragePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
			res = false;
		}
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			res = false;
		}
		return res;
	}

	/**
	 * Returns true only when storage is mounted and the file existed and was deleted.
	 */
	private boolean deleteFile(String fileName) {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			showToast(getResources().getString(R.string.res_sd_error));
		} else {
			File file = new File(fileName);
			if (file.exists()) {
				if (file.delete()) {
					result = true;
				}
			}
		}
		return result;
	}

	public void loadCost(String fileName) {
		ArrayList<CostItem> parsedItems;
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			showToast(getResources().getString(R.string.res_sd_error));
		} else {
			String absFileName = MyApplication.getDataRoot().getAbsolutePath() + "/MobileElectrician/Cost/"
					+ fileName + ".xml";
			parsedItems = parseCostFile(absFileName);
			// A null result (missing or unreadable file) and an empty one (no electro_file
			// elements) both lead to the same error toast.
			if (parsedItems != null && !parsedItems.isEmpty()) {
				// With rewrite set, the user confirms first; otherwise the database is replaced at
				// once.
				if (rewrite) {
					showRewriteDialog(parsedItems, fileName);
				} else {
					saveCost(parsedItems, fileName);
				}
			} else {
				showToast(getResources().getString(R.string.cost_load_err));
			}
		}
	}

	/**
	 * Returns the items from every electro_file element, or null when the file is missing or any
	 * exception escapes parsing.
	 */
	private ArrayList<CostItem> parseCostFile(String fileName) {
		ArrayList<CostItem> parsedItems = new ArrayList<CostItem>();
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(true);
			XmlPullParser parser = pullParserFactory.newPullParser();
			File file = new File(fileName);
			if (file.exists()) {
				FileInputStream fileInput = new FileInputStream(file);
				try {
				parser.setInput(new InputStreamReader(fileInput));
				// Walks every parser event up to the end of the document, picking start tags named
				// electro_file and ignoring all other events.
				while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("electro_file")) {
						// attributes are read by position, in the order CostFileWriter writes them
						CostItem newItem = new CostItem();
						newItem.setId(Long.getLong(parser.getAttributeValue(0), 1));
						newItem.setName(parser.getAttributeValue(1));
						newItem.setLoad(parser.getAttributeValue(2));
						newItem.setVoltage(parser.getAttributeValue(3));
						newItem.setCos(parser.getAttributeValue(4));
						newItem.setCount(parser.getAttributeValue(5));
						newItem.setWork(parser.getAttributeValue(6));
						newItem.setDays(parser.getAttributeValue(7));
						// A non-numeric position becomes 0 instead of failing the whole file.
						try {	
							newItem.setPosLoad(Integer.parseInt(parser.getAttributeValue(8)));
						} catch (NumberFormatException e) {
							newItem.setPosLoad(0);
						}
						try {
							newItem.setPosWork(Integer.parseInt(parser.getAttributeValue(9)));
						} catch (NumberFormatException e) {
							newItem.setPosWork(0);
						}
						try {
							newItem.setPosType(Integer.parseInt(parser.getAttributeValue(10)));
						} catch (NumberFormatException e) {
							newItem.setPosType(0);
						}
						newItem.setCost(parser.getAttributeValue(11));
						// This catch is broader than the others, so any failure reading or parsing
						// the thirteenth attribute gives 0.
						try {
							newItem.setPosEd(Integer.parseInt(parser.getAttributeValue(12)));
						} catch (Exception e) {
							newItem.setPosEd(0);
						}
						parsedItems.add(newItem);
					}
					parser.next();
				}
				} finally {
					// The stream is closed whether parsing finished or threw; a failure to close
					// is ignored.
					try {
						fileInput.close();
					} catch (Exception e) {
					}
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		return parsedItems;
	}

	private void showToast(String message) {
		Toast toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
