/*
 * Keeps a list of document bookmarks as an XML file under the app's data root, and deletes the
 * per-document "_bookmark.xml" and "_page.xml" files in the same temp folder once the document
 * they point to is gone. readLinks and writeLinks are a matched pair: writeLinks stores each entry
 * as a "file" element with path, name and size attributes, and readLinks reads those three back by
 * position. removeMissingLinks reads the list, drops entries whose path no longer exists, deletes
 * their side files and writes the shorter list back. cleanOrphanPageFiles instead scans the temp
 * folder and uses readPageLink to find the document each page file refers to. All methods share
 * the two static paths below.
 */
package buba.electric.mobileelectrician.general;

import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class BookmarkStore {

    /**
     * Both paths are built once, when the class is first used, from MyApplication.getDataRoot(),
     * so that root must already be available by then.
     */
    private static String linksFilePath = MyApplication.getDataRoot() + "/MobileElectrician/HandBook/temp/fileLink.xml";
    private static String tempDirPath = MyApplication.getDataRoot() + "/MobileElectrician/HandBook/temp";

    /**
     * Returns a File made from the attribute at index 1 of the first "book_page" element, or null
     * if the file does not exist, has no such element, or any error is thrown while reading.
     */
    private static File readPageLink(File file) {
        File result = null;
        try {
            XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
            pullFactory.setNamespaceAware(true);
            XmlPullParser parser = pullFactory.newPullParser();

            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                try {
                parser.setInput(new InputStreamReader(fis));

                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    String name;
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        name = parser.getName();
                        if (name.equals("book_page")) {
                            result = new File(parser.getAttributeValue(1));
                            // Stops at the first matching element, so any later "book_page"
                            // elements are ignored.
                            break;
                        }
                    }
                    parser.next();
                }
                } finally {
                    fis.close();
                }
            }

        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * Returns an empty list when the links file does not exist, but null when reading or parsing
     * throws, so callers must check for null before using the result.
     */
    public static ArrayList<BookmarkEntry> readLinks() {
        ArrayList<BookmarkEntry> result = new ArrayList<>();
        try {
            XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
            pullFactory.setNamespaceAware(true);
            XmlPullParser parser = pullFactory.newPullParser();

            File f = new File(linksFilePath);

            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                try {
                parser.setInput(new InputStreamReader(fis));

                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    String name;
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        name = parser.getName();
                        if (name.equals("file")) {
                            // Attributes are read by index 0, 1, 2 as path, name and size, which
                            // matches the order writeLinks writes them in.
                            result.add(new BookmarkEntry(parser.getAttributeValue(0), parser.getAttributeValue(1), parser.getAttributeValue(2)));
                        }
                    }
                    parser.next();
                }
                } finally {
                    fis.close();
                }

            }
        } catch (Throwable t) {
            result = null;
        }
        return result;
    }

    /**
     * Creates the file if it is missing and returns without writing if that fails. Otherwise it
     * replaces the whole file with one "links" root holding a "file" element per entry, in list
     * order. An IOException from opening or closing the stream is passed to the caller.
     */
    public static void writeLinks(ArrayList<BookmarkEntry> links) throws IOException {
        File f = new File(linksFilePath);

        if (!f.exists()) {
            try {
                if (!f.createNewFile()) {
                    return;
                }
            } catch (IOException e) {
                return;
            }
        }
        FileOutputStream fos;
        fos = new FileOutputStream(f);
        XmlSerializer xmlSerializer = Xml.newSerializer();
        try {
            xmlSerializer.setOutput(fos, "UTF-8");

            xmlSerializer.startDocument(null, true);
            // Turns on indented output, so each element is written on its own line.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            xmlSerializer.startTag(null, "links");

            for (int i = 0; i < links.size(); i++) {
                xmlSerializer.startTag(null, "file");
                xmlSerializer.attribute(null, "path", links.get(i).getPath());
                xmlSerializer.attribute(null, "name", links.get(i).getName());
                xmlSerializer.attribute(null, "size", links.get(i).getSize());
                xmlSerializer.endTag(null, "file");
            }

            xmlSerializer.endTag(null, "links");
            xmlSerializer.endDocument();
            xmlSerializer.flush();

        } catch (Exception e) {
        }
        fos.flush();
        fos.close();
    }

    /**
     * Does nothing when readLinks returned null or an empty list. Otherwise the file is rewritten
     * even if no entry was removed.
     */
    public static void removeMissingLinks() {
        ArrayList<BookmarkEntry> links = BookmarkStore.readLinks();
        if (links != null && links.size() > 0) {
            for (int i = 0; i < links.size(); i++) {
                File f = new File(links.get(i).getPath());
                if (!f.exists()) {
                    String name = links.get(i).getName();
                    // The extension runs from the last dot. For example "Manual.pdf" gives ".pdf"
                    // and the base name "Manual", so the side files are temp/Manual_bookmark.xml
                    // and temp/Manual_page.xml.
                    String extension = name.substring(name.lastIndexOf("."));
                    name = name.replace(extension.toLowerCase(), "");
                    File bkdmark_for_delete = new File(tempDirPath + "/" + name + "_bookmark.xml");
                    if (bkdmark_for_delete.exists()) {
                        bkdmark_for_delete.delete();
                    }
                    File page_for_delete = new File(tempDirPath + "/" + name + "_page.xml");
                    if (page_for_delete.exists()) {
                        page_for_delete.delete();
                    }
                    links.remove(i);
                    // Steps the index back after a removal so the entry that shifted into slot i
                    // is checked too.
                    i--;
                }
            }
            try {
                BookmarkStore.writeLinks(links);
            } catch (IOException e) {
            }
        }
    }

    /**
     * A page file is deleted only when readPageLink finds a target in it and that target no longer
     * exists. Page files that cannot be read, or that have no "book_page" element, are kept.
     */
    public static void cleanOrphanPageFiles() {
        File dir = new File(tempDirPath);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files.length != 0) {
                for (File fl : files) {
                    if (fl.getAbsolutePath().endsWith("_page.xml")) {
                        File linkedFile = readPageLink(fl);
                        if (linkedFile != null && !linkedFile.exists()) {
                            // The matching bookmark file is found by swapping the suffix, so
                            // "Manual_page.xml" pairs with "Manual_bookmark.xml" in the same
                            // folder.
                            File bookmarkFile = new File(fl.getAbsolutePath().replace("_page.xml", "_bookmark.xml"));
                            if (bookmarkFile.exists()) {
                                bookmarkFile.delete();
                            }
                            fl.delete();
                        }
                    }
                }
            }
        }
    }
}
