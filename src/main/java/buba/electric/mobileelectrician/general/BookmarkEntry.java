package buba.electric.mobileelectrician.general;

/**
 * One linked document of BookmarkStore: its path, its file name and the size text shown with it.
 */
public class BookmarkEntry {

    private String path;
    private String name;
    private String size;

    public BookmarkEntry(String pathPar, String namePar, String sizePar) {
        path = pathPar;
        name = namePar;
        size = sizePar;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }
}
