/*
 * Activity that offers to save the page described by its launching intent as a named bookmark, and
 * lists, opens and deletes stored bookmarks. onCreate reads the URL, title and a numeric location
 * code, turns the code into a location label, may show the add dialog, then calls refreshList to
 * load BookmarkDatabase into the ListView. Saving, deleting one bookmark and clearing all of them
 * each end in refreshList, so the list, the empty text and the delete button follow what is
 * stored. A tapped item is opened by a search activity or a book viewer, chosen by its stored
 * location label. onDestroy closes the database and any dialogs that were created.
 */
package buba.electric.mobileelectrician.handbook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.NetworkUtils;
import buba.electric.mobileelectrician.search.FindGoogle;

import java.util.ArrayList;

/**
 * Manage bookmarks
 */
public class ElBookmark extends MainBaseClass
{
	//delete all bookmarks button
	private ImageButton deleteButton;
	//dialogs
	private Dialog addDialog = null;
	/**
	 * Dialogs are kept in fields so onDestroy can cancel and dismiss any that were created.
	 */
	private Dialog deleteDialog = null;
	private Dialog fileExistsDialog = null;
	private Dialog clearDialog = null;
	//bookmark location
	private String locationName = "";
	//database objects
	private BookmarkDatabase bookmarkStore =  null;
	//bookmark list
	private ArrayList<BookmarkItem> bookmarks = new ArrayList<BookmarkItem>();
	/**
	 * Backing list of the adapter; click and long-click handlers index into it by list position.
	 */
	private ArrayList<BookmarkItem> shownBookmarks = new ArrayList<BookmarkItem>();
	
