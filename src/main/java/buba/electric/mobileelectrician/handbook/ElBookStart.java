/*
 * Shows the handbooks installed as subfolders of the HandBook directory under the app's data root.
 * Each time the activity starts with storage permission, it creates the needed folders and a
 * .nomedia file, then rebuilds the list. To build it, loadBooks reads each folder's list.xml for a
 * display name. A tap opens a book according to its folder name: a separate screen for the "other"
 * and "my" folders, a PDF viewer, or an HTML book view. A long press confirms deletion, removes
 * the folder on a background thread and drops its row. The books and bookNames lists stay
 * index-aligned with the adapter's positions.
 */
package buba.electric.mobileelectrician.handbook;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.SharedFlags;
import buba.electric.mobileelectrician.general.BookmarkStore;
import buba.electric.mobileelectrician.general.NetworkUtils;
import buba.electric.mobileelectrician.pdf.MyPdfActivity;
import buba.electric.mobileelectrician.pdf.PdfValidator;
import buba.electric.mobileelectrician.search.FindHandBook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import buba.electric.mobileelectrician.general.MyApplication;

public class ElBookStart extends MainBaseClass  {
	
	Toolbar toolbar2;

	/**
	 * Display names shown by the adapter, kept in the same order as books so a list position
	 * indexes both.
	 */
	private final ArrayList<String> bookNames = new ArrayList<>(); 
	/**
	 * Kept in a field so onDestroy can dismiss it if it is still showing.
	 */
	private Dialog dialog = null;
	private ArrayList<BookItem> books = new ArrayList<>();
	private HandbookListAdapter adapter;	
	private ListView listView;
	private String handBookDir;
	private String tempDir;
	private String myFolderDir;
	private Dialog deleteDialog = null;
	
	/**
	 * name is the title shown in the list. folder is the directory name used to build paths and to
	 * choose how a book opens.
	 */
	private class BookItem {
		
		String name;
		String folder;
		
		BookItem() {}
		
		public String getName2() {
			return name;
		}
		
		public void setName(String mName) {
			name = mName;
		}
		
		String getFolder() {
			return folder;
		}
		
		void setFolder(String mFolder) {
			folder = mFolder; 
		}		
	}
	
	/**
	 * Rebuilds books from the subfolders, skipping "temp" and "Screenshots". A folder without a
	 * readable book_file name is kept only when it is named like the my-folder resource string.
	 * The order follows listFiles, which does not sort. Returns true when at least one book was
	 * found.
	 */
	private boolean loadBooks(File handBookDir) {
		
		books.clear();
		if(handBookDir.isDirectory()) {
			 File[] dirs=  handBookDir.listFiles();
				
			 for(int c = 0; c<dirs.length; c++) {
		
				if(dirs[c].isDirectory() && !dirs[c].getName().equals("temp") && !dirs[c].getName().equals("Screenshots")) {
					
					String bookFile = readBookFileName(dirs[c].getAbsolutePath()+"/list.xml");
					
					BookItem item = new BookItem();
					if(bookFile==null) {
						if(dirs[c].getName().equals(getResources().getString(R.string.hand_my_folder))) {
							item.setName(dirs[c].getName());
							item.setFolder(dirs[c].getName());
							books.add(item);
						}
					} else {
						item.setName(bookFile);
						item.setFolder(dirs[c].getName());
						books.add(item);
					}					
				}				
			}	
		}	
		return books.size() > 0;		
	}
	
	/**
	 * Removes the saved-search preference whose key equals the given folder name. apply writes the
	 * change asynchronously.
	 */
	private void removeSavedEntry(String fileName) {
		
		SharedPreferences sP  = getSharedPreferences(getString(R.string.search_save_name), Context.MODE_PRIVATE);       
		Map<String,?> keys = sP.getAll();
		if(!keys.isEmpty()) {   
			for(Map.Entry<String,?> entry : keys.entrySet()){
				if (entry.getKey().equals(fileName))
 					sP.edit().remove(fileName).apply();
			}
		}  
	}
	
