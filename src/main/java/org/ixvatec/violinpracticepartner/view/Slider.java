package org.ixvatec.violinpracticepartner.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.Styleables;

/**
 * Slider is similar to SeekBar but allows full control of the thumb drawable and independent layout.
 * Listens to touch events and automatically updates the location of the thumb drawable.
 */
public class Slider extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener
{
	private boolean dragging;

	private int excludeLeft;
	private int excludeRight;
	private boolean firstLayout = true;
	private int initialPosition;
	/**
	 * leftBound and rightBound are the thumb's pixel margin range. They are only meaningful after
	 * a global layout, because they come from measured widths.
	 */
	private int leftBound;
	private int max;
	/**
	 * minMargin and maxMargin are the pixel limits for minPosition and maxPosition. A drag is
	 * clamped to these after the layout bounds.
	 */
	private int maxMargin;
	private int maxPosition;
	private int minMargin;
	private int minPosition;
	private int position;
	private boolean pendingRestore = false;
	private int pendingPosition;
	private int rightBound;
	private OnSliderChangeListener sliderListener;
	private ImageView thumbImage;
	private ViewGroup.MarginLayoutParams thumbParams;
	private int thumbLeftMargin;

	/**
	 * On Slider position changed listener used to listen to slider value changes.
	 * <p>
	 * When the user moves the slider manually, position changes.
	 * Also fires when the position is set programmatically.
	 *
	 * @see Slider#notifyPositionChanged(int)
	 */
	public interface OnSliderChangeListener
	{
		/**
		 * Fires when the position has changed, based on min and max.
		 */
		void onPositionChanged(int newPosition);

		/**
		 * Fires when position is confirmed by user moving slider and releasing, or calling
		 * {@link Slider#setPosition(int, boolean)}
		 */
		void onPositionSet(int position, boolean byUser);
	}

