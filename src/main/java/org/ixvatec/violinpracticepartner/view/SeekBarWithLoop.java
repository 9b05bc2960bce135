/*
 * Wraps a SeekBar with two Slider loop markers, all sharing one max, and keeps the SeekBar
 * progress inside the from–to range. Each marker bounds the other: moving from raises to's
 * minimum, and moving to lowers from's maximum. Whenever a marker's position is set,
 * notifyLoopPointsChanged clamps the progress and informs the loop listener. When the user drags
 * the progress past a marker, moveLoopSlider carries that marker along and tells the override
 * listener. SeekBar callbacks are passed on to an optional external listener.
 */
package org.ixvatec.violinpracticepartner.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.Styleables;

/**
 * SeekBar with two sliders on top (From Loop, To Loop).
 * Allows drawables to be set for the two sliders, and the SeekBar itself.
 */
public class SeekBarWithLoop extends RelativeLayout implements SeekBar.OnSeekBarChangeListener
{
	private Slider fromSlider;
	private Slider toSlider;
	private SeekBar.OnSeekBarChangeListener externalSeekBarListener;
	private OnLoopPointsChangedListener loopPointsListener;
	private SeekBar seekBar;
	private OnSeekBarOverrideListener overrideListener;
	private int lastProgress = -1;
	private int initialProgress;
	private int max;
	private int sliderTopOffset;

	public interface OnLoopPointsChangedListener
	{
		void onLoopPointsChanged(int bottomValue, int topValue, boolean byUser);
	}

	public interface OnSeekBarOverrideListener
	{
		void onLoopSliderMoved(int progress);
	}

	public SeekBarWithLoop(Context context, AttributeSet set)
	{
		super(context, set);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.seekbar_with_loop, this);

		TypedArray a = context.obtainStyledAttributes(set, Styleables.SeekbarWithLoop);
		initialProgress = a.getInt(0, 0);
		// The same max, 99 by default, is given to both sliders and the SeekBar, so positions and
		// progress share one scale.
		max = a.getInt(3, 99);
		sliderTopOffset = a.getDimensionPixelSize(2, 0);

		fromSlider = (Slider)findViewById(R.id.loopFromSlider);
		fromSlider.setDrawable(a.getDrawable(1));
		fromSlider.setMax(max);
		// The markers start at the ends, so the whole range is looped. Their listeners are
		// attached only below, so these initial positions fire no callbacks here.
		fromSlider.setPosition(0, false);

		toSlider = (Slider)findViewById(R.id.loopToSlider);
		toSlider.setDrawable(a.getDrawable(1));
		toSlider.setMax(max);
		toSlider.setPosition(max, false);

		seekBar = (SeekBar)findViewById(R.id.seekBar);
		seekBar.setProgressDrawable(a.getDrawable(4));
		seekBar.setThumb(a.getDrawable(5));
		seekBar.setMax(max);
		seekBar.setProgress(initialProgress);
		a.recycle();
		// This is attached after the initial progress is set, so onProgressChanged does not run
		// for the starting value.
		seekBar.setOnSeekBarChangeListener(this);

