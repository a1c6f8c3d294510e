/*
 * Saves all cost rows to an XML file under the app's data root. save builds the path, asks before
 * overwriting an existing file, and then calls writeXml. writeXml first stores the total cost and
 * the posMany value on the newest database row, reads every row back, closes the database and
 * serializes the rows. The saved flag is cleared at the start of each save and set only after a
 * write completes; callers read it through isSaved.
 */
package buba.electric.mobileelectrician.cost;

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

class CostFileWriter {
	/**
	 * Opened lazily and reopened whenever it has been closed, because writeXml closes it after
	 * reading the rows.
	 */
	private CostDatabase database = null;
	private Context context;
	private boolean saved = false;

	CostFileWriter(Context c) {
		context = c;
	}

	/**
	 * Puts the cost and posMany on the item, then writes them into the Cost and PosEd columns of
	 * the row with that item's id.
	 */
	private void appendItem(CostItem newItem, String totalCost, int posMany) {
		newItem.setCost(totalCost);
		newItem.setPosEd(posMany);
		if (database == null || !database.isOpen())
			database = new CostDatabase(context);
		database.update(newItem);
	}

	private void writeXml(File xmlFile, String totalCost, int posMany) throws IOException {
		if (database == null || !database.isOpen())
			database = new CostDatabase(context);
		// The newest row is the one with the highest _id; it receives the total before all rows
		// are read, so the written file already includes it.
		appendItem(database.getAllNewestFirst().get(0), totalCost, posMany);
		ArrayList<CostItem> items = database.getAll();
		database.close();
		if (!xmlFile.exists()) {
			try {
				if (!xmlFile.createNewFile()) {
					showToast(context.getResources().getString(R.string.res_write_error));
					return;
				}
			} catch (IOException e1) {
				showToast(context.getResources().getString(R.string.res_write_error));
				return;
			}
		}
		// Opening the stream truncates an existing file, which is why save asks for confirmation
		// before reaching this point.
		FileOutputStream fileOutStream = new FileOutputStream(xmlFile);
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileOutStream, "UTF-8");

			// Starts a standalone UTF-8 document.
			serializer.startDocument(null, Boolean.valueOf(true));

			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "electro");
			for (int i = 0; i < items.size(); i++) {
				// Each row becomes one electro_file element with thirteen attributes. Their order
				// must stay in step with CostListFragment.parseCostFile, which reads the
				// attributes by position.
				serializer.startTag(null, "electro_file");
				serializer.attribute(null, "id", String.valueOf(items.get(i).getId()));
				serializer.attribute(null, "name", items.get(i).getName());
				serializer.attribute(null, "load", items.get(i).getLoad());
				serializer.attribute(null, "voltage", items.get(i).getVoltage());
				serializer.attribute(null, "cos", items.get(i).getCos());
				serializer.attribute(null, "count", items.get(i).getCount());
				serializer.attribute(null, "work", items.get(i).getWork());
				serializer.attribute(null, "days", items.get(i).getDays());

				serializer.attribute(null, "pos_load", String.valueOf(items.get(i).getPosLoad()));

				serializer.attribute(null, "pos_work", String.valueOf(items.get(i).getPosWork()));

				serializer.attribute(null, "pos_type", String.valueOf(items.get(i).getPosType()));

				serializer.attribute(null, "cost", items.get(i).getCost());

				serializer.attribute(null, "pos_ed", String.valueOf(items.get(i).getPosEd()));

				serializer.endTag(null, "electro_file");
			}
			serializer.endTag(null, "electro");
			serializer.endDocument();

			serializer.flush();
		} catch (Exception e) {
			// On any serializer failure the partial file is closed and deleted, an error toast is
			// shown and saved stays false.
			try {
				fileOutStream.close();
			} catch (IOException ignored) {
			}
			xmlFile.delete();
			showToast(context.getResources().getString(R.string.res_write_error));
			return;
		}
		fileOutStream.flush();
		fileOutStream.close();
		showToast(context.getResources().getString(R.string.hand_save_ok));
		// Set last, only after the stream has been flushed and closed without error.
		saved = true;
	}

	private void showToast(String message) {
		Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	void save(String fileName, String totalCost, int posMany) {
		// Reset first, so a failed or declined save reports false.
		saved = false;
		final File savePath = MyApplication.getDataRoot();
		final File saveDir = new File(savePath.getAbsolutePath() + "/MobileElectrician/Cost");

		if (!saveDir.exists()) {
			if (!saveDir.mkdirs()) {
				showToast(context.getResources().getString(R.string.res_write_error));
				return;
			}
		}
		final File xmlFile = new File(saveDir, fileName + ".xml");
		// When the file exists, the write runs later in the Yes handler, so isSaved is still false
		// when save returns and stays false until the user confirms; No leaves both the file and
		// the flag unchanged.
		if (xmlFile.exists()) {
			new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.dlg_file_exists))
					.setMessage(context.getResources().getString(R.string.dlg_file_replace))
					.setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								writeXml(xmlFile, totalCost, posMany);
							} catch (IOException e2) {
								showToast(context.getResources().getString(R.string.res_write_error));
								e2.printStackTrace();
							}
						}
					}).setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create().show();
		} else {
			try {
				writeXml(xmlFile, totalCost, posMany);
			} catch (IOException e) {
				showToast(context.getResources().getString(R.string.res_write_error));
			}
		}

	}
	boolean isSaved(){
		return saved;
	}
}
