/*
 * Holds the label of one row in the category list.
 */
package buba.electric.mobileelectrician.list;

class CategoryItem {
  private String label;
  
  CategoryItem(String label) {
      this.label = label;
  }
  
  public String getLabel() {
      return label;
  }
}
