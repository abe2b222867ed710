/*
 * Two-option selector between recent and upcoming scenes, built on an inflated RadioGroup. Each
 * SegmentState carries the id of its radio button, and setState checks that button. The RadioGroup
 * callback maps the checked id back to a state and forwards it to the registered listener. The
 * control starts on RECENT_SCENES and in remote mode is hidden while keeping its space.
 */
package us.bridanix.lighting.ui.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import us.bridanix.lighting.R;
import us.bridanix.lighting.ui.MainActivity;

public class DashboardSegmentControl extends LinearLayout {
    public enum SegmentState {
        RECENT_SCENES(R.id.recent_scenes),
        UPCOMING_SCENES(R.id.upcoming_scenes);

        private final int value;

        private SegmentState(int value) {
            this.value = value;
        }

        public int getId() {
            return value;
        }
    }

    private RadioGroup radioGroup;
    private SegmentState state;

    public abstract static class CheckedChangeListener {
        public abstract void onStateChanged(DashboardSegmentControl segmentControl, SegmentState state);
    }

    public DashboardSegmentControl(Context context) {
        super(context);
        init();
    }

    public DashboardSegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DashboardSegmentControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.dashboard_segment_control, this, true);

        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        findViewById(R.id.scenes_segment_control).setVisibility(MainActivity.remoteMode ?
            View.INVISIBLE : View.VISIBLE);
        // No listener exists yet during init, so this initial selection notifies nobody.
        setState(SegmentState.RECENT_SCENES);
    }

    public SegmentState getState() {
        return state;
    }

    /**
     * Only one listener is kept: each call replaces the RadioGroup callback.
     */
    public void setOnCheckedChangeListener(final CheckedChangeListener listener) {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the upcoming button's counts as recent.
                if (checkedId == SegmentState.UPCOMING_SCENES.getId()) {
                    state = SegmentState.UPCOMING_SCENES;
                } else {
                    state = SegmentState.RECENT_SCENES;
                }

                listener.onStateChanged(DashboardSegmentControl.this, state);
            }
        });
    }

    public void setState(SegmentState state) {
        // Setting the current state again does nothing and fires no callback. Otherwise, checking
        // the button triggers the RadioGroup callback, which notifies the listener.
        if (state != this.state) {
            this.state = state;
            radioGroup.check(state.getId());
        }
    }
}
