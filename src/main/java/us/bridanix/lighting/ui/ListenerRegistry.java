/*
 * Holds ValueListener subscribers; ActionBarValueFragment looks for one among its ancestor views.
 */
package us.bridanix.lighting.ui;

public interface ListenerRegistry {
    void addListener(ValueListener listener);

    void removeListener(ValueListener listener);
}
