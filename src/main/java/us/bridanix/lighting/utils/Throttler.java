/*
 * Rate-limits values sent from a ProgressBar while it moves. Each run sends the current progress
 * only if it changed, then blocks further sends until the returned packet ids are acknowledged or
 * a timeout fires. Subclasses do the sending in sendCurrentValue and return packet ids, where -1
 * means no packet. Callers call start, then sendIfReady on each change and unblock on each
 * acknowledgement, and stop at the end. The Handler binds to the looper of the thread that
 * constructs the Throttler, so its calls belong on that thread.
 */
package us.bridanix.lighting.utils;

import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import java.util.ArrayList;

public abstract class Throttler implements Runnable {
    private final ProgressBar progressBar;
    private final String tag;

    private boolean started = false;
    private boolean blocked = false;
    private final ArrayList<Integer> pendingIds = new ArrayList<Integer>();
    private int lastProgress = -1;
    private final Handler handler = new Handler();

    public Throttler(ProgressBar progressBar, String tag) {
        this.progressBar = progressBar;
        this.tag = tag;
    }

    public abstract ArrayList<Integer> sendCurrentValue(boolean keepRunning);

    public void start() {
        Log.d(tag, "Throttler start");
        lastProgress = -1;
        pendingIds.clear();
        started = true;
        blocked = false;
    }

    public void unblock(int packetId) {
        Log.d(tag, "Unblocking for packet " + packetId);

        // The boxed Integer makes remove drop the id by value rather than treat it as an index; an
        // unknown id is ignored.
        pendingIds.remove(new Integer(packetId));

        if (isStarted() && !isBlocked()) {
            run();
        }

        // Once every pending packet is acknowledged, the next slider move is sent at once. A value
        // held meanwhile still waits for the timeout: the detail screen moves its slider to each
        // level the hub echoes, and resending from here would bounce between the last two levels.
        if (pendingIds.isEmpty()) blocked = false;
    }

    public void stop() {
        // The final position goes to sendCurrentValue with keepRunning false even while blocked,
        // before the state is reset.
        sendCurrentValue(false);
        lastProgress = -1;
        pendingIds.clear();
        started = false;
        blocked = false;
        handler.removeCallbacks(this);
        Log.d(tag, "Throttler end");
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void sendIfReady() {
        if (isStarted() && !isBlocked()) {
            run();
        }
    }

    @Override
    public void run() {
        handler.removeCallbacks(this);

        int progress = progressBar.getProgress();

        // An unchanged value only clears the block, so a timeout with nothing new ends the current
        // round.
        if (lastProgress == progress) {
            blocked = false;
        } else {
            lastProgress = progress;

            for (int packetId : sendCurrentValue(true)) {
                if (packetId != -1) {
                    pendingIds.add(packetId);

                    Log.d(tag, String.format("Throttler sending value %d (packetId=%d)", progress, packetId));
                }
            }

            if (!pendingIds.isEmpty()) {
                blocked = true;
                // The timeout grows with outstanding packets: two pending ids give 500 ms, after
                // which run checks the bar again even with no acknowledgement.
                handler.postDelayed(this, pendingIds.size() * 250);
            } else {
                blocked = false;
            }
        }
    }
}
