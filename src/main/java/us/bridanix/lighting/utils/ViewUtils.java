/*
 * Provides view geometry in window coordinates and a process-wide counter for generating ids.
 */
package us.bridanix.lighting.utils;

import android.graphics.Rect;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {
    public static Rect getWindowRect(View anchor) {
        int[] anchorLoc = new int[2];
        // getLocationInWindow fills in the x and y of the view's top-left corner; width and height
        // then extend it to the right and bottom edges.
        anchor.getLocationInWindow(anchorLoc);
        Rect anchorRect = new Rect();
        anchorRect.top = anchorLoc[1];
        anchorRect.bottom = anchorRect.top + anchor.getHeight();
        anchorRect.left = anchorLoc[0];
        anchorRect.right = anchorRect.left + anchor.getWidth();
        return anchorRect;
    }

    private static final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Returns the next id from a thread-safe counter, wrapping back to 1
     * after 0x00FFFFFF.
     */
    public static int nextId() {
        final int maxId = 0x00FFFFFF;
        int current;
        int next;
        // compareAndSet fails if another thread moved the counter after the read, so the loop
        // rereads and retries. The value returned is the one before the step, so the first call
        // gives 1 and 0 is never returned.
        do {
            current = idCounter.get();
            next = current + 1;
            // wrap around within the 24-bit range
            if (next > maxId) {
                next = 1;
            }
        } while (!idCounter.compareAndSet(current, next));
        return current;
    }
}