	private String urlAddress;
	private String pageTitle;
	/**
	 * Set by saveBookmark when a bookmark with the same title exists, and read later by the
	 * replace dialog's positive button.
	 */
	private Long existingId = (long) 0;
	/**
	 * Delete all bookmarks
	 */
	private void clearBookmarks()
	{
		// Reopens the database if it was never created or has been closed; the other database
		// methods do the same check.
		if(bookmarkStore == null || !bookmarkStore.isOpen()) 
			bookmarkStore = new BookmarkDatabase(this);
		bookmarkStore.deleteAll();
		refreshList();		
	}
	/**
	 * Show text if no bookmarks in storage
	 * @param show - show empty text or not
	 */
	private void showEmptyView(boolean show)
	{
		TextView text = (TextView) findViewById(R.id.bookmark_none);
		if(show)
		{
			text.setVisibility(View.VISIBLE);
		} else
		{
			text.setVisibility(View.GONE);
		}
	}
	/**
	 * Перезапись в список избранного
	 * @param bookmarkName - название закладки
	 */
	private void saveBookmark(final String bookmarkName)
	{
		BookmarkItem newBookmark = null;
		boolean found = false;
		// Exact, case-sensitive title match against the last loaded list; the first match supplies
		// the id to overwrite.
		for(int i = 0; i < bookmarks.size(); i++)
		{
			if(bookmarks.get(i).getTitle().equals(bookmarkName))
			{
				found = true;
				existingId = bookmarks.get(i).getId();
				break;
			}
		}
		if(found)//check if bookmark exists
		{
			// Yes rewrites the matching record under its old id with the current URL and location;
			// No reopens the add dialog so another name can be typed.
			fileExistsDialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.dlg_file_exists))
			.setMessage(getResources().getString(R.string.dlg_file_replace))
			.setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					try
					{
						if(bookmarkStore == null || !bookmarkStore.isOpen()) 
							bookmarkStore = new BookmarkDatabase(ElBookmark.this);
						BookmarkItem newBookmark = new BookmarkItem(existingId, bookmarkName, urlAddress, locationName);
						bookmarkStore.updateBookmark(newBookmark);	
						refreshList();								
					}catch(Exception err)
					{err.printStackTrace();}
				}
			})
			.setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
					// Shows the same add dialog instance again, still holding the typed name.
					addDialog.show();
				}
			}).create();
			fileExistsDialog.show();
		}else
		{
			if(bookmarkStore == null || !bookmarkStore.isOpen()) 
				bookmarkStore = new BookmarkDatabase(this);
			// The new id is the stored count plus one, so with 3 bookmarks stored the new one gets
			// id 4.
			long count = bookmarkStore.countBookmarks();
			newBookmark = new BookmarkItem(count+1, bookmarkName, urlAddress, locationName);
			bookmarkStore.addBookmark(newBookmark);	
			refreshList();
		}
		// Runs as soon as the replace dialog is shown, before the user answers it.
		hideSoftInput();
	}
	/**
	 * Bookmark addition dialog
	 */
	private void showAddDialog()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		View dialoglayout = factory.inflate(R.layout.handdialog_add_bookmark, null);
		final EditText nameField = (EditText)dialoglayout.findViewById(R.id.hand_bookmark_name);
		// Prefills the page title and selects all of it, so typing replaces it instead of
		// appending.
		nameField.setText(pageTitle);
		nameField.setSelection(0, nameField.getText().length());
		nameField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable arg0) 
			{							
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{							
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
				String text = s.toString();
				// The Yes button is enabled only while the field holds text; clearing the field
				// disables it.
				if (!"".equals(text))
				{
					((AlertDialog)addDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				} else 
				{
					((AlertDialog)addDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}						
			}});
		addDialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_bookmark)
			.setTitle(getResources().getString(R.string.hand_menu_bookmark))
			.setMessage(getResources().getString(R.string.dlg_name))
			.setView(dialoglayout)
			.setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					saveBookmark(nameField.getText().toString());
					hideSoftInput();
				}
			})
			.setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
					dialog.dismiss();
					hideSoftInput();
					// Cancelling the add dialog also finishes the activity.
					onSupportNavigateUp();
				}
			}).create();
		addDialog.show();
		//set softinput model
		Window window = addDialog.getWindow();
		// The window exists only after show(), so the keyboard mode is set here to open the
		// keyboard with the dialog.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	/**
	 * Refresh bookmarks list
	 */
	private void refreshList() 
	{
		bookmarks.clear();
		shownBookmarks.clear();
		if(bookmarkStore == null || !bookmarkStore.isOpen()) 
			bookmarkStore = new BookmarkDatabase(this);
		// Replaces the list object with the one the database returns; the clear above only empties
		// the old one.
		bookmarks = bookmarkStore.getBookmarks();
		if(bookmarks.size() == 0)
		{
			// With no bookmarks, the delete-all button is hidden and the empty text is shown
			// instead.
			deleteButton.setVisibility(View.GONE);
			showEmptyView(true);
		}
		else
		{
			deleteButton.setVisibility(View.VISIBLE);
			showEmptyView(false);
		}
		//show bookmarks list
		shownBookmarks.addAll(bookmarks);		
		// A new adapter is built on each refresh, so the list is redrawn from shownBookmarks every
		// time.
		BookmarkAdapter bookAdapt = new BookmarkAdapter(this,
				R.layout.sublist_row,
				shownBookmarks);
		ListView bookmarkList = (ListView) findViewById(R.id.hand_bookmark_list);
		bookmarkList.setAdapter(bookAdapt);
		bookmarkList.setCacheColorHint(0);//remove white background when scrolling
		//set item listeners
		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> aView, View arg1, int pos, long arg3) 
			{
				String path = null;
				Intent viewFile = null;
				path = shownBookmarks.get(pos).getUrl();
				viewFile = new Intent();
				// Internet bookmarks need a connection and are opened by a book viewer with index
				// 2.
				if(shownBookmarks.get(pos).getLocation().equals(
						getResources().getString(R.string.hand_boormark_internet)))
				{
					if(!NetworkUtils.isOnline(ElBookmark.this))
					{
						showMessage(getString(R.string.no_connect));
						return;
					}
					viewFile.putExtra("index", 2);
				}
				else if(shownBookmarks.get(pos).getLocation().equals(
						getResources().getString(R.string.hand_boormark_search))
						|| shownBookmarks.get(pos).getLocation().equals(
								getResources().getString(R.string.hand_boormark_wiki)))
				{
					if(!NetworkUtils.isOnline(ElBookmark.this))
					{
						showMessage(getString(R.string.no_connect));
						return;
					}
					// Search and wiki bookmarks go straight to FindGoogle with the URL and return
					// early, so they get no index or book extras.
					viewFile.putExtra("url_adress",path);
					viewFile.setClass(ElBookmark.this, FindGoogle.class);
					startActivity(viewFile);
					return;
				}
				else
				{
					// Any other label, the SD one included, requires checkStorage to pass and
					// opens with index 3.
					boolean result = checkStorage();				
					if(!result) return;			
					viewFile.putExtra("index", 3);
				}
				// The stored URL is passed as the book path for both the internet and storage
				// cases.
				viewFile.putExtra("book", path);
				// для Kitkat и выше отдельное вью
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					viewFile.setClass(ElBookmark.this, ElBookView4.class); // запускаем новое android 4 вью
				}
				else viewFile.setClass(ElBookmark.this, ElBookView.class);
				// Starts whichever viewer class was chosen above by SDK level.
				startActivity(viewFile);										
			}
		});
		//long click listener
		bookmarkList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View itemView,
					int pos, long id) 
			{
				//show delete dialog
				final String title = shownBookmarks.get(pos).getTitle();
				deleteDialog = new AlertDialog.Builder(ElBookmark.this)
				.setTitle(getResources().getString(R.string.del_name))
				.setMessage(getResources().getString(R.string.del_yes) + title)
				.setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{								
						// Passes the bookmark's title to deleteByUrl, then reloads the list so the
						// row disappears.
						bookmarkStore.deleteByUrl(title);
						refreshList();					
						dialog.dismiss();
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
						dialog.dismiss();
					}
				}).create();
				deleteDialog.show();
				return true;
			}
		});
	}
	/**
	 * Dialog to delete all bookmarks
	 */
	private void showClearDialog()
	{
		// Yes deletes every bookmark through clearBookmarks, which also refreshes the list; No
		// just closes the dialog.
		clearDialog = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.cost_appliance_clear))
		.setMessage(getResources().getString(R.string.cost_clear) + " ?") 
		.setPositiveButton(R.string.yes_ap, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				clearBookmarks();
				dialog.dismiss();
				dialog.cancel();
			}
		})
		.setNegativeButton(R.string.no_ap, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
				dialog.dismiss();
			}
		}).create();
		clearDialog.show();
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Finishing the activity is how both the toolbar Up arrow and the add dialog's No button
		// leave the screen.
		finish();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hand_bookmark);
		Toolbar tb = (Toolbar)findViewById(R.id.bookmark_toolbar);
		setSupportActionBar(tb);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(R.string.hand_menu_bookmark));
		}
		//get bookmark info from intent bundle
		urlAddress = getIntent().getExtras().getString("urladdr");
		pageTitle = getIntent().getExtras().getString("ptitle");
		// Location codes: 0 internet (also the default), 1 SD, 4 search, 5 wiki; any other code
		// blanks the URL, title and location.
		int loc = getIntent().getExtras().getInt("location", 0);
		if(loc == 1)
			locationName = getResources().getString(R.string.hand_boormark_sd);
		else if(loc == 0)
			locationName = getResources().getString(R.string.hand_boormark_internet);
		else if(loc == 4)
			locationName = getResources().getString(R.string.hand_boormark_search);
		else if(loc == 5)
			locationName = getResources().getString(R.string.hand_boormark_wiki);
		else
		{
			locationName = "";
			urlAddress = "";
			pageTitle = "";
		}
		// Must be found before refreshList runs, because refreshList sets this button's
		// visibility.
		deleteButton = (ImageButton)findViewById(R.id.title_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showClearDialog();
			}
		});
		// Code 3 opens the list only, without offering to save a bookmark; for example, code 3
		// blanks the fields and then skips the add dialog.
		if(loc != 3)
			showAddDialog();
		// The list is loaded behind the add dialog, so saveBookmark can check titles against the
		// stored bookmarks.
		refreshList();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The database is closed when the activity ends, and each non-null dialog is cancelled and
		// dismissed.
		if(bookmarkStore != null)
			bookmarkStore.close();		
		if(deleteDialog != null)
		{deleteDialog.cancel();deleteDialog.dismiss();}
		if(clearDialog != null)
		{clearDialog.cancel();clearDialog.dismiss();}
		if(fileExistsDialog != null)
		{fileExistsDialog.cancel();fileExistsDialog.dismiss();}
		if(addDialog != null)
		{addDialog.cancel();addDialog.dismiss();}
	}
	/**
	 * Скрыть виртуальную клавиатуру
	 */
	void hideSoftInput()
	{
        Window window = getWindow();
        // Changes the activity window's keyboard mode, not the dialog's, so the keyboard stays
        // hidden once the dialog closes.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
