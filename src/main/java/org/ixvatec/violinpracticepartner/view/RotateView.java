/*
 * Turns an image into a dial: dragging around the pivot rotates the image, and the angle becomes
 * an integer value from 0 to maxValue. Touch positions are made relative to the pivot (view
 * centre, half the drawable height), and the change in atan2 angle since touch-down is added to
 * the rotation held at touch-down. rotateToAngle clamps the angle, applies it to the image matrix,
 * stores it in currentRadians and notifies the listener. getValue maps that angle piecewise so the
 * unrotated image reads as half of maxValue.
 */
package org.ixvatec.violinpracticepartner.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.Styleables;

/**
 * User interface control for rotating items. Handles loading the drawables, binding to
 * touch events, listening to rotation value, and adjusting the value according to drag and drop events.
 */
public class RotateView extends RelativeLayout
{
	/**
	 * Display angles run from 0 to indicatorValueAngle2. indicatorValueAngle1 is where the
	 * unrotated image sits, so raw 0 degrees is display 66.
	 */
	private static final double indicatorValueAngle1 = 66;
	private static final double indicatorValueAngle2 = 136;

	private double currentRadians;

	private double rotationAtTouchStart;
	private double touchStartAngle;
	private double maxAngle;
	private double minAngle;
	private int maxValue;
	private ImageView rotateImage;
	private Drawable drawable;
	private RotateView.OnValueChangedListener valueListener;

	/**
	 * Used to listen to rotation value changes. Fires whenever the rotation is applied,
	 * including while the user moves the handle.
	 */
	public interface OnValueChangedListener
	{
		void onValueChanged(int newValue);
	}

	public RotateView(Context context, AttributeSet set)
	{
		super(context, set);

		// toRawAngle(d) is 66 - d, so display 0 is raw 66 and display 136 is raw -70. These are
		// the rotation limits in matrix degrees.
		minAngle = toRawAngle(0);
		maxAngle = toRawAngle(136);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.rotate_view, this);

		rotateImage = (ImageView)findViewById(R.id.rotateImage);

		TypedArray a = context.obtainStyledAttributes(set, Styleables.RotateView);
		maxValue = a.getInt(0, 100);

		if (a.hasValue(2))
		{
			drawable = a.getDrawable(2);
			rotateImage.setImageDrawable(drawable);
		}

