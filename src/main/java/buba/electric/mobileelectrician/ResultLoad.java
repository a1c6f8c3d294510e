/*
 * Lists the saved result files in the MobileElectrician folder on external storage with their
 * extensions removed, and lets the user open or delete them. A tap passes the shown name to
 * ResultView, which adds ".txt" back. A long tap asks for confirmation, deletes "<name>.txt",
 * lists the folder again and refills fileList, which is the list the adapter shows. If storage is
 * not mounted, the listing returns null and the activity finishes at once.
 */
package buba.electric.mobileelectrician;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ResultLoad extends Activity {
	private ListView listView = null;
    private String[] files;
    ArrayAdapter adapter = null;
    ArrayList fileList = null;
    AlertDialog.Builder dialogBuilder = null;
    File folder;
    int count;
    
    /**
     * Returns true only when storage is mounted, the file exists and File.delete succeeds. A
     * missing file gives false with no message; an unmounted card gives false and shows a toast.
     */
    private boolean deleteResultFile(String path){
    	File file;
    	boolean state=false;
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    	file = new File(path);
	    	if (file.exists()) state = file.delete();
	    } else {
	    	Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.res_sd_error),
	    			Toast.LENGTH_LONG).show();
	    }
	    return state;
    }
    
    /**
     * Cuts each name at its last dot, so "motor.txt" becomes "motor" and "a.b.txt" becomes "a.b",
     * while a name with no dot stays whole. An empty folder, or a path that is not a directory,
     * yields one entry holding the no_write string, so a mounted card never gives an empty list;
     * an unmounted card gives null.
     */
    private String[] listFileNames(File filePath) {
    	String[] filesAndDirs;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//check SD card
           if (filePath.isDirectory()) {
        	   filesAndDirs = filePath.list();
        	   if(filesAndDirs.length == 0){
        		   filesAndDirs = new String[1];
    	           filesAndDirs[0] = this.getResources().getString(R.string.no_write);
    	           return filesAndDirs;
        	   }
        	   for(int i=0;i<filesAndDirs.length;i++){//remove file extension
        		   int pos = filesAndDirs[i].lastIndexOf(".");
        		   if (pos >= 0) {
        		   filesAndDirs[i]=filesAndDirs[i].substring(0, pos);
        		   }
        	   }
           } else {
	           filesAndDirs = new String[1];
	           filesAndDirs[0] = this.getResources().getString(R.string.no_write);
           }
        } else {
            filesAndDirs = null;
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.res_sd_error),
                    Toast.LENGTH_LONG).show();
        }
        return filesAndDirs;
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
    	setTitle(getResources().getString(R.string.menu_name_write));
		
	      // Built from the storage root plus "MobileElectrician", the same folder ResultView reads
	      // from, so names shown here resolve there.
	      folder = Environment.getExternalStorageDirectory();
		    folder = new File(folder.getAbsolutePath() + "/" + "MobileElectrician");
		    files = listFileNames(folder);//get files in directory
		        if (files == null) {
		        	finish();
		        	return;
		        }
		    fileList = new ArrayList();
		    for (int i = 0; i < files.length; i++) {
		      fileList.add(files[i]);
		    }
		    adapter = new ArrayAdapter(this, R.layout.sublist_row, R.id.title, fileList);
		    listView = (ListView) findViewById(R.id.list);
		    listView.setAdapter(adapter);
		    listView.setOnItemClickListener(new OnItemClickListener() {
		    	//when clicked - show contents
		    	public void onItemClick(AdapterView parent, final android.view.View v, int position, long id) {
		    		
		    		Intent intent = new Intent(ResultLoad.this, ResultView.class);
		    		intent.putExtra("path", ((TextView)v).getText());
		    		startActivityForResult(intent, MainStart.LIST_VIEW);
		        }
		      });
		    //long click asks to delete the file
		    listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			    public boolean onItemLongClick(AdapterView parent, final android.view.View v, final int position, long id) {
			    	//create dialog
		    		dialogBuilder = new AlertDialog.Builder(ResultLoad.this);
		    		//set local varible
			        final AlertDialog.Builder dialog = dialogBuilder.setMessage(getResources().getString(R.string.dialog_yes_delete))
			          .setPositiveButton(getResources().getString(R.string.dialog_yes),
			            new DialogInterface.OnClickListener() {
			              //when choice yes
			              public void onClick(DialogInterface dialog, final int which) {      	
			            	// A row whose text equals the menu_name_eporog string is never
			            	// deleted. For any other row the path is folder/name.txt, which
			            	// restores the extension that listFileNames removed.
			            	if (getResources().getString(R.string.menu_name_eporog).compareTo(fileList.get(position).toString()) != 0)
				              if(deleteResultFile(folder + "/" + fileList.get(position) + ".txt")){
				            	  // The adapter was built over fileList, so removing item 0 count
				            	  // times empties it. count is read once beforehand because
				            	  // getCount shrinks with each removal.
				            	  count = adapter.getCount();
				            	  for (int j = 0; j < count;j++){//delete all items
				            		  adapter.remove(adapter.getItem(0));
				            	  }
				            	  fileList.clear();
				            	  // Refills from files after the folder is listed again here.
				            	  String[] names = listFileNames(folder);
				            	  // If the new listing is null because storage is no longer
				            	  // mounted, the previous files array is shown again.
				            	  if (names != null) files = names;
				            	  for (int i = 0; i < files.length; i++) {//show new content
								      fileList.add(files[i]);
								    }
				            	  adapter.notifyDataSetChanged();
				              }
			                // The dialog closes whether or not a file was deleted.
			                dialog.dismiss();
			              }
			            })
			            .setNegativeButton(getResources().getString(R.string.dialog_no),
			                new DialogInterface.OnClickListener() {
			                public void onClick(final DialogInterface dialog, final int which) {
			                    dialog.dismiss();    
			                  }
			                });
		            dialog.show();
			      // Returning true consumes the long press, so no ordinary click follows it.
			      return true;
			    }
		    });
    }
}
