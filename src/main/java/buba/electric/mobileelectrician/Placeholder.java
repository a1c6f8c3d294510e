/*
 * Empty public class with no fields or methods.
 */
package buba.electric.mobileelectrician;

public class Placeholder { }
