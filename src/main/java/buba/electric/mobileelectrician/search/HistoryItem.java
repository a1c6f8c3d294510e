/*
 * Holds one search history row as plain values: the row id plus five strings matching the Word,
 * page, Url, data and id_off columns. It is filled only through the constructor and is
 * Serializable.
 */
package buba.electric.mobileelectrician.search;

import java.io.Serializable;

public class HistoryItem implements Serializable {
    private long id;
    private String page;
    private String word;
    private String url;
    private String data;
    private String idOff;

    /**
     * Arguments come in the order id, word, page, url, data, idOff, the same order in which getAll
     * reads the columns.
     */
    public HistoryItem (long id, String txt, String pag, String url, String dat, String off) {
        this.id = id;
        word = txt;
        this.url = url;
        page = pag;
        data = dat;
        idOff = off;
    }

    public long getId() { 
	return id;
    }
    String getWord() {
	return word;
    }
    public String getPage() {
	return page;
    }
    public String getUrl() {
	return url;
    }

    String getIdOff() {
	return idOff;
    }
    public String getData() {
	return data;
    }
}
