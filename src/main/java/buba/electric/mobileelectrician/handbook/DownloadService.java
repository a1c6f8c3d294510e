/*
 * Downloads a handbook zip archive over HTTP and unpacks it into a book folder, reporting progress
 * to the UI through broadcasts. Each request's extras are copied into fields that downloadFile and
 * extractZip then read. Operation 0 downloads and then extracts, and operation 1 only extracts an
 * archive already on disk. An existing partial archive is resumed with a Range request.
 * Cancellation works through a volatile flag that onDestroy sets and the read loop checks. Toasts
 * are posted to the main looper because onHandleIntent runs on the worker thread.
 */
package buba.electric.mobileelectrician.handbook;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import buba.electric.mobileelectrician.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class DownloadService extends IntentService {
    	
	/**
	 * Receivers filter on this action and read the "progress" and "who" extras.
	 */
	public static final String 
		broadcastAction = DownloadService.class.getSimpleName()+".broadcast";
	
	/**
	 * Shared by download and extraction, so the final "installed" broadcast repeats the last
	 * percent reached.
	 */
	private int progress = 0;
	private String fileName;
	
	private String url;
	private String zipPath;
	private String dirPath;
	
	/**
	 * Volatile because onDestroy sets it on the main thread while the download loop reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled=false;
	
    public DownloadService() {
        super("DownloadService");
    }
    
    /**
     * Codes used for who in this class are 0 downloading, 1 extracting, 2 installed, 3 cancelled
     * and 4 timed out.
     */
    private void  broadcastProgress(int progr, int who) {	
	
		Intent broadcastIntent = new Intent(broadcastAction);
		broadcastIntent.putExtra("progress", progr);
		broadcastIntent.putExtra("who", who);
		sendBroadcast(broadcastIntent);
	}
    
    private boolean downloadFile() {
		  
		URL url1;
		HttpURLConnection urlConnection = null;
		InputStream inStream=null;
		FileOutputStream outputStream = null;
		 
		try {			 
			makeDirs(dirPath+"/temp");
			long downloadedSize = 0L;
			
			File file = new File(zipPath);
			
			url1 = new URL(url);
			urlConnection = (HttpURLConnection) url1.openConnection();
			
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(15000);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Accept-Encoding", "");
			//Start if file exist
			int fileLength = 0;
			if(file.exists()) {
				 // The bytes already on disk become the resume offset, so a 4000-byte partial file
				 // sends "bytes=4000-".
				 downloadedSize=(int) file.length();
				 urlConnection.setRequestProperty("Range", "bytes=" + (downloadedSize)+ "-");
				 
				 // Append mode keeps the partial bytes, and the range reply is added after them.
				 outputStream=new FileOutputStream(zipPath, true);
				 urlConnection.connect();
				 // A full 200 reply carries the whole file, so it is written from the start.
				 if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					 outputStream.close();
					 outputStream=new FileOutputStream(zipPath);
					 downloadedSize=0L;
				 }
				 // A 206 reply's length covers only the remainder, so the bytes on disk are added
				 // back: 4000 + 6000 gives a total of 10000.
				 fileLength = urlConnection.getContentLength();
				 fileLength=fileLength+(int)downloadedSize;
			} else {	
				 urlConnection.setRequestProperty("Range", "bytes=0-");
				 outputStream=new FileOutputStream(zipPath);
				 urlConnection.connect();
				 fileLength = urlConnection.getContentLength();
			}
			// Keeps the percent division below from dividing by zero.
			if(fileLength == 0) fileLength = 1;		
			inStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
			
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			
			while ((bufferLength = inStream.read(buffer)) != -1) {
				downloadedSize += bufferLength;
				// Checked after a chunk is read but before it is written, so that chunk is
				// dropped. The partial file stays on disk and a later request resumes from it.
				if(cancelled==true) {
					broadcastProgress(progress, 3);
					return false;
				}
				// For example, 5000 of 10000 bytes gives 50.
				progress = (int) (downloadedSize*100/fileLength);	
				broadcastProgress(progress, 0);
		    	outputStream.write(buffer, 0, bufferLength);
			}
			 
			outputStream.flush();
			outputStream.close();
			inStream.close();
			
		} catch (SocketTimeoutException e1) {
			// Only a timeout sends a broadcast. Other failures below only show a toast.
			broadcastProgress(progress, 4);
			showToast(fileName+"  "+getResources().getString(R.string.hand_err_timeout));
			return false;				
		} catch (Exception e2) {			
			showToast(fileName+"  "+getResources().getString(R.string.hand_error_download));			
			return false;
		} finally {				
			// The streams may already be closed by the success path, so errors from flushing or
			// closing again are ignored.
			if (outputStream != null) {
				try {
					outputStream.flush();
				} catch (IOException ex2) {}
				try {
					outputStream.close();
				} catch (IOException ex2) {}				
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException ex2) {}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}			
		return true;			 
 	}
    
    private void makeDirs(String dirName) {
    	
    	File f = new File(dirName);
    	if (!f.isDirectory()) {
    		f.mkdirs();
    	}
    }
    
    /**
     * The name is appended to base directly, as in extractZip, so base is expected to end with a
     * separator. Canonical paths resolve "..": with base "/a/b/", the name "../c" becomes "/a/c",
     * which lacks the prefix "/a/b/" and is rejected. The trailing separator on the prefix keeps
     * "/a/bc" from matching "/a/b".
     */
    private boolean isInsideDir(String base, String name) throws IOException {
    	String basePath = new File(base).getCanonicalPath();
    	String target = new File(base + name).getCanonicalPath();
    	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	return target.equals(basePath) || target.startsWith(prefix);
    }
    
    private boolean extractZip() {
    	int fileLength;
    	ZipFile zFile;
    	try {
    		// The archive is opened here only to count its entries for the percent. If it cannot
    		// be opened, the method returns false without any broadcast.
    		zFile = new ZipFile(zipPath);
    		
    	} catch (Exception e) {     		    		
    		return false;
    	}
    	
    	fileLength = zFile.size();
    	try {
    		zFile.close();
    	} catch (IOException e) {}
    	if(fileLength == 0) fileLength = 1;     
    	ZipInputStream is = null;
    	FileOutputStream fout = null;
    	try {
    		int count = 0;
			makeDirs(dirPath);
				
			FileInputStream fis = new FileInputStream(zipPath);	
			BufferedInputStream bis = new BufferedInputStream(fis);
			is = new ZipInputStream (bis); 
			          
	            ZipEntry ze; 
	            byte data[] = new byte[1024]; 
	          while ((ze = is.getNextEntry()) != null) { 	                      
	            String s1 = ze.getName();
	            // An entry that would land outside dirPath aborts extraction. The catch below
	            // returns false, keeping the archive and any files already written.
	            if (!isInsideDir(dirPath, s1)) {
	            	throw new IOException("Invalid entry: " + s1);
	            }
	            
	            if (ze.isDirectory()){
	            		makeDirs(dirPath+s1);
	            } else {
	            	count += 1;      
	            	// Only file entries are counted, but the total includes directory entries.
	            	progress = (int) ((count*100)/fileLength);
	            	broadcastProgress(progress, 1);
	    	        fout = new FileOutputStream(dirPath +s1);	    	         
		            int size;
		            while ((size = is.read(data)) > 0) {
		            	fout.write(data, 0, size); 
		            }
		            is.closeEntry();
	    	        fout.close();    	            	
	            }
	         } 
	    	 is.close();
	    	 // The archive is deleted only after every entry has been extracted.
	    	 new File(zipPath).delete();  
    	} catch (Exception e) { 
    		return false; 
    	} finally {
    		if (fout != null) {
    			try {
    				fout.close();
    			} catch (IOException e) {}
    		}
    		if (is != null) {
    			try {
    				is.close();
    			} catch (IOException e) {}
    		}
    	}     
    	return true;		      
	}
    
  public void showToast(final String hello) {
	
		final DownloadService viewContext = this;
	    // onHandleIntent runs off the main thread, so the toast is posted to the main looper.
	    Handler mHandler = new Handler(Looper.getMainLooper());
	    mHandler.post(new Runnable() {            	        
	          @Override
	          public void run() {
	                Toast toast = Toast.makeText(viewContext, hello, Toast.LENGTH_LONG);
	                toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
	                toast.show();            	        	            
	          } 
	    });         
	}
    
    @Override
    public IBinder onBind(Intent intent) {
            // Returns null because the service is only started with intents, never bound.
            return null;
    }
    
    @Override
  	public void onDestroy() {
  		super.onDestroy();
  		// Stops a running download at its next chunk.
  		cancelled =true;
  	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    		// These fields stay valid for the whole request because IntentService handles intents
    		// one at a time on its single worker thread.
    		fileName = intent.getStringExtra("fname");
    		url = intent.getStringExtra("fdpath");
    		zipPath = intent.getStringExtra("fzipname");
    		dirPath = intent.getStringExtra("dirname");    		
    		// A missing extra defaults to 0, which downloads and then extracts.
    		int operation = intent.getIntExtra("operation", 0);
    		
    		switch(operation) {
		    	case 0:
		    		if(downloadFile()) {
		    			if(extractZip()) {
		    				// Code 2 is sent only when extraction succeeds.
		    				broadcastProgress(progress, 2);
		    				showToast(fileName+"  "+getResources().getString(R.string.hand_msg_install));
		    			}
		    		}
		    		break;
		    	case 1: 
		    		if(extractZip()){
		    			broadcastProgress(progress, 2);
		    			showToast(fileName+"  "+getResources().getString(R.string.hand_msg_install));
		    		}
	    			break;
		    	default:
		    		break;
    		}
    }
       
}
