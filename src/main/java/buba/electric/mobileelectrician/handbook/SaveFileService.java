/*
 * Saves one web page and its images for offline reading. onHandleIntent runs on the IntentService
 * worker thread. It first stores the page as index.html in a folder named by the "fname" extra,
 * under "ziploc" plus the hand_other_name string. It then downloads each image URL into the same
 * folder under its matching resource name. The success toast appears only when both steps succeed;
 * any failure shows the error toast, and files already written stay on disk.
 */
package buba.electric.mobileelectrician.handbook;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class SaveFileService extends IntentService {

    public SaveFileService() {
        super("SaveFileService");
    }

    /**
     * Any non-2xx status, such as 404 (404/100 = 4), returns false before anything is written; a
     * network or file error also yields false.
     */
    private boolean downloadPage(String fname, String furl, String savePath) {
        HttpClient httpClient = new DefaultHttpClient();
        BasicHttpContext localContext = new BasicHttpContext();
        HttpGet httpGet = new HttpGet(furl);
        boolean ok = false;
        try {
            HttpResponse response = httpClient.execute(httpGet, localContext);
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                return ok;
            }
            ensureDirectory(savePath + getResources().getString(R.string.hand_other_name) + "/" + fname);
            FileOutputStream fos = new FileOutputStream(savePath + getResources().getString
                    (R.string.hand_other_name) + "/" + fname + "/index.html");
            try {
                response.getEntity().writeTo(fos);
                fos.flush();
            } finally {
                fos.close();
            }
            ok = true;
        } catch (Exception e) {
            return ok;
        }
        return ok;
    }

    /**
     * urls and resNames are paired by index; if resNames is shorter, the missing index throws and
     * the call returns false. The first failure stops the loop, and images already saved remain.
     * An empty url list returns true.
     */
    private boolean downloadImages(String fname, ArrayList<String> urls, ArrayList<String> resNames, String savePath) {
        boolean ok = false;
        for (int i = 0; i < urls.size(); i++) {
            HttpClient httpClient = new DefaultHttpClient();
            BasicHttpContext localContext = new BasicHttpContext();
            HttpGet httpGet = new HttpGet(urls.get(i));
            try {
                HttpResponse response = httpClient.execute(httpGet, localContext);
                ensureDirectory(savePath + getResources().getString(R.string.hand_other_name) + "/" + fname);
                String location = savePath + getResources().getString(R.string.hand_other_name) + "/" + fname +
                        "/" + resNames.get(i);
                FileOutputStream fos = new FileOutputStream(location);
                try {
                    response.getEntity().writeTo(fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                return ok;
            }
        }
        ok = true;
        return ok;
    }

    /**
     * Creates the folder with any missing parents, plus an empty .nomedia file, which tells
     * Android's media scanner to skip the folder so saved images stay out of galleries.
     */
    private void ensureDirectory(String path) throws IOException {
        File dirs = new File(path);
        if (!dirs.isDirectory()) {
            dirs.mkdirs();
        }
        File file = new File(path + "/.nomedia");
        if (!file.exists()) {
            file.createNewFile();
        }
    }

    public void showToast(final String message) {
        final SaveFileService service = this;
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(service, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean ok;
        // flag records how far the work got: 0 means the page failed, 1 means the page was saved
        // but the images failed, 2 means both were saved; only 2 counts as success.
        int flag = 0;

        ok = downloadPage(intent.getStringExtra("fname"), intent.getStringExtra("furl"), intent.getStringExtra
                ("ziploc"));
        if (ok) {
            flag = 1;
            ok = downloadImages(intent.getStringExtra("fname"), intent.getStringArrayListExtra("urlAdress"),
                    intent.getStringArrayListExtra("resname"), intent.getStringExtra("ziploc"));
            if (ok) {
                flag = 2;
            }
        }
        if (flag == 2) {
            showToast(MyApplication.getInstance().getResources().getString(R.string.hand_save_ok));
        } else {
            showToast(MyApplication.getInstance().getResources().getString(R.string.hand_save_err));
        }
    }

}
