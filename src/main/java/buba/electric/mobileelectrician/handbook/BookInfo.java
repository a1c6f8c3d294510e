/*
 * Holds one downloadable book as read from the catalog XML: its folder name, title, download path
 * and two sizes, with the sizes stored as text and turned into numbers only when read.
 */
package buba.electric.mobileelectrician.handbook;

class BookInfo {
    private String title; // название книги
    private String name; // имя папки книги
    private String url;  // путь для загрузки
    private String sizeMb;  // размер архива
    private String unpackedSizeMb; // размер распакованной книги

    /**
     * The arguments come in the order name, title, archive size, unpacked size, url; the third and
     * fourth are stored as size text.
     */
    BookInfo(String name, String title, String cls, String lessons, String url) {
        this.name = name;
        this.title = title;
        this.url = url;
        this.sizeMb = cls;
        this.unpackedSizeMb = lessons;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    // размер архива
    public double getSizeMb() {
        // A missing or malformed size such as null or "12,5" yields 0 instead of throwing; "12.5"
        // yields 12.5.
        double ret = 0;
        try {
            ret = Double.parseDouble(sizeMb);
        } catch (Exception ignored) {
        }
        return ret;
    }

    // размер книги
    public double getUnpackedSizeMb() {
        // Uses the same fallback as getSizeMb: any parse failure gives 0.
        double ret = 0;
        try {
            ret = Double.parseDouble(unpackedSizeMb);
        } catch (Exception ignored) {
        }
        return ret;
    }

    public String getUrl() {
        return url;
    }

}
