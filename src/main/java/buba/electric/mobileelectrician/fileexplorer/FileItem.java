/*
 * Holds one list row's name, info text, absolute path, type tag and selected flag. Items compare
 * by lowercase name, which is what Collections.sort in FileChooser relies on.
 */
package buba.electric.mobileelectrician.fileexplorer;

public class FileItem implements Comparable
{
    private String name;
    private String info;
    private String type;
    private boolean selected;
    private String path;

    public FileItem(String name, String info, String p, String type, boolean selected) {
        this.name = name;
        this.info = info;
        this.selected = selected;
        this.path = p;
        this.type = type;
    }

    /**
     * Example: "apple" sorts before "Banana" because the names are compared as "apple" and
     * "banana". A null name on this item throws IllegalArgumentException.
     */
    public int compareByName(FileItem fileItem){
        if(this.name != null)
            return this.name.toLowerCase().compareTo(fileItem.getName().toLowerCase());
        else
            throw new IllegalArgumentException();
    }

    public String getName()
    {
        return name;
    }

    public String getInfo()
    {
        return info;
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Raw Comparable; any argument that is not a FileItem fails the cast with a
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o)
    {
        return this.compareByName((FileItem)o);
    }

    public String getType()
    {
        return type;
    }

    public boolean isSelected()
    {
        return selected;
    }
}
