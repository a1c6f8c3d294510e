/*
 * Holds one generator table row in memory, with one field per table column. GeneratorDatabase
 * builds it from a cursor or writes it back, and ReportBuilder computes its load. Implementing
 * Serializable lets an instance be passed whole through Java serialization.
 */
package buba.electric.mobileelectrician.generator;

import java.io.Serializable;

/*
инкапсулировать описания строки таблицы
 */
class GeneratorEntry implements Serializable {

    /**
     * Matches the table's _id; update() and delete use it to find the row.
     */
    private long rowId;
    private String title;
    private String power;
    private String start;
    private int yes;
    private int count;
    private String cos;
    /**
     * When this is 1, ReportBuilder multiplies power by 1000 for calculation. When it is 0, power
     * is instead divided by 1000 for display.
     */
    private int edLoad;

    GeneratorEntry(){}

    GeneratorEntry(long rowId, String title, String power, String start, int yes, int count, String cos, int ed) {
        this.rowId = rowId;
        this.power = power;
        this.title = title;
        this.start = start;
        this.yes = yes;
        this.count = count;
        this.cos = cos;
        this.edLoad = ed;
    }

    public long getRowId() {
        return rowId;
    }

    void setCount(int count) {
        this.count = count;
    }

    /**
     * Takes a boxed Long, so passing null throws NullPointerException on unboxing.
     */
    void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    void setEdLoad(int edLoad) {
        this.edLoad = edLoad;
    }

    void setStart(String start) {
        this.start = start;
    }

    String getPower() {
        return power;
    }

    void setYes(int yes) {
        this.yes = yes;
    }

    void setPower(String power) {
        this.power = power;
    }

    public String getStart() {
        return start;
    }

    void setCos(String cos) {
        this.cos = cos;
    }

    int getYes() {
        return yes;
    }

    public String getCos() {
        return cos;
    }

    int getEdLoad() {
        return edLoad;
    }


    int getCount() {
        return count;
    }

}