	//Reading book file name
	private String readBookFileName(String bookLink) {
			   
		// Returns the first attribute of the first book_file element, so the attribute's position
		// matters, not its name. Returns null when the file is missing, the element is absent or
		// parsing throws anything.
		String bookFileName = null; 
				
		FileInputStream inStream = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			
			File file = new File(bookLink);
			if(file.exists()) {
				inStream = new FileInputStream(file);
				parser.setInput(new InputStreamReader(inStream));
                        
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {                                                                          
                    	
                        if (parser.getName().equals("book_file")) {  
                        	bookFileName = parser.getAttributeValue(0);
                        	// Returning from inside try still runs finally, so the stream is
                        	// closed.
                        	return bookFileName;
                        }                                  
                    }
                    parser.next();
                }
			}	
		} catch(Throwable e){
		} finally {
			if(inStream != null) {
				try { inStream.close(); } catch(IOException ignored) {}
			}
		}
			
		return bookFileName;	
	}
	
	private void ensureDir(String dirPath) {
			
			File file = new File(dirPath);
			if (!file.isDirectory()) {
				file.mkdirs();
			}			
	}
	
	/**
	 * Shares the file through a FileProvider content URI with a read grant so an external viewer
	 * can open it. A missing file does nothing.
	 */
	private void openPdf(String pdfPath) {
		
		File file = new File(pdfPath);
		if(file.exists()) {
				
			Uri path = FileProvider.getUriForFile(this,"buba.electric.mobileelectricianvider", file);
	        Intent objIntent = new Intent(Intent.ACTION_VIEW);
	        objIntent.setDataAndType(path, "application/pdf");
	        objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        objIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        try {
	            startActivity(objIntent);
	        } catch (ActivityNotFoundException e) {
	            Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
	        }
		}
	}
	
	public void openBookmark(@SuppressWarnings("unused") View view) {
			
		Intent intent = new Intent(); 
		intent.putExtra("location", 3);
		intent.setClass(this, ElBookmark.class);
		startActivity(intent);
	}
	
	public void openOnline( @SuppressWarnings("unused") View view) {
		
		// Shows a message instead of opening the online screen when there is no connection.
		boolean online = NetworkUtils.isOnline(this);
		if(!online) {
			showMessage(getResources().getString(R.string.no_connect));
		} else {
				Intent intent = new Intent();
				intent.setClass(this, HandbookOnline.class);
				startActivity(intent);
		}
	}
	
	public void openWiki( @SuppressWarnings("unused") View view) {

		startActivity(new Intent(this, WikiListView.class));
	}
	
	/**
	 * One-time notice. It cannot be cancelled, so only OK closes it, and a ticked checkbox stores
	 * alert_view so onCreate stops showing it.
	 */
	public class AlertDialogHelper {

	    void show2() {            

	        final Dialog noteDialog = new Dialog(ElBookStart.this);                
	        noteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        noteDialog.setCancelable(false);
	        noteDialog.setContentView(R.layout.alert_custom_dialog);

	        final CheckBox checkBox = (CheckBox) noteDialog.findViewById(R.id.alert_checkbox);
	        Button okButton = (Button) noteDialog.findViewById(R.id.alert_ok);
	        // if button is clicked, close the custom dialog
	        okButton.setOnClickListener(new View.OnClickListener() { //anonymous inner class

	            @Override
	            public void onClick(View v) {    
	            	if(checkBox.isChecked()) {
	            		SharedPreferences.Editor editor = prefs.edit();
	                    editor.putBoolean("alert_view", true);
	                    editor.apply();
	            	}
	            	noteDialog.dismiss();
	            }
	        });

	        noteDialog.show();
	    } 
	} 
	
	/**
	 * Non-cancelable error dialog whose only button calls restartApp.
	 */
	private void showErrorDialog(String mess) {	
		
		dialog = new AlertDialog.Builder(this)
	    	.setCancelable(false)
	    	.setMessage(mess)
	    	.setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();	    		
		    		restartApp();
		    	}
	    	})
    	.create();	    
    	dialog.show();	
	}
	
	/**
	 * Deletes each child of the temp folder, each on its own thread through FileDeleter, and only
	 * when storage permission is granted.
	 */
	private void getScreenWidth() {
		
		 if(hasStoragePermission()) {		
			final File file = new File(MyApplication.getDataRoot()+"/MobileElectrician/HandBook/temp/");
			 if(file.exists() && file.isDirectory()) {
				 for(File child : file.listFiles()) {
					 FileDeleter handler = new FileDeleter(child);
					 new Thread(handler).start();
				 } 	
			 }
		 } 
	}
	
	private void configureGrid() {
		
		// When no books are found, the adapter and listeners are left as they were.
		if(loadBooks(new File(handBookDir))) { 
			
			bookNames.clear();
			for(BookItem item : books) bookNames.add(item.getName2());
		
			adapter = new HandbookListAdapter(this, R.layout.handlist_row, bookNames);
			listView.setAdapter(adapter);
		
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							
            	@Override
            	public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {
            		
            		// Folders named like the "other" and "my" resource strings open their own
            		// screens instead of a book.
            		if(books.get(position).getFolder().equals(getResources().getString(R.string.hand_other_name))) { 
            			Intent intent = new Intent(ElBookStart.this, BookOtherStart.class);
            			startActivity(intent);
            		} else if(books.get(position).getFolder().equals(getResources().getString(R.string.hand_my_folder))) {
            			Intent intent = new Intent(ElBookStart.this, BookMyFiles.class);
            			startActivity(intent);
            		} else {	
            		
		            	Intent intent = new Intent();
	            		 	            		
		            	// Folder names starting with "pdf" in any case are PDF books. substring(0,
		            	// 3) needs a name of at least three characters.
		            	if(books.get(position).getFolder().substring(0,3).toLowerCase().equals("pdf")) {	     
		            		
		            		// The PDF sits in its folder under the folder's own name, so
		            		// "pdf_rules" gives HandBook/pdf_rules/pdf_rules.pdf.
		            		String pdfPath = MyApplication.getDataRoot()+"/MobileElectrician/HandBook/"+books.get(position).getFolder()+"/"+books.get(position).getFolder()+".pdf";
		
		            		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		            			
		            			// The in-app viewer is used on Lollipop or later unless
		            			// pdf_viewer_preference is set; otherwise an external app opens
		            			// the file.
		            			if(!prefs.getBoolean("pdf_viewer_preference", false)) {
			            			// PdfValidator is checked first, and failure shows the error
			            			// dialog instead of opening the viewer.
			            			if(!PdfValidator.openPdf(pdfPath)) 
			            				showErrorDialog(getString(R.string.pdf_book_not_read));
			            			else {          		        		            					            		        		
									intent.putExtra("pdf_path", pdfPath);
									intent.putExtra("folder_name",  books.get(position).getFolder());
									intent.putExtra("flag", true);
									intent.setClass(ElBookStart.this, MyPdfActivity.class);
									startActivity(intent);
			            			}
		            			} else {
		            				openPdf(pdfPath);
		            			}		            			
		            		} else {     	    	      		
		            			openPdf(pdfPath);
		            		}	    
		            	} else {	
		            		intent.putExtra("index", 1);
		            		intent.putExtra("book",  books.get(position).getFolder());
		            		// KitKat and later use ElBookView4, and older versions use ElBookView.
		            		// Both get index 1 and the folder name.
		            		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
       	    			 	    intent.setClass(ElBookStart.this, ElBookView4.class);	
		            		else
		            			intent.setClass(ElBookStart.this, ElBookView.class);
		            		startActivity(intent);
		            	}
            		}
            	}
		    });
		
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
	
				String name = books.get(position).getName2();
				deleteDialog =new AlertDialog.Builder(ElBookStart.this)
					.setTitle(getResources().getString(R.string.del_name))
					.setMessage(getResources().getString(R.string.del_yes) +name)
					.setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() {
				
					@Override
			     	public void onClick(DialogInterface dialog, int id)   {		     		
			     		
			     		String folderName = books.get(position).getFolder();
			    	 	// handBookDir ends with "/", so appending the folder name gives its full
			    	 	// path.
			    	 	File dirForDelete = new File(handBookDir+folderName);
		    	 	
				    	if(folderName.equals(getResources().getString(R.string.hand_my_folder))) {	
				    		// Deleting the my-folder also removes fileLink.xml from temp.
				    		File linkFile = new File(tempDir+"/fileLink.xml");		
				    		linkFile.delete();
				    	}
				    	// The folder is deleted on a background thread while the row is removed at
				    	// once, without waiting for deletion to finish.
				    	FileDeleter handler = new FileDeleter(dirForDelete);
                        new Thread(handler).start();	
					    removeSavedEntry(books.get(position).getFolder());
                        // The same position is removed from both lists to keep them aligned with
                        // the adapter.
                        bookNames.remove(position);
					    books.remove(position);
					    adapter.notifyDataSetChanged();
					    dialog.cancel();
					    dialog.dismiss();
				    	}
				    })
				    .setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int id) {
				    		dialog.cancel();	    
				    		dialog.dismiss();
				    		}
				    })
				.create();	    
			    deleteDialog.show();
			    return true;
		}});	
		}
	
	}
	
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.hand_book);
		 
		 toolbar2 = (Toolbar) findViewById(R.id.hand_toolbar);
		 setSupportActionBar(toolbar2);
		 
		 if (getSupportActionBar() != null) {
			 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			 getSupportActionBar().setTitle(getResources().getString(R.string.hand_name_local));
		 }  
		 
		 if(SharedFlags.isEnabled()) SharedFlags.reset();
		 
		 // These paths end with "/" because names are appended to them directly elsewhere in this
		 // class.
		 handBookDir = MyApplication.getDataRoot()+"/MobileElectrician/HandBook/";
		 tempDir= MyApplication.getDataRoot()+"/MobileElectrician/HandBook/temp/";
		 myFolderDir=MyApplication.getDataRoot()+"/MobileElectrician/HandBook/"+getResources().getString(R.string.hand_my_folder);
			
		 listView = (ListView) findViewById(R.id.hand_list);

		 if(!prefs.getBoolean("alert_view", false)) 
	        	new AlertDialogHelper().show2();
	
		 // Clears leftover temp files each time the activity is created.
		 getScreenWidth();	
     }    
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.hand_menu, menu);
        return true;
    }  
     
	@Override
	public void onDestroy() {
			
		// Dismissed here so a dialog still showing does not leak its window after the activity is
		// gone.
		if(deleteDialog != null) {
			deleteDialog.cancel();			
			deleteDialog.dismiss();
		}
		if(dialog != null) {
			dialog.cancel();
			dialog.dismiss();	
		}
		super.onDestroy();
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            break;
        case R.id.action_help:  
        	Intent helpIntent = new Intent(ElBookStart.this, HelpActivity.class); 
        	helpIntent.putExtra("name", "handbook1");
	    	startActivity(helpIntent);
	    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	      break;
        case R.id.action_find:
        	Intent intent = new Intent();
        	intent.setClass(ElBookStart.this, FindHandBook.class);        	
        	intent.putExtra("help_container", false);
			startActivity(intent);
        	break;
        default:
            break;
        }
        // Every case, including home, still passes the item on to the superclass.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
	public void onStart() {
		super.onStart();
		
		// All filesystem work runs only with storage permission. The list is rebuilt on every
		// start, so books installed or deleted elsewhere appear on return.
		if(hasStoragePermission()) {
			ensureDir(handBookDir);
			ensureDir(myFolderDir);
			ensureDir(tempDir);
			
			/*noMedia file to remove in gallery of folder*/
			File noMedia = new File(handBookDir+"/.nomedia");
			// Created only once, and a failure to create it is ignored.
			if(!noMedia.exists()) {
				try { noMedia.createNewFile();
				} catch(IOException ignored) {}
			}
			
			BookmarkStore.cleanOrphanPageFiles();
			configureGrid();			
		}
	}
}