		fromSlider.setSliderListener(new Slider.OnSliderChangeListener()
		{
			@Override
			public void onPositionChanged(int position)
			{
				// If to sits below the new from position, Slider.setMinPosition moves it up with
				// setPosition(…, false), which fires to's own listener. Progress is then raised to
				// the marker, for example from 20 with progress 10 gives progress 20.
				toSlider.setMinPosition(position);
				if (seekBar.getProgress() < position)
				{
					seekBar.setProgress(position);
				}
			}

			@Override
			public void onPositionSet(int position, boolean byUser)
			{
				// This fires when a drag is released or setPosition is called. The new position is
				// paired with the other marker's current one.
				notifyLoopPointsChanged(position, toSlider.getPosition(), byUser);
			}
		});
		toSlider.setSliderListener(new Slider.OnSliderChangeListener()
		{
			@Override
			public void onPositionChanged(int position)
			{
				fromSlider.setMaxPosition(position);
				if (seekBar.getProgress() > position)
				{
					seekBar.setProgress(position);
				}
			}

			@Override
			public void onPositionSet(int position, boolean byUser)
			{
				notifyLoopPointsChanged(fromSlider.getPosition(), position, byUser);
			}
		});
		// Each marker is pushed down by sliderTopOffset pixels on top of its layout margin.
		// requestLayout makes the changed margin take effect.
		if (fromSlider.getLayoutParams() instanceof MarginLayoutParams) {
			MarginLayoutParams loopParams = (MarginLayoutParams)fromSlider.getLayoutParams();
			loopParams.setMargins(loopParams.leftMargin, loopParams.topMargin+ sliderTopOffset, loopParams.rightMargin,
				loopParams.bottomMargin);
			fromSlider.requestLayout();
		}
		if (toSlider.getLayoutParams() instanceof MarginLayoutParams) {
			MarginLayoutParams loopParams = (MarginLayoutParams)toSlider.getLayoutParams();
			loopParams.setMargins(loopParams.leftMargin, loopParams.topMargin+ sliderTopOffset, loopParams.rightMargin,
				loopParams.bottomMargin);
			toSlider.requestLayout();
		}
	}

	public int getFromPosition()
	{
		return fromSlider.getPosition();
	}

	public int getProgress()
	{
		return seekBar.getProgress();
	}

	public SeekBar getSeekBar()
	{
		return seekBar;
	}

	public int getToPosition()
	{
		return toSlider.getPosition();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser)
	{
		if (lastProgress != progress)
		{
			int fromPosition = fromSlider.getPosition();
			int toPosition = toSlider.getPosition();

			// Only user drags widen the loop. With from 30 and to 70, seeking to 20 moves from to
			// 20, and the loop listener receives (20, 70, true). Progress set in code never moves
			// the markers. The external listener gets every call either way.
			if (byUser)
			{
				if (progress < fromPosition)
				{
					moveLoopSlider(progress, fromSlider);
				}
				if (progress > toPosition)
				{
					moveLoopSlider(progress, toSlider);
				}
			}
		}
		if (externalSeekBarListener != null)
		{
			externalSeekBarListener.onProgressChanged(seekBar, progress, byUser);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		if (externalSeekBarListener != null)
		{
			externalSeekBarListener.onStartTrackingTouch(seekBar);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (externalSeekBarListener != null)
		{
			externalSeekBarListener.onStopTrackingTouch(seekBar);
		}
	}

	public void setOnLoopPointsChangedListener(OnLoopPointsChangedListener onLoopPointsChangedListener)
	{
		this.loopPointsListener = onLoopPointsChangedListener;
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener)
	{
		this.externalSeekBarListener = onSeekBarChangeListener;
	}

	public void setOnSeekBarOverrideListener(OnSeekBarOverrideListener onSeekBarOverrideListener)
	{
		this.overrideListener = onSeekBarOverrideListener;
	}

	public void setProgress(int progress)
	{
		seekBar.setProgress(progress);
	}

	public void moveLoopSlider(int progress, Slider slider)
	{
		// Setting the position with byUser true runs the marker's listener. That updates the other
		// marker's bound and reaches notifyLoopPointsChanged before the override listener is told.
		slider.setPosition(progress, true);
		if (overrideListener != null)
			overrideListener.onLoopSliderMoved(progress);
	}

	public void notifyLoopPointsChanged(int bottomValue, int topValue, boolean byUser)
	{
		// Progress is clamped into [bottomValue, topValue]. Because setProgress is a code change,
		// onProgressChanged sees byUser false and does not move the markers again.
		if (seekBar.getProgress() < bottomValue)
			seekBar.setProgress(bottomValue);
		if (seekBar.getProgress() > topValue)
			seekBar.setProgress(topValue);

		if (loopPointsListener != null)
		{
			loopPointsListener.onLoopPointsChanged(bottomValue, topValue, byUser);
		}
	}

	public void resetLoopPoints()
	{
		// Each setPosition fires its listeners with byUser false, so the loop listener is called
		// twice. The first call carries the old to position and the second carries (0, max).
		fromSlider.setPosition(0, false);
		toSlider.setPosition(max, false);
	}
}
