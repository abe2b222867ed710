// Stand-in for the Leonids particle library (com.plattysoft.leonids, not served by any registry here): only the
// constructor and members DashboardFragment calls. It draws nothing; every call is accepted and ignored.
package com.plattysoft.leonids;

import android.app.Activity;
import android.view.View;
import android.view.animation.Interpolator;

public class ParticleSystem {

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive, int parentViewId) {
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        return this;
    }

    public ParticleSystem setSpeedRange(float minSpeed, float maxSpeed) {
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        return this;
    }

    public ParticleSystem setFadeOut(long millisecondsBeforeEnd, Interpolator interpolator) {
        return this;
    }

    public void emitWithGravity(View emitter, int gravity, int particlesPerSecond) {
    }

    public void stopEmitting() {
    }
}
