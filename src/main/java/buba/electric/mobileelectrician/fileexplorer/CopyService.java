/*
 * Copies one file on the service's worker thread and reports progress and the outcome.
 * onHandleIntent stores the source, destination and directory extras in fields, then calls
 * copyFile, which reads those fields. copyFile creates the directory, saves a busy flag and the
 * file name to shared preferences, streams the bytes in 1024-byte chunks and broadcasts a
 * percentage after each chunk. onHandleIntent then posts a result toast to the main thread and, on
 * success, clears the saved flag.
 */
package buba.electric.mobileelectrician.fileexplorer;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.MyApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyService extends IntentService {

    /**
     * Action of the progress broadcasts; FileChooser registers its receiver with an IntentFilter
     * on this exact string.
     */
    public static final String broadcastAction = CopyService.class.getSimpleName() + ".broadcast";

    /**
     * Filled from the intent extras at the start of each onHandleIntent call; IntentService
     * handles one intent at a time, so they hold a single request.
     */
    private String srcPath, dstPath, dirPath;
    /**
     * Kept as a field because onHandleIntent needs the file name after copyFile returns.
     */
    File sourceFile;

    public CopyService() {
        super("CopyService");
    }

    private void sendProgress(int progress){
        Intent intent = new Intent(broadcastAction);
        intent.putExtra("progress", progress);
        // The receiver reads the "progress" extra, defaulting to 0 when it is missing.
        sendBroadcast(intent);
    }

    private void saveStatus(boolean status, String path){
        // Status lives in a private preferences file named by R.string.copy_service; apply commits
        // in the background.
        SharedPreferences sp = getSharedPreferences(getString(R.string.copy_service), MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("copy_status", status);
        editor.putString("copy_file", path);
        editor.apply();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Returns true only when every byte was read and written. It returns false if the directory
     * can neither be found nor created (the saved status is then left untouched) or if opening,
     * reading or writing throws.
     */
    private boolean copyFile(){
        InputStream inStream = null;
        OutputStream outStream = null;
        long total = 0;
        long fLength;
        File dir = new File(dirPath);
        if (!(dir.isDirectory() || dir.mkdirs())) {
            return false;
        }
        sourceFile = new File(srcPath);
        // The status is set to true before copying starts. A successful copy in onHandleIntent,
        // or a failed copy below, sets it back to false.
        saveStatus(true, sourceFile.getName());
        fLength = sourceFile.length();
        try{
            inStream = new FileInputStream(srcPath);
            outStream = new FileOutputStream(dstPath);
            if(fLength == 0){
                // Prevents division by zero in the percentage; an empty file reads no bytes, so no
                // progress is sent for it.
                fLength = 1;
            }
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = inStream.read(buffer)) > 0){
                outStream.write(buffer, 0, length);
                total += length;
                // total*100 is computed as a long before dividing, so large files do not overflow.
                // Example: a 2560-byte file sends 40, 80 and then 100.
                sendProgress((int) (total*100/fLength));
            }
            inStream.close();
            outStream.close();
            return true;

        }catch(FileNotFoundException ex){
            saveStatus(false, sourceFile.getName());
            return false;
        }catch(IOException e){
            saveStatus(false, sourceFile.getName());
            return false;
        }finally{
            // Runs on every path, so the streams are also closed when an exception skips the
            // explicit close calls.
            closeQuietly(inStream);
            closeQuietly(outStream);
        }
    }

    /**
     * Accepts null and ignores any IOException thrown by close.
     */
    private static void closeQuietly(Closeable c){
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These keys match the extras that FileChooser.copyItem puts into the intent.
        srcPath = intent.getStringExtra("src_path");
        dstPath = intent.getStringExtra("dst_path");
        dirPath = intent.getStringExtra("dir_path");
        if(copyFile()){
            showToast(MyApplication.getInstance().getResources().getString(R.string.copy_yes));
            // On failure copyFile itself resets the status it saved.
            saveStatus(false, sourceFile.getName());
        }else {
            showToast(MyApplication.getInstance().getResources().getString(R.string.copy_no));
        }
    }

    /**
     * onHandleIntent runs on a worker thread, so the toast is built and shown through a Handler on
     * the main Looper.
     */
    public void showToast(final String toast)
    {
        final Runnable active = new Runnable() {
            public void run() {
                Toast toast1 = Toast.makeText(CopyService.this, toast, Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast1.show();

            }
        };
        new Handler(Looper.getMainLooper()).post(active);
    }

}