	public Slider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Slider);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.slider, this);

		thumbImage = (ImageView)findViewById(R.id.sliderThumb);
		if (a.hasValue(2))
		{
			thumbImage.setImageDrawable(a.getDrawable(2));
		}
		if (a.hasValue(0))
		{
			thumbImage.setContentDescription(a.getText(0));
		}

		initialPosition = a.getInt(3, 0);
		max = a.getInt(1, 9);
		maxPosition = max;
		minPosition = 0;
		position = initialPosition;
		a.recycle();

		thumbParams = (MarginLayoutParams)thumbImage.getLayoutParams();
		// Positions cannot be turned into margins until the view has a width, so placement waits
		// for the first global layout.
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	private int getLayoutScreenLeft()
	{
		int[] location = new int[2];
		getLocationOnScreen(location);
		return location[0];
	}

	private void setThumbLeftMargin(int thumbLeftMargin)
	{
		this.thumbLeftMargin = thumbLeftMargin;
		thumbParams.leftMargin = this.thumbLeftMargin;
		thumbImage.setLayoutParams(thumbParams);
	}

	/**
	 * Notifies the listener of the current position.
	 * Fires continuously as the user moves the thumb.
	 */
	public void notifyPositionChanged(int position)
	{
		if (sliderListener != null)
		{
			sliderListener.onPositionChanged(position);
		}
	}

	public void setPosition(int position, boolean byUser)
	{
		if (position > max)
		{
			position = max;
		}
		if (position < 0)
		{
			position = 0;
		}
		setThumbLeftMargin(getMarginForPosition(position));
		this.position = position;

		// Both callbacks fire on every call, even when the position is unchanged.
		notifyPositionChanged(position);
		notifyPositionSet(position, byUser);
	}

	public int getPosition()
	{
		return position;
	}

	public int getSliderWidth()
	{
		return thumbImage.getWidth();
	}

	@Override
	public void onGlobalLayout()
	{
		// Example: with thumb width 40 and view width 400, leftBound is 13 and rightBound is 400 +
		// 13 - 68 = 345.
		leftBound = (int)(thumbImage.getWidth() * .345);
		rightBound = (getWidth() + leftBound) - (int)(thumbImage.getWidth() * 1.7);
		// Bounds are recomputed on every layout, but the thumb is placed and the margin limits are
		// computed only once. A position set before this used zero bounds and is reapplied here,
		// firing the listeners with byUser false.
		if (firstLayout)
		{
			setPosition(position, false);
			firstLayout = false;
			maxMargin = getMarginForPosition(maxPosition);
			minMargin = getMarginForPosition(minPosition);
		}
		// A restored position is applied here rather than in onRestoreInstanceState, because the
		// bounds may not be known yet at restore time.
		if (pendingRestore)
		{
			pendingRestore = false;
			setPosition(pendingPosition, false);
		}
	}

	/**
	 * Saved state holding the slider position.
	 * Created by {@link Slider#onSaveInstanceState()}.
	 */
	static class SliderState extends View.BaseSavedState
	{
		public static final Parcelable.Creator<SliderState> CREATOR = new Parcelable.Creator<SliderState>()
		{
			@Override
			public SliderState createFromParcel(Parcel parcel)
			{
				return new SliderState(parcel);
			}

			@Override
			public SliderState[] newArray(int i)
			{
				return new SliderState[i];
			}
		};
		int position;

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(position);
		}

		/**
		 * Constructor called from {@link Slider#onSaveInstanceState()}
		 */
		SliderState(Parcelable superState)
		{
			super(superState);
		}

		private SliderState(Parcel parcel)
		{
			super(parcel);
			position = parcel.readInt();
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// State of any other type goes straight to the superclass.
		if (!(state instanceof SliderState))
		{
			super.onRestoreInstanceState(state);
			return;
		}

		SliderState savedState = (SliderState)state;
		super.onRestoreInstanceState(savedState.getSuperState());

		pendingRestore = true;

		pendingPosition = savedState.position;
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		SliderState savedState = new SliderState(superState);

		savedState.position = this.position;

		return savedState;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if (!isEnabled())
		{
			return false;
		}

		int xi, yi;
		switch (e.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates are used so the test matches isTouchOnThumb's
				// getLocationOnScreen values.
				if (e.getRawX() > excludeLeft && e.getRawX() < excludeRight)
				{
					return false;
				}
				xi = (int)e.getRawX();
				yi = (int)e.getRawY();
				// Only a touch within 20px of the thumb is claimed. Other touches return false and
				// reach the views beneath.
				if (isTouchOnThumb(xi, yi))
				{
					dragging = true;
				}
				else
				{
					return false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging)
				{
					// The finger is kept at the middle of the thumb. Layout bounds are applied
					// first, then the min/max margins, so the min/max margins win.
					int x = (int)(e.getRawX() - getLayoutScreenLeft()) - thumbImage.getWidth() / 2;
					if (x < leftBound)
					{
						x = leftBound;
					}
					if (x > rightBound)
					{
						x = rightBound;
					}
					if (x < minMargin)
					{
						x = minMargin;
					}
					if (x > maxMargin)
					{
						x = maxMargin;
					}
					setThumbLeftMargin(x);

					position = getPositionFromMargin();
					notifyPositionChanged(position);

					invalidate();
				}
				else
				{
					return false;
				}
				break;
			// UP or CANCEL only arrives after a claimed DOWN. Recomputing the position and calling
			// setPosition snaps the thumb onto that position's exact margin.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				dragging = false;
				position = getPositionFromMargin();
				setPosition(position, true);
				break;
			default:
				return false;
		}
		return true;
	}

	public void setDrawable(Drawable drawable)
	{
		thumbImage.setImageDrawable(drawable);
	}

	public void setMax(int max)
	{
		// Margins and the current thumb placement are not recomputed here.
		this.max = max;
		this.maxPosition = this.max;
	}

	public void setMaxPosition(int maxPosition)
	{
		this.maxPosition = maxPosition;
		maxMargin = getMarginForPosition(maxPosition);
		if (position > this.maxPosition)
		{
			setPosition(this.maxPosition, false);
		}
	}

	public void setMinPosition(int minPosition)
	{
		this.minPosition = minPosition;
		minMargin = getMarginForPosition(minPosition);
		if (position < this.minPosition)
		{
			setPosition(this.minPosition, false);
		}
	}

	public void setSliderListener(OnSliderChangeListener event)
	{
		sliderListener = event;
	}

	/**
	 * Notifies the listener that a position was set, even if the position has not changed.
	 */
	public void notifyPositionSet(int position, boolean byUser)
	{
		if (sliderListener != null)
		{
			sliderListener.onPositionSet(position, byUser);
		}
	}

	private int getPositionFromMargin()
	{
		// Rounds to the nearest position, so a margin that getMarginForPosition truncated reads
		// back as its position. With bounds 13..345 and max 9, margin 122 gives (109/332)*9 = 2.95,
		// so 3.
		return (int)Math.round(((thumbLeftMargin - leftBound) / (double)(rightBound - leftBound)) * (double)max);
	}

	private int getMarginForPosition(int position)
	{
		// With bounds 13..345 and max 9, position 3 gives 13 + (3/9)*332 = 123.
		return leftBound + (int)(((double)position / (double)max) * (double)(rightBound - leftBound));
	}

	private boolean isTouchOnThumb(int x, int y)
	{
		int[] location = new int[2];

		thumbImage.getLocationOnScreen(location);
		int left = location[0];
		int top = location[1];

		int margin = 20;

		return (left - margin < x) && (left + thumbImage.getWidth() + margin > x) &&
			(top - margin < y) && (top + thumbImage.getHeight() + margin > y);
	}
}
