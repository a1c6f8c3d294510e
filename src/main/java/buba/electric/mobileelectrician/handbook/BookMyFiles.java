/*
 * Shows the user's own handbook folder merged with saved bookmark links to files stored elsewhere,
 * as one sorted list. Each time the activity starts, onStart checks storage permission, prunes
 * links whose files are gone through BookmarkStore, and then calls loadFileList to rebuild the
 * list. Tapping an item opens it by extension in the HTML viewer, a PDF viewer, the image viewer
 * or another app, unless that file is still being copied. Long press deletes an item: a link is
 * removed from the stored list, while a folder file is deleted on a background thread. For PDFs,
 * the matching temp files are removed in both cases, and the dialogs are kept in fields so
 * onDestroy can close them.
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
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.fileexplorer.FileAdapter;
import buba.electric.mobileelectrician.fileexplorer.FileChooser;
import buba.electric.mobileelectrician.fileexplorer.FileItem;
import buba.electric.mobileelectrician.general.BookmarkEntry;
import buba.electric.mobileelectrician.general.BookmarkStore;
import buba.electric.mobileelectrician.general.NumberFormatter;
import buba.electric.mobileelectrician.pdf.MyPdfActivity;
import buba.electric.mobileelectrician.pdf.PdfValidator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import buba.electric.mobileelectrician.general.MyApplication;

public class BookMyFiles extends MainBaseClass {

	/**
	 * Folder holding the per-PDF "<name>_bookmark.xml" and "<name>_page.xml" files, which are
	 * deleted together with a PDF entry.
	 */
	String tempFolder = MyApplication.getDataRoot()
			+ "/MobileElectrician/HandBook/temp";
	private FileAdapter adapter;
	ListView fileList;
	TextView emptyView;

	String folderPath;
	private Dialog deleteDialog = null;
	private Dialog confirmDialog = null;
	/**
	 * Reread from BookmarkStore on every loadFileList; the click handlers remove one entry by
	 * index and then write the whole list back.
	 */
	private ArrayList<BookmarkEntry> bookLinks = new ArrayList<BookmarkEntry>();

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	/**
	 * Picks the largest unit whose threshold is strictly exceeded and divides by it, e.g. 1536
	 * bytes gives 1536 / 1024 = 1.5 with unit "KB"; exactly 1024 stays in "Bytes" because the
	 * comparisons are strict.
	 */
	private String formatSize(double fileSize) {

		String[] measure = {"Bytes", "KB", "MB", "GB"};
		int i = 0;
		if (fileSize > 1024 * 1024 * 1024) {
			fileSize /= 1024 * 1024 * 1024;
			i = 3;
		} else if (fileSize > 1024 * 1024) {
			fileSize /= 1024 * 1024;
			i = 2;
		} else if (fileSize > 1024) {
			fileSize /= 1024;
			i = 1;
		}
		return NumberFormatter.formatValue(fileSize, 2).concat(" ").concat(measure[i]);
	}

	/**
	 * Builds FileItems from the bookmark links first and the folder's files second, sorts them,
	 * and installs a fresh adapter and both list listeners each time it runs.
	 */
	private void loadFileList(File folder) {

		List<FileItem> fileItems = new ArrayList<FileItem>();
		// Hidden first, so it only shows again when the check below finds both the folder and the
		// link list empty.
		emptyView.setVisibility(View.GONE);
		bookLinks = BookmarkStore.readLinks();

		File[] dirs = folder.listFiles();

		if (dirs.length == 0 && (bookLinks == null || bookLinks.size() == 0)) {
			emptyView.setVisibility(View.VISIBLE);
		}

		try {

			if (bookLinks != null && bookLinks.size() > 0) {

				for (BookmarkEntry bookmark : bookLinks) {
					String icon;
					// The extension is taken from the last dot and lowercased, so ".PDF" and
					// ".pdf" map to the same icon category.
					int indexDot = bookmark.getName().lastIndexOf(".");
					String ext = bookmark.getName().substring(indexDot).toLowerCase();

					switch (ext) {
						case ".pdf":
							icon = "pdf";
							break;
						case ".png":
						case ".jpg":
							icon = "image";
							break;
						case ".html":
						case ".htm":
						case ".shtml":
							icon = "html";
							break;
						default:
							icon = "other";
							break;
					}
					// The link's path is passed where folder files pass their size text, and the
					// last argument is true here but false for folder files; the delete handler
					// branches on isSelected() to choose between dropping a link and deleting a
					// file.
					fileItems.add(new FileItem(bookmark.getName(), bookmark.getPath(),
							bookmark.getPath(), icon, true));
				}
			}

			for (File dir : dirs) {
				String icon;
				int indexDot = dir.getName().lastIndexOf(".");
				// Names without a dot get an empty extension and fall to the "other" icon.
				String ext = indexDot >= 0 ? dir.getName().substring(indexDot).toLowerCase() : "";

				switch (ext) {
					case ".pdf":
						icon = "pdf";
						break;
					case ".png":
					case ".jpg":
					case ".gif":
						icon = "image";
						break;
					case ".html":
					case ".htm":
					case ".shtml":
						icon = "html";
						break;
					default:
						icon = "other";
						break;
				}

				double fLength = dir.length();
				fileItems.add(new FileItem(dir.getName(), formatSize(fLength),
						dir.getAbsolutePath(), icon, false));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Ordering comes from FileItem's own comparison, so links and folder files end up
		// interleaved by that rule rather than grouped.
		Collections.sort(fileItems);
		adapter = new FileAdapter(this, R.layout.handbook_file_view, fileItems);
		fileList.setAdapter(adapter);

		fileList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
			                        final int position, long arg3) {

				String current = adapter.getFileItem(position).getPath();

				File checkFile = new File(current);

				// A missing target is normally a bookmark whose file was moved or deleted, so the
				// user is offered removal of the link instead of an open attempt.
				if (!checkFile.exists()) {

					confirmDialog = new AlertDialog.Builder(BookMyFiles.this)
							.setMessage("File not found. Remove link ?")
							.setPositiveButton(R.string.yes_ap,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											// Linear search for the link whose path equals the
											// tapped item's path; i ends as its index, or as the
											// list size when none matches.
											int i = 0;
											for (BookmarkEntry linkRow : bookLinks) {
												if (adapter
														.getFileItem(position)
														.getPath()
														.equals(linkRow.getPath())) {
													break;
												}
												i++;
											}
											// no matching link: nothing is removed
											if (i < bookLinks.size()) {
												bookLinks.remove(i);
											}

											try {
												// The whole remaining list is persisted, not just
												// the removed entry.
												BookmarkStore.writeLinks(bookLinks);
											} catch (IOException e) {
												e.printStackTrace();
											}

											if (adapter.getFileItem(position)
													.getType()
													.equals("pdf")) {

												String filename = adapter
														.getFileItem(position)
														.getName();
												// Strips the lowercased extension, e.g. "Manual.pdf"
												// becomes "Manual", which names the temp files
												// "Manual_bookmark.xml" and "Manual_page.xml".
												String pdf_name = filename.replace(
														filename.substring(filename
																.lastIndexOf("."))
																.toLowerCase(),
														"");

												File delFile = new File(
														tempFolder
																+ "/"
																+ pdf_name
																+ "_bookmark.xml");

												if (delFile.exists())
													delFile.delete();

												File page = new File(
														tempFolder
																+ "/"
																+ pdf_name
																+ "_page.xml");
												if (page.exists()) {
													page.delete();
												}
											}

											// The item is removed from the adapter directly, so
											// the list updates without rereading the folder.
											adapter.remove(adapter
													.getFileItem(position));
											adapter.notifyDataSetChanged();
										}
									})
							.setNegativeButton(R.string.no_ap,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
										                    int which) {
											dialog.cancel();
											dialog.dismiss();
										}
									}).create();

					confirmDialog.show();

				} else {

					openFile(adapter.getFileItem(position).getPath());
				}

			}
		});

		fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				final String name = adapter.getFileItem(position).getName();

				deleteDialog = new AlertDialog.Builder(BookMyFiles.this)
						.setTitle(getResources().getString(R.string.del_name))
						.setMessage(getResources().getString(R.string.del_yes) + name)
						.setPositiveButton(R.string.yes_ap,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										// Link entries only change the stored link list; the file
										// they point to is left on disk.
										if (adapter
												.getFileItem(position)
												.isSelected()) {
											int i = 0;

											for (BookmarkEntry bookmark : bookLinks) {
												if (adapter
														.getFileItem(position)
														.getPath()
														.equals(bookmark.getPath()))
													break;

												i++;
											}
											// no matching link: the first entry is removed
											if (i >= bookLinks.size()) {
												i = 0;
											}
											bookLinks.remove(i);

											try {
												BookmarkStore.writeLinks(bookLinks);
											} catch (IOException e) {
												e.printStackTrace();
											}
										} else {

											// Rebuilds the file's location from folderPath and its
											// name, since folder files live directly in that
											// folder.
											File dir = new File(
													folderPath
															+ "/"
															+ adapter
															.getFileItem(
																	position)
															.getName());

											// FileDeleter runs on its own thread so the UI does
											// not wait; the item is removed from the list below
											// without waiting for the delete to finish.
											FileDeleter del = new FileDeleter(
													dir);

											(new Thread(del)).start();

										}

										if (adapter.getFileItem(position)
												.getType().equals("pdf")) {

											String filename = adapter
													.getFileItem(position)
													.getName();
											String pdf_name = filename.replace(
													filename.substring(filename
															.lastIndexOf("."))
															.toLowerCase(),
													"");

											File delFile = new File(
													tempFolder
															+ "/"
															+ pdf_name
															+ "_bookmark.xml");

											if (delFile.exists())
												delFile.delete();

											File page = new File(tempFolder
													+ "/" + pdf_name
													+ "_page.xml");
											if (page.exists()) {
												page.delete();
											}
										}

										adapter.remove(adapter
												.getFileItem(position));
										adapter.notifyDataSetChanged();
										// Once the last item is gone, the empty message is shown
										// again, the same as on an empty load.
										if (adapter.isEmpty()) {
											emptyView
													.setVisibility(View.VISIBLE);
										}

										dialog.cancel();
										dialog.dismiss();
									}
								})
						.setNegativeButton(R.string.no_ap,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										dialog.dismiss();

									}
								}).create();
				deleteDialog.show();
				// Returning true consumes the long press, so the normal click listener does not
				// also open the item.
				return true;
			}
		});
	}

	// открыть файл
	private void openFile(String pathFile) {

		// Opening is refused while the copy service reports this file name as being copied.
		if (isCopyInProgress(pathFile)) {

			showMessage(getString(R.string.is_copy));

		} else {

			int indexDot = pathFile.lastIndexOf(".");
			String ext = pathFile.substring(indexDot).toLowerCase();
			Intent intent = new Intent();

			switch (ext) {
				case ".html":
				case ".htm":
				case ".shtml":
				case ".css":
				case ".xml":
					intent.putExtra("index", 3002);
					intent.putExtra("url_link", pathFile);
					// KitKat and later use ElBookView4; older versions use ElBookView, and both
					// receive the same extras.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						intent.setClass(BookMyFiles.this, ElBookView4.class);
					} else {
						intent.setClass(BookMyFiles.this, ElBookView.class);
					}
					startActivity(intent);
					break;
				case ".pdf":
					// On Lollipop and later, the preference chooses an external viewer; otherwise
					// PdfValidator must accept the file before the in-app MyPdfActivity is
					// started. Older versions always use an external viewer.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (prefs.getBoolean("pdf_viewer_preference", false)) {
							openPdf(pathFile);
						} else {
							if (PdfValidator.openPdf(pathFile)) {
								Intent startPdfViewer = new Intent(BookMyFiles.this, MyPdfActivity.class);
								startPdfViewer.putExtra("pdf_path", pathFile);
								startPdfViewer.putExtra("folder_name", "temp");
								startPdfViewer.putExtra("flag", false);
								startActivity(startPdfViewer);
							} else {
								showMessageDialog(getString(R.string.pdf_book_not_read));
							}
						}
					} else {
						openPdf(pathFile);
					}
					break;
				case ".jpg":
				case ".png":
				case ".gif":
					openScreenshots(pathFile, false);
					break;
				default:
					openInOtherApp(pathFile);
					break;
			}

		}
	}

	/**
	 * Shares the file through a FileProvider content URI with read permission granted; a missing
	 * file does nothing, and when no app can handle PDFs a toast is shown.
	 */
	private void openPdf(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			Uri uri = FileProvider.getUriForFile(BookMyFiles.this, "buba.electric.mobileelectricianvider", file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(BookMyFiles.this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The dialog cannot be cancelled by back or by tapping outside, so onDone only runs after the
	 * user presses the button.
	 */
	private void showMessageDialog(String message) {
		confirmDialog = new AlertDialog.Builder(BookMyFiles.this)
				.setCancelable(false).setMessage(message)
				.setPositiveButton(R.string.yes_ap,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								onDone();
							}
						}).create();
		confirmDialog.show();
	}

	/**
	 * The MIME type is looked up from the extension of the content URI string; an unknown
	 * extension yields a null type, which is passed on as is.
	 */
	private void openInOtherApp(String path) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = FileProvider.getUriForFile(BookMyFiles.this, "buba.electric.mobileelectricianvider", new File(path));
			String type = MimeTypeMap.getFileExtensionFromUrl(data.toString());
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
			intent.setDataAndType(data, type);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(BookMyFiles.this, "No Application Available to View file", Toast.LENGTH_SHORT).show();
		}
	}

	// проверяем, идет ли копирование файла в данный момент
	private boolean isCopyInProgress(String pathfile) {

		boolean status = false;
		File file = new File(pathfile);
		String name = file.getName();
		SharedPreferences prefs = getSharedPreferences(
				getString(R.string.copy_service), Context.MODE_PRIVATE);
		if (prefs.getString("copy_file", "").equals(name)
				&& prefs.getBoolean("copy_status", false)) {
			status = true;
		}

		return status;
	}

	/**
	 * Only sets up views and paths; the list itself is filled in onStart so it refreshes whenever
	 * the activity returns, e.g. after using FileChooser.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.hand_book_other);

		Toolbar mToolbar = findViewById(R.id.mix_toolbar);
		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(R.string.hand_my_folder));
		}

		folderPath = MyApplication.getDataRoot()
				+ "/MobileElectrician/HandBook/"
				+ getResources().getString(R.string.hand_my_folder);

		showView(R.id.explorer_button);

		final ImageButton explButton = findViewById(R.id.explorer_button);
		explButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The chooser only opens when storage permission is granted; otherwise the tap
				// does nothing here.
				if (hasStoragePermission()) {
					Intent intent = new Intent(BookMyFiles.this,
							FileChooser.class);
					startActivity(intent);
				}

			}
		});

		emptyView = findViewById(R.id.expl_txt_start);
		fileList = findViewById(R.id.listother);
	}

	/**
	 * Closes any open dialog before the activity's window goes away.
	 */
	@Override
	public void onDestroy() {
		if (deleteDialog != null) {
			deleteDialog.cancel();
			deleteDialog.dismiss();
		}
		if (confirmDialog != null) {
			confirmDialog.cancel();
			confirmDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		// Without storage permission the activity closes instead of listing. Missing links are
		// pruned before loadFileList reads them, so dead links are dropped from storage on each
		// start.
		if (hasStoragePermission()) {
			BookmarkStore.removeMissingLinks();
			loadFileList(new File(folderPath));
		} else
			finish();

		super.onStart();
	}

}