		if (a.hasValue(1))
		{
			rotateImage.setContentDescription(a.getText(1));
		}
		a.recycle();
	}

	private void beginRotation(float x, float y)
	{
		// The pivot-relative angle and the rotation at touch-down are kept, so later moves rotate
		// by how far the finger has swept, not to the finger's absolute angle.
		touchStartAngle = Math.atan2(y, x);
		rotationAtTouchStart = currentRadians;
	}

	private void centerImageMatrix(Matrix matrix)
	{
		matrix.setTranslate(getRotateImageX(), getRotateImageY());
	}

	public int getMaxValue()
	{
		return maxValue;
	}

	private double getCenterX()
	{
		// The integer division happens before widening, so an odd width drops half a pixel.
		return getWidth() / 2;
	}

	@SuppressWarnings("SuspiciousNameCombination")
	private double getDrawableHalfHeight()
	{
		return drawable.getIntrinsicHeight() / 2;
	}

	public int getValue()
	{
		// Two linear pieces meet at display 66. With maxValue 100 and center 50: display 33 gives
		// (50/66)*33 = 25, display 101 gives 50 + (int)((50/70)*35) = 75, and display 136 gives
		// 100. Within half a degree of 66 the value is exactly center.
		double angle = toDisplayAngle(Math.toDegrees(currentRadians));
		int center = maxValue / 2;

		if (angle < indicatorValueAngle1 - 0.5)
		{
			return (int)((center / indicatorValueAngle1) * angle);
		}
		else if (angle > indicatorValueAngle1 + 0.5)
		{
			return center + ((int)((center / (indicatorValueAngle2 - indicatorValueAngle1)) * (angle - indicatorValueAngle1)));
		}

		return center;
	}

	private void handleDown(MotionEvent event)
	{
		beginRotation((float)toCenteredX(event.getX()), (float)toCenteredY(event.getY()));
	}

	private void handleMove(MotionEvent event)
	{
		rotateByTouchDelta((float)toCenteredX(event.getX()), (float)toCenteredY(event.getY()));
	}

	private void handleUp(MotionEvent event)
	{

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		// Skipped until the inflated image is bound. After that, each layout re-centres the image
		// and re-applies the stored rotation, because the pivot and the centring offset depend on
		// the current width.
		if (rotateImage == null)
			return;

		updateImageMatrix();
		rotateToAngle(currentRadians);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = super.onTouchEvent(event);
		// DOWN, MOVE and UP are each claimed by returning true, so the rest of the gesture keeps
		// arriving here. UP also reports a click. Any other action falls back to the superclass
		// result.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			handleDown(event);
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			handleMove(event);
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			handleUp(event);
			performClick();
			return true;
		}
		return result;
	}

	@Override
	public boolean performClick()
	{
		return super.performClick();
	}

	public void setImageResource(int resourceId)
	{
		// Swapping the drawable changes its size, so the image is re-centred and the current angle
		// is re-applied.
		drawable = getResources().getDrawable(resourceId);
		rotateImage.setImageDrawable(drawable);
		updateImageMatrix();
		rotateToAngle(currentRadians);
	}

	public void setMaxValue(int maxValue)
	{
		this.maxValue = maxValue;
	}

	public void setOnValueChangedListener(RotateView.OnValueChangedListener onValueChangedListener)
	{
		this.valueListener = onValueChangedListener;
	}

	private void rotateByTouchDelta(float x, float y)
	{
		double currentAngle = Math.atan2(y, x);

		// Rotating to start + (current - start) turns the image through the same angle the finger
		// swept around the pivot.
		double delta = touchStartAngle - currentAngle;
		rotateToAngle(rotationAtTouchStart - delta);
	}

	private void rotateToAngle(double radians)
	{
		Matrix matrix = rotateImage.getImageMatrix();

		double angle = Math.toDegrees(radians);
		double displayAngle = toDisplayAngle(angle);
		// A display angle below 0 means raw above 66, and above 136 means raw below -70. Either
		// way the rotation is pinned to that limit.
		if (displayAngle < 0)
		{
			angle = minAngle;
		}
		if (displayAngle > indicatorValueAngle2)
		{
			angle = maxAngle;
		}
		// With preTranslate, the centring shift is applied before rotating about (half view width,
		// half drawable height). That is the same point the touch coordinates are measured from.
		matrix.setRotate((float)angle, getWidth() / 2, drawable.getIntrinsicHeight() / 2);
		matrix.preTranslate(getRotateImageX(), getRotateImageY());
		rotateImage.setImageMatrix(matrix);
		rotateImage.invalidate();

		// The clamped angle is stored, so the next drag starts from the limit. The listener is
		// notified on every call, including layout passes.
		currentRadians = Math.toRadians(angle);
		notifyValueChanged(getValue());
	}

	private double toCenteredX(double rawTouchX)
	{
		return rawTouchX - getCenterX();
	}

	private double toCenteredY(double rawTouchY)
	{
		return rawTouchY - getDrawableHalfHeight();
	}

	private double toDisplayAngle(double rawAngle)
	{
		return (rawAngle - indicatorValueAngle1) * -1;
	}

	private double toRawAngle(double displayAngle)
	{
		return (displayAngle * -1) - (indicatorValueAngle1 * -1);
	}

	private int getRotateImageX()
	{
		return rotateImage.getWidth() / 2 - drawable.getIntrinsicWidth() / 2;
	}

	private int getRotateImageY()
	{
		// The image sits at the top of the view, which is why the vertical pivot is half the
		// drawable height.
		return 0;
	}

	private void notifyValueChanged(int value)
	{
		if (valueListener != null)
		{
			valueListener.onValueChanged(value);
		}
	}

	private void updateImageMatrix()
	{
		// Only the centring translation is set here. Both callers apply the rotation right after.
		Matrix matrix = rotateImage.getImageMatrix();
		centerImageMatrix(matrix);
		rotateImage.setImageMatrix(matrix);
	}
}
