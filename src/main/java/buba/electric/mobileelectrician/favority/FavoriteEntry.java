/*
 * Holds one favorite: a row id, a display name, and the category and calculation indexes that pick
 * a calculator. There are no setters, so the values are fixed at construction, and the id has no
 * getter.
 */
package buba.electric.mobileelectrician.favority;

import java.io.Serializable;

public class FavoriteEntry implements Serializable{

    private long id;
    private String name;
    private int category;
    private int calculation;

    public FavoriteEntry(long idPar, String namePar,int categoryPar, int calculationPar) {
        id = idPar;
        name = namePar;
        category = categoryPar;
        calculation = calculationPar;
    }

    public String getName() {
        return name;
    }

    public int getCategory() {
        return category;
    }

    public int getCalculation() {
        return calculation;
    }
}
