/*
 * Sends the search query to the handbook server's search script and rebroadcasts each hit it
 * returns. onHandleIntent normalises the text, turns the word and regex switches into yes/no
 * strings and loads the per-book preferences into savedFinds. runSearch then posts all of these as
 * form fields. Each element of the JSON data array is broadcast with end_find 0, and a final
 * broadcast with -1 follows even when the request or parsing fails.
 */
package buba.electric.mobileelectrician.search;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import buba.electric.mobileelectrician.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Поиск по справочнику (онлайн)
 */

public class FindOnlineService extends IntentService {

    /**
     * Uses the same extras as the offline service, under a different action.
     */
    public static final String BROADCAST_ACTION = FindOnlineService.class.getSimpleName()+".broadcast";
    private String findText;
    private String wordFlag;
    private String regFlag;
    /**
     * False when the find preferences are empty. runSearch then sends all=true instead of per-book
     * fields.
     */
    private boolean hasSaved = false;
    private ArrayList<SavedFind> savedFinds = new ArrayList<>();

    public FindOnlineService() {
        super("FindOnlineService");
    }

    /**
     * One preference key and its value as a string, forwarded unchanged as a form field.
     */
    private class SavedFind{
        String key;
        String value;

        SavedFind(){
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        String getValue() {
            return value;
        }

        void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Uses the same rule as the offline search: ru if any character lies outside the listed Latin
     * blocks, en otherwise. The result is sent as lang.
     */
    private String detectLanguage(String text) { //determine text language
        String lang = "en";
        for (Character currentChar : text.toCharArray()) {
            if (Character.UnicodeBlock.of(currentChar) != Character.UnicodeBlock.BASIC_LATIN
                    && Character.UnicodeBlock.of(currentChar) != Character.UnicodeBlock.LATIN_1_SUPPLEMENT
                    && Character.UnicodeBlock.of(currentChar) != Character.UnicodeBlock.LATIN_EXTENDED_A
                    && Character.UnicodeBlock.of(currentChar) != Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL
                    && Character.UnicodeBlock.of(currentChar) != Character.UnicodeBlock.LATIN_EXTENDED_B
                    && Character.UnicodeBlock.of(currentChar) != Character.UnicodeBlock.COMBINING_DIACRITICAL_MARKS) {
                lang = "ru";
                break;
            }
        }
        return lang;
    }

    private void broadcastResult(String result, String url, int end){
        Intent i = new Intent(BROADCAST_ACTION);
        i.putExtra("search_text", result);
        i.putExtra("search_url", url);
        i.putExtra("end_find", end);
        sendBroadcast(i);
    }

    /**
     * Rebuilds savedFinds on each request, so entries from an earlier intent do not carry over.
     * Values of any type are sent through toString; for example, boolean false becomes "false".
     */
    private void loadSavedFinds() {
        SharedPreferences hpref = getSharedPreferences(getString(R.string.find_save_name), Context.MODE_PRIVATE);
        Map<String, ?> allEntries = hpref.getAll();
        savedFinds.clear();
        if (allEntries.isEmpty()) {
            hasSaved = false;
        } else {
            hasSaved = true;
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String val = entry.getValue().toString();
                SavedFind find = new SavedFind();
                find.setKey(entry.getKey());
                find.setValue(val);
                savedFinds.add(find);
            }
        }
    }

    final void runSearch(){
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        ResponseHandler<String> response = new BasicResponseHandler();

        // The handbook.server system property can replace the base URL.
        HttpPost httpPost = new HttpPost(System.getProperty("handbook.server", "http://www.handbook-site.example") + "/handbook/search.php");

        // Capacity 4 covers the fixed fields; the saved entries follow them.
        List nameValuePairs = new ArrayList(4 + savedFinds.size());
        nameValuePairs.add(new BasicNameValuePair("reg_find", findText.replaceAll("[\\s&&[^\r?\n]]{2,}", " ").trim())); //remove multiple spaces
        nameValuePairs.add(new BasicNameValuePair("lang", detectLanguage(findText)));
        nameValuePairs.add(new BasicNameValuePair("word", wordFlag));
        nameValuePairs.add(new BasicNameValuePair("reg", regFlag));

        if (hasSaved) {
            for (int i = 0; i < savedFinds.size(); i++)
                nameValuePairs.add(new BasicNameValuePair(savedFinds.get(i).getKey(), savedFinds.get(i).getValue()));
        } else nameValuePairs.add(new BasicNameValuePair("all", "true"));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
        }

        String responseData = "";
        try {
            // Network errors, and a non-2xx status (which BasicResponseHandler throws for), leave
            // responseData empty. The JSON parse then fails and only the end marker is sent.
            responseData = httpClient.execute(httpPost, response);
        } catch (IOException ex) {
        }

        try {
            JSONArray dataArray;
            // Expects an object with a data array whose elements carry findStr and findUrl. A
            // malformed element stops the loop, but hits already sent remain.
            JSONObject baseJsonObject = new JSONObject(responseData);
            dataArray = baseJsonObject.getJSONArray("data");
            for (int j = 0; j < dataArray.length(); j++) {
                broadcastResult(dataArray.getJSONObject(j).getString("findStr"),dataArray.getJSONObject(j).getString("findUrl"), 0);
            }
        } catch (JSONException ex) {
        }
        httpClient.getConnectionManager().shutdown();
        // Sent on every path, so receivers can always stop waiting.
        broadcastResult("","", -1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        findText = intent.getStringExtra("find_text");
        findText = findText.replaceAll("[\\s&&[^\r?\n]]{2,}", " ").trim();

        SharedPreferences setpref = getSharedPreferences(getString(R.string.search_save_name), Context.MODE_PRIVATE);
        boolean flag = setpref.getBoolean("ch_word", false);
        // The server receives the switches as the strings yes or no.
        if(flag) wordFlag = "yes"; else wordFlag = "no";
        flag = setpref.getBoolean("ch_reg", false);
        if(flag)  regFlag = "yes"; else regFlag = "no";
        loadSavedFinds();
        runSearch();
    }
}
