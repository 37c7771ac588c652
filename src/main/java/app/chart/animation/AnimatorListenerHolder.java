package app.chart.animation;

import android.animation.ValueAnimator;

/**
 * Takes an animator update listener but does not keep or use it.
 */
public class AnimatorListenerHolder {

    /**
     * The listener argument is ignored; constructing this has no effect.
     */
    public AnimatorListenerHolder( ValueAnimator.AnimatorUpdateListener listener ) {
        super();
    }

}
