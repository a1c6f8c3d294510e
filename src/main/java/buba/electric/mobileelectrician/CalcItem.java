package buba.electric.mobileelectrician;

/**
 * One calculator in the search list: its label, the label of its category, and the category and
 * calculator indices that MainCalcActivity switches on.
 */
public class CalcItem {

    private String name;
    private String groupName;
    private int catIndex;
    private int calcIndex;

    public CalcItem(String namePar, String groupNamePar, int catIndexPar, int calcIndexPar) {
        name = namePar;
        groupName = groupNamePar;
        catIndex = catIndexPar;
        calcIndex = calcIndexPar;
    }

    public String getName() {
        return name;
    }

    public String getCalcName() {
        return name;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getCatIndex() {
        return catIndex;
    }

    public int getCalcIndex() {
        return calcIndex;
    }
}
