/*
 * Searches the local handbook HTML pages with a regular expression on the IntentService worker
 * thread and reports each hit by broadcast. onHandleIntent collapses spaces in the query and wraps
 * it into a regex according to the word and regex switches in preferences. The result goes into
 * searchPattern, which every later step reads. collectHtmlFiles picks .html and .shtml files from
 * book folders whose list.xml language matches the query and which are enabled in preferences.
 * search then reads each page, strips its tags and extracts a snippet; each hit is sent with
 * end_find 0, a full or cancelled pass sends -1, and finding no files sends -2.
 */
package buba.electric.mobileelectrician.search;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;

import buba.electric.mobileelectrician.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import buba.electric.mobileelectrician.general.MyApplication;

/**
 * Поиск по справочнику (офлайн)
 */

public class FindOfflineService extends IntentService {

    /**
     * Action used by every broadcast here. Receivers read the search_text, search_url and end_find
     * extras.
     */
    public static final String BROADCAST_ACTION = FindOfflineService.class.getSimpleName() + ".broadcast";
    final private ArrayList<Object> results = new ArrayList<>();
    /**
     * Set by onHandleIntent before search runs. Both collectHtmlFiles and extractSnippet depend on
     * it.
     */
    private String searchPattern;
    /**
     * Root folder holding one folder per book. readBookLanguage looks for a list.xml file inside
     * each book folder.
     */
    private String handbookDir = MyApplication.getDataRoot() + "/MobileElectrician/HandBook/";
    private ArrayList<String> htmlFiles = new ArrayList<>();
    /**
     * onDestroy sets this on the main thread while the search loop reads it on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled = false;

    public FindOfflineService() {
        super("FindOfflineService");
    }

    private void broadcastResult(String result, String url, int end){
        Intent i = new Intent(BROADCAST_ACTION);
        i.putExtra("search_text", result);
        i.putExtra("search_url", url);
        i.putExtra("end_find", end);
        sendBroadcast(i);
    }

    /**
     * Scans one level of book folders only. Files lying directly in the root are not added.
     * Returns true when at least one page was found.
     */
    private boolean collectHtmlFiles(String directoryName) {
        File directory = new File(directoryName);
        htmlFiles.clear();

        if (directory.isDirectory()) {
            for (File current: directory.listFiles()){
                // Folders named temp, MIX and Screenshots are never searched.
                if ( current.isDirectory() && ((current.getName().equals("temp")) || (current.getName().equals("MIX")) || (current.getName().equals("Screenshots")))) continue;
                // A book is searched only when its list.xml language equals the query's and its
                // preference flag is true. A book whose language reads as empty never equals en or
                // ru, so it is skipped.
                if(current.isDirectory() && (!readBookLanguage(current.getName()).equals(detectLanguage(searchPattern)) || !getSavedFlag(current.getName()).equals("true"))) continue; //search only selected books in this language
                if(current.isDirectory()){
                    // An exception while listing or reading one folder skips only that folder.
                    try {
                        for (File this_name: current.listFiles()) {
                            String name = this_name.getName();
                            if (name.endsWith(".html") || name.endsWith(".shtml"))
                                htmlFiles.add(this_name.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return (htmlFiles.size() > 0);
    }

    /**
     * Reads with the platform default charset and joins lines without separators, so line breaks
     * vanish. An IOException during reading yields an empty string.
     */
    private String readFile(String path) throws FileNotFoundException {
        File fl = new File(path);
        FileInputStream fin = new FileInputStream(fl);
        InputStreamReader streamReader = new InputStreamReader(fin);
        BufferedReader reader = new BufferedReader(streamReader, 8192);
        StringBuilder sb = new StringBuilder();
        String line;
        String ret = "";
        try {
            while ((line = reader.readLine()) != null) sb.append(line);
            ret = sb.toString();
        } catch (IOException e) {
        } finally {
            try { reader.close(); } catch (IOException e) { }
        }
        return ret;
    }

    /**
     * Replaces each tag, non-breaking space entity and newline with one space. It then collapses
     * runs of two or more whitespace characters, other than carriage returns and line feeds, into
     * one space. Example: <p>Cable&nbsp;size</p> becomes " Cable size ".
     */
    private String stripTags(String source){
        Pattern pat = Pattern.compile("<[^>]+>|&#160;|&nbsp;|\\n");
        Matcher matcher = pat.matcher(source);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) matcher.appendReplacement(sb, " ");
        matcher.appendTail(sb);
        String result = sb.toString();
        result = result.replaceAll("[\\s&&[^\r?\n]]{2,}", " ");
        return result;
    }

    /**
     * Returns an empty string when searchPattern does not match. Otherwise it returns the page's
     * first 50 characters in bold italics, then up to 40 characters before and 100 after the first
     * match. Example: a match at 10 to 15 in a 500-character page gives start 0 and end 115.
     */
    private String extractSnippet(String srch){
        String result ="";
        // Compiled once per page. An invalid user regex throws here, and search catches that for
        // each file.
        Pattern pat = Pattern.compile(searchPattern);
        Matcher matcher = pat.matcher(srch);
        int start=0, end=0;
        if(matcher.find()){
            try{
                if(matcher.start()>40) start = matcher.start() - 40;
                else {
                    int count_start = matcher.start();
                    start = matcher.start() - count_start;
                    if(count_start<0) start=0;
                }

                if((matcher.end()) < (srch.length()-100))end = matcher.end()+100;
                else end = matcher.end()+(srch.length()-matcher.end());
            }catch (Exception e){
            }
            result = "<b><i>" + srch.substring(0,Math.min(50, srch.length())) + "</i></b>...<br /><br />..." + srch.substring(start, end) + "...";
        }
        return result;
    }

    /**
     * Returns null after a full or cancelled pass and an empty string when no files qualified.
     * onHandleIntent sends the -1 end marker only for null.
     */
    final String search(String directoryName) {
        if (collectHtmlFiles(directoryName)) {
            for (int i = 0; i <htmlFiles.size(); i++) {
              // Cancellation is checked between files, not while a file is being read.
              if(cancelled) return null;

                try {
                    String file = readFile(htmlFiles.get(i));
                    file = stripTags(file);
                    String snippet = extractSnippet(file);
                    if(!snippet.equals("")) broadcastResult(snippet, htmlFiles.get(i), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else{
            broadcastResult("","", -2);
            return "";
        }
        return null;
    }

    /**
     * Without the regex switch the query is still used as a regex, but case-insensitively; the
     * word switch wraps it in \b boundaries. Example: cable with only the word switch becomes
     * (?i)\bcable\b, while with both switches it becomes \bcable\b and matching is case-sensitive.
     */
    private String buildPattern(String srch){
        SharedPreferences setpref = getSharedPreferences(getString(R.string.search_save_name), Context.MODE_PRIVATE);
        boolean wordFlag = setpref.getBoolean("ch_word", false);
        boolean regFlag = setpref.getBoolean("ch_reg", false);
        String result = srch;
        if(!wordFlag && !regFlag) result = "(?i)" + srch;
        else if(wordFlag && !regFlag) result =  "(?i)\\b" + srch + "\\b";
        else if(!wordFlag && regFlag) result = srch;
        else if(wordFlag && regFlag) result =  "\\b" + srch + "\\b";

        return result;
    }

    /**
     * Returns ru as soon as any character lies outside the listed Latin and combining-diacritic
     * blocks, and en otherwise. Example: кабель gives ru, while cable and empty text give en.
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

    /**
     * Looks up the book folder name among all entries in the search preferences. No entries at
     * all, or no entry for that book, count as enabled ("true").
     */
    private String getSavedFlag(String book) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.search_save_name), Context.MODE_PRIVATE);
        Map<String, ?> allEntries = settings.getAll();
        if (allEntries.isEmpty()) return "true";
        else for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if(entry.getKey().equals(book)) return entry.getValue().toString();
        }
        return "true";
    }

    /**
     * Returns the detected language of the first attribute of the first book_file element in the
     * book's list.xml. It returns empty when the file or the element is missing or parsing fails.
     */
    private String readBookLanguage(String dir){
        String result = "";
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            File file = new File(handbookDir + dir + "/list.xml");
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                try {
                xpp.setInput(new InputStreamReader(fis));
                results.clear();

                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                        String tagname = xpp.getName();
                        // Returning here still closes the stream through the finally block.
                        if(tagname.equals("book_file")) return detectLanguage(xpp.getAttributeValue(0));
                    }
                    xpp.next();
                }
                } finally {
                    fis.close();
                }
            }
        }catch (Exception e){
            result = "";
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes the loop in search stop before the next file.
        cancelled = true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // find_text must be present; a null extra would make the replaceAll call below throw.
        String pattern = intent.getStringExtra("find_text");
        pattern = pattern.replaceAll("[\\s&&[^\r?\n]]{2,}", " ");
        pattern = pattern.trim();
        pattern = pattern.trim();
        pattern = buildPattern(pattern);
        searchPattern = pattern;

        if(search(handbookDir)==null) broadcastResult("","", -1);
    }
}
