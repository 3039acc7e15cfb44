/*
 * Holds the state of one fling toward a target position. start records the target, and either
 * resets to idle when the velocity is zero or builds a FlingSpring from the start to the target
 * and clears finished. The spring fixes its thresholds and bounds its coefficients in its
 * constructor before its motion begins.
 */
package column.fling;

import android.os.SystemClock;
import android.view.animation.AnimationUtils;

import app.ui.physics.SpringModel;
import app.ui.physics.scroll.ScrollerState;

public class FlingAnimator {
    public long duration;
    public ScrollerState scrollerState = null;
    public long startTime;
    public int startPosition;
    public float distance;
    public int lastPosition;
    public int targetPosition;
    /**
     * Starts true, so an animator that was never started reads as done.
     */
    public boolean finished = true;
    public FlingSpring spring;
    public int mode = 0;

    public void reset() {
        this.mode = 0;
        this.distance = 0.0f;
        this.finished = true;
    }

    public void start(float velocity, int from, int to) {
        // mode and targetPosition are set before the zero-velocity check; reset then puts mode
        // back to 0 but leaves targetPosition as set here.
        this.mode = 3;
        this.targetPosition = to;
        if (velocity == 0.0f) {
            reset();
            return;
        }
        // Stiffness 228 and damping 30 already lie inside the bounds the constructor applies (1 to
        // 999 and 1 to 99), so they reach the model unchanged.
        this.spring = new FlingSpring(228.0f, 30.0f, (float) from, (float) to, velocity);
        this.startPosition = from;
        this.distance = velocity;
        this.finished = false;
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
    }

    public class FlingSpring extends SpringModel {
        public float startValue;
        public float currentValue;
        public float endValue;
        public float velocity;
        public long startTime;

        public FlingSpring(float stiffness, float damping, float startValue, float endValue, float velocity) {
            super(stiffness, damping, 0.001f);
            this.startValue = startValue;
            this.currentValue = startValue;
            this.endValue = endValue;
            this.velocity = velocity;
            float currentMass = this.mass;
            float currentStiffness = this.stiffness;
            float currentDamping = this.damping;
            this.valueThreshold = Math.abs(0.5f);
            // With a value threshold of 0.5 this gives 0.5 * 62.5 = 31.25.
            this.velocityThreshold = this.valueThreshold * 62.5f;
            // Bounding below and above by 1 sets mass to exactly 1, whatever the superclass held.
            this.mass = Math.min(Math.max(1.0f, currentMass), 1.0f);
            // Stiffness is clamped into [1, 999] and damping into [1, 99]; for example a damping
            // of 150 would become 99.
            this.stiffness = Math.min(Math.max(1.0f, currentStiffness), 999.0f);
            this.damping = Math.min(Math.max(1.0f, currentDamping), 99.0f);
            this.position = computePosition(-1.0f);
            this.springVelocity = computeVelocity(-1.0f);
            this.solution = solve(this.position - this.endPosition, this.springVelocity);
            this.startRealtime = SystemClock.elapsedRealtime();
            // The end position is set to 0, and the motion is given the span end minus start, for
            // example 400 - 100 = 300, together with the fling velocity.
            setEndPosition(0.0f);
            startMotion(this.endValue - this.startValue, velocity, -1L);
            this.startTime = AnimationUtils.currentAnimationTimeMillis();
        }
    }
}
