/*
 * Receives a value of any type; ActionBarValueFragment stores it and shows it as its title.
 */
package us.bridanix.lighting.ui;

public interface ValueListener {
    void setValue(Object value);
}
