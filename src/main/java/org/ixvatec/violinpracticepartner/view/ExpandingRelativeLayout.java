/*
 * Slides this layout open or shut from its bottom edge, tracking the target state in expanded,
 * which starts from the inflated visibility. toggle first snaps any running slide to its end
 * state, then builds a SlideAnimation with the configured duration and an accelerate curve, flips
 * expanded and starts it. expand and collapse call toggle only when the state differs, so
 * repeating either one does nothing.
 */
package org.ixvatec.violinpracticepartner.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import org.ixvatec.violinpracticepartner.Styleables;

/**
 * Layout that expands and collapses with a slide animation from its bottom edge.
 */
public class ExpandingRelativeLayout extends RelativeLayout
{
	private boolean animating = false;
	private int duration;
	private float interpolationFactor;

	private boolean expanded;

	public ExpandingRelativeLayout(Context context, AttributeSet attributes)
	{
		super(context, attributes);
		TypedArray ta = context.obtainStyledAttributes(attributes, Styleables.ExpandingLayout);
		duration = ta.getInt(1, 500);
		interpolationFactor = ta.getFloat(0, 1.4f);
		ta.recycle();

		expanded = getVisibility() == VISIBLE;
	}

	private void finishAnimation()
	{
		if (!animating)
			return;

		// expanded already holds the target of the interrupted slide, so the view jumps straight
		// to that state.
		if (isExpanded())
		{
			SlideAnimation.show(this, SlideAnimation.Edge.BOTTOM);
		}
		else
		{
			SlideAnimation.hide(this, SlideAnimation.Edge.BOTTOM);
		}
		animating = false;
	}

	public void expand()
	{
		if (!isExpanded())
		{
			toggle();
		}
	}

	public boolean isAnimating()
	{
		return animating;
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public void toggle()
	{
		finishAnimation();

		Animation anim = new SlideAnimation(this, SlideAnimation.Edge.BOTTOM, !isExpanded());
		anim.setDuration(duration);
		anim.setInterpolator(new AccelerateInterpolator(interpolationFactor));
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{ }

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Cleared here when a slide ends on its own, so finishAnimation only acts on a
				// slide cut short by another toggle.
				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{ }
		});
		animating = true;
		// The SlideAnimation above was built from the state before this flip. Flipping before
		// start means isExpanded reports the target state while the slide runs.
		expanded = !expanded;
		startAnimation(anim);
	}

	public void collapse()
	{
		if (isExpanded())
		{
			toggle();
		}
	}
}
