package org.ixvatec.violinpracticepartner.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view in from an edge (show) or out to it (hide). A shown view is visible from the
 * start; a hidden one is gone once the slide ends.
 */
public class SlideAnimation extends Animation {
    public enum Edge { BOTTOM }

    private final View view;
    private final boolean show;

    public SlideAnimation(View view, Edge edge, boolean show) {
        this.view = view;
        this.show = show;
        if (show) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float distance = view.getHeight() * (show ? 1 - interpolatedTime : interpolatedTime);
        t.getMatrix().setTranslate(0, distance);
        if (!show && interpolatedTime >= 1) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the view straight into its shown state.
     */
    public static void show(View view, Edge edge) {
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the view straight into its hidden state.
     */
    public static void hide(View view, Edge edge) {
        view.clearAnimation();
        view.setVisibility(View.GONE);
    }
}
