/*
 * Serves a bundled script asset as a file when a URI ending in a .js name is opened. openFile
 * splits the last path segment at dots, and when the part after the first dot is "js" (any case)
 * it copies the asset stream into a cache temp file through copyStreamToTempFile. It then returns
 * a read-only descriptor to that file. Query, insert, update, delete and getType all throw
 * UnsupportedOperationException.
 */
package buba.electric.mobileelectrician.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileContentProvider extends ContentProvider
{
	
	/**
	 * Returns a new cache-directory file holding everything read from in, or null if the file
	 * cannot be created or a write fails midway. File.createTempFile rejects prefixes shorter than
	 * three characters, so "tmp" is appended, turning prefix "a" into "atmp".
	 */
	public File copyStreamToTempFile(InputStream in, String prefix, String suffix)
	{
		File tmp = null;
		
		try
		{
			tmp = File.createTempFile(prefix.length() < 3 ? prefix + "tmp" : prefix, suffix, getContext().getCacheDir());
		}
		catch (IOException e) {}
		
		if(tmp != null)
		{
			tmp.deleteOnExit();
		}
		
		FileOutputStream out = null;
		
		try
		{
			if(tmp != null) out = new FileOutputStream(tmp);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		byte[] buffer = new byte[1024];
		int count;

		try
		{
			while((count = in.read(buffer)) != -1)
			{
				if(out != null)
				{
					try
					{
						out.write(buffer, 0, count);
					} catch (IOException e)
					{
						e.printStackTrace();
						// A partly written copy is deleted and null is returned rather than a
						// truncated file.
						tmp.delete();
						tmp = null;
						break;
					}
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally {
			try
			{
				// The input stream is closed here on both success and read failure.
				in.close();
			}
			catch (IOException e) {}
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e) {}
			}
		}

		return tmp;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	public boolean onCreate() {
		return(true);
	}

	// Any requested ".js" file is served from the bundled highlight script asset
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		ParcelFileDescriptor pfd = null;

		// For "my.script.js" the split gives {"my", "script", "js"}, so ext is "script" and
		// nothing is served; only the text between the first and second dot is checked.
		String[] parts = uri.getLastPathSegment().split("\\.");
		
		String name = parts[0];
		String ext = parts.length > 1 ? parts[1] : "";
		
		if(ext.equalsIgnoreCase("js"))
		{		
			InputStream is = null;
			
			try
			{
				is = getContext().getAssets().open("my_highlight.js");
			} catch(IOException e)
			{
				e.printStackTrace();
			}

			File path = copyStreamToTempFile(is, name, ext);

			try
			{
				// The descriptor is read-only whatever mode was requested; pfd stays null for
				// other extensions or a failed copy.
				pfd = path != null ? ParcelFileDescriptor.open(path, ParcelFileDescriptor.MODE_READ_ONLY) : null;
			} catch (FileNotFoundException e) {}
		}

		return pfd;
	}

	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
}
