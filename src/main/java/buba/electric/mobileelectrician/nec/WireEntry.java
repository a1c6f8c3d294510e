/*
 * Serializable record of one wire entry: a label, a count, a selected flag, and a size given
 * either as an index or as a name.
 */
package buba.electric.mobileelectrician.nec;

import java.io.Serializable;

class WireEntry implements Serializable{
    private String label; // label
    private int sizeIndex=0; // size index
    private String sizeName=""; // size name
    private int count;
    /**
     * Set only through a constructor; there is no setter.
     */
    private boolean selected;

    /**
     * Sets the size by index; sizeName stays "".
     */
    WireEntry(int size, int counts, String lbl, boolean par){
        label = lbl;
        count = counts;
        sizeIndex = size;
        selected = par;
    }

    /**
     * Sets the size by name; sizeIndex stays 0, so getSizeIndex alone cannot tell this entry from
     * one built with index 0.
     */
    WireEntry(String sname, int counts, String lbl, boolean par){
        label = lbl;
        count = counts;
        sizeName = sname;
        selected = par;
    }

    int getSizeIndex(){
        return sizeIndex;
    }

    void setSizeIndex(int sizeIndex) {
        this.sizeIndex = sizeIndex;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    int getCount(){
        return count;
    }

    void setCount(int count) {
        this.count = count;
    }

    void setSizeName(String sizeName) {
        this.sizeName = sizeName;
    }

    public String getLabel(){
        return label;
    }

    String getSizeName(){
        return sizeName;
    }

    public boolean isSelected() {
        return selected;
    }
}
