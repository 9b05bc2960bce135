package org.ixvatec.violinpracticepartner.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import org.ixvatec.violinpracticepartner.Styleables;

/**
 * Two-state toggle button that uses an image and content description that represents the checked state.
 * You can optionally specify an alternative drawable and content description that represents when it is
 * not checked.
 */
public class ToggleImageButton extends ImageButton
{
	private boolean checked;
	private Drawable altDrawable;
	private Drawable checkedDrawable;
	private String altDescription;
	private String checkedDescription;
	private boolean useAlphaFade;
	private OnCheckedChangeListener checkedChangeListener;

	/**
	 * Notified when the checked state is applied with notification enabled.
	 */
	public interface OnCheckedChangeListener
	{
		void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked);
	}

	public ToggleImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.ToggleImageButton);
		// Checked by default. The src drawable and content description are the checked look.
		checked = a.getBoolean(2, true);
		altDrawable = a.getDrawable(1);
		altDescription = a.getString(0);
		useAlphaFade = a.getBoolean(3, false);
		a.recycle();

		// Read after super() so the drawable and description that ImageButton applied from the
		// layout become the checked-state pair.
		checkedDrawable = getDrawable();
		checkedDescription = (String)getContentDescription();

		updateImage();
	}

	private void toggleChecked()
	{
		setChecked(!checked);
	}

	private void updateImage()
	{
		if (checked)
		{
			setImageDrawable(checkedDrawable);
			// With alpha fade, checked draws fully opaque (255) and unchecked draws at 125 of 255.
			// The alpha is set on the drawable itself.
			if (checkedDrawable != null && useAlphaFade)
			{
				checkedDrawable.setAlpha(255);
			}
			setContentDescription(checkedDescription);
		}
		else
		{
			// Without an alternative drawable or description, the checked ones are shown.
			Drawable drawable = altDrawable != null ? altDrawable : checkedDrawable;
			setImageDrawable(drawable);
			if (drawable != null && useAlphaFade)
			{
				drawable.setAlpha(125);
			}
			setContentDescription(altDescription != null ? altDescription : checkedDescription);
		}
	}

	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public boolean performClick()
	{
		// Taps, keys and accessibility clicks all toggle here, but a touch released off the button
		// does not. Toggled before super notifies the click listener, so it sees the new state.
		if (isEnabled())
		{
			toggleChecked();
		}
		return super.performClick();
	}

	public void setAltImageResource(int resId)
	{
		altDrawable = getResources().getDrawable(resId);
		if (!checked)
		{
			updateImage();
		}
	}

	public void setChecked(boolean checked)
	{
		applyChecked(checked, true);
	}

	@Override
	public void setImageResource(int resId)
	{
		super.setImageResource(resId);
		// The new image becomes the checked-state drawable, and the displayed image follows the
		// current state.
		checkedDrawable = getResources().getDrawable(resId);
		updateImage();
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener)
	{
		this.checkedChangeListener = onCheckedChangeListener;
	}

	/**
	 * Apply the checked state and optionally have the listener notified.
	 * <p>Use <pre>setChecked(true|false)</pre> to set the checked property, update the UI and notify the listener.</p>
	 */
	public void applyChecked(boolean checked, boolean bubble)
	{
		this.checked = checked;
		updateImage();

		// Passing bubble false syncs the state without a callback. With true, the listener fires
		// even if the state did not change.
		if (bubble && checkedChangeListener != null)
		{
			checkedChangeListener.onCheckedChanged(this, this.checked);
		}
	}
}
