/*
 * Checks custom views in isolation. Each view is placed in a plain activity at a fixed width and
 * laid out before it is probed with taps, touch events and direct calls. The tests cover the
 * toggle image button's two looks and its listener, the seek bar whose loop sliders bound its
 * progress, the slider's mapping from positions to margins and its clamping, and the expanding
 * layout's animation and visibility.
 */
package org.ixvatec.violinpracticepartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.view.ExpandingRelativeLayout;
import org.ixvatec.violinpracticepartner.view.SeekBarWithLoop;
import org.ixvatec.violinpracticepartner.view.Slider;
import org.ixvatec.violinpracticepartner.view.ToggleImageButton;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ViewsTest extends AppTestCase {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Shows the view in the activity at the given width and lays it out. */
    private <T extends View> T show(T view, int width) {
        FrameLayout root = new FrameLayout(activity);
        // A fixed width makes the slider's margin arithmetic predictable; the height wraps the
        // content.
        root.addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // Idling the looper runs the pending layout, so sizes and margins are set before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void toggleShowsTheLookOfItsStateAndTellsItsListener() {
        ToggleImageButton toggle = show(new ToggleImageButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/play").addAttribute(android.R.attr.contentDescription, "Play")
                .addAttribute(R.attr.toggleAltSrc, "@drawable/pause").addAttribute(R.attr.toggleAltContentDescription, "Pause")
                .addAttribute(R.attr.toggleAlphaFade, "true").build()), 100);
        List<Boolean> heard = new ArrayList<>();
        toggle.setOnCheckedChangeListener((button, checked) -> heard.add(checked));
        // The checked state shows the plain source and description, and the unchecked state shows
        // the alternates.
        assertTrue(toggle.isChecked());
        assertEquals("Play", toggle.getContentDescription());
        PlayerTest.tap(toggle);
        assertFalse(toggle.isChecked());
        assertEquals("Pause", toggle.getContentDescription());
        // With alpha fade on, the unchecked drawable is drawn at alpha 125.
        assertEquals(125, toggle.getDrawable().getAlpha());
        // applyChecked changes the state without telling the listener: heard still holds only the
        // one tap.
        toggle.applyChecked(true, false);
        assertEquals("Play", toggle.getContentDescription());
        toggle.setEnabled(false);
        // A disabled toggle ignores taps.
        PlayerTest.tap(toggle);
        assertTrue(toggle.isChecked());
        assertEquals("[false]", heard.toString());

        toggle.setEnabled(true);
        long now = SystemClock.uptimeMillis();
        // A press that moves from (1,1) to (500,500), far outside the 100-pixel view, and is
        // released there does not toggle.
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 500, 500, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 500, 500, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle.isChecked());
        // An accessibility click toggles and notifies like a tap, which adds the second false.
        toggle.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        assertFalse(toggle.isChecked());
        // While unchecked, setImageResource leaves the alternate drawable showing.
        toggle.setImageResource(R.drawable.stop);
        assertEquals(R.drawable.pause, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals("[false, false]", heard.toString());

        ToggleImageButton plain = new ToggleImageButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/play").addAttribute(android.R.attr.contentDescription, "Play").build());
        // Without alternate attributes, the unchecked state keeps the plain drawable and
        // description.
        plain.applyChecked(false, false);
        assertEquals(R.drawable.play, shadowOf(plain.getDrawable()).getCreatedFromResId());
        assertEquals("Play", plain.getContentDescription());
    }

    @Test
    public void seekBarKeepsItsProgressInsideTheLoop() {
        SeekBarWithLoop bar = show(new SeekBarWithLoop(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.loopMax, "99").addAttribute(R.attr.loopSliderDrawable, "@drawable/loop_slider").build()), 400);
        List<String> heard = new ArrayList<>();
        bar.setOnLoopPointsChangedListener((from, to, byUser) -> heard.add(from + "-" + to + " " + byUser));
        Slider from = bar.findViewById(R.id.loopFromSlider);
        Slider to = bar.findViewById(R.id.loopToSlider);
        // Moving the loop start to 30 by user pulls progress up to 30 and reports 30-99 with the
        // user flag.
        from.setPosition(30, true);
        assertEquals(30, bar.getProgress());
        to.setPosition(60, true);
        bar.setProgress(90);
        // After setProgress(90), past the loop end, setting the end to 60 without the user flag
        // leaves progress at 60 and reports 30-60 false.
        to.setPosition(60, false);
        assertEquals(60, bar.getProgress());
        // A user seek to 10, below the loop start, drags the start down with it and reports 10-60
        // true.
        bar.onProgressChanged(bar.getSeekBar(), 10, true);
        assertEquals(10, bar.getFromPosition());
        // Reset moves the start first and then the end, giving two reports, 0-60 and then 0-99,
        // both without the user flag.
        bar.resetLoopPoints();
        assertEquals(99, bar.getToPosition());
        assertEquals("[30-99 true, 30-60 true, 30-60 false, 10-60 true, 0-60 false, 0-99 false]", heard.toString());
    }

    @Test
    public void sliderMapsPositionsToMarginsAndClampsThem() {
        Slider slider = show(new Slider(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.sliderMax, "9")
                .addAttribute(R.attr.sliderThumbDrawable, "@drawable/loop_slider").build()), 401);
        int thumb = slider.getSliderWidth();
        // The thumb's travel starts at 0.345 thumb widths and ends at 1.7 thumb widths short of
        // the width, counted from that start; for example a 40-pixel thumb gives 13 and 401 + 13 -
        // 68 = 346, so position 3 of 9 sits at 13 + 333 / 3 = 124.
        int left = (int) (thumb * .345);
        int right = 401 + left - (int) (thumb * 1.7);
        View thumbView = slider.findViewById(R.id.sliderThumb);
        slider.setPosition(3, false);
        // A tolerance of 1 pixel absorbs rounding.
        assertEquals(left + (right - left) / 3, ((LinearLayout.LayoutParams) thumbView.getLayoutParams()).leftMargin, 1);
        int[] at = new int[2];
        thumbView.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // A tap on the thumb that does not move leaves the position at 3.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
        assertEquals(3, slider.getPosition());
        // Positions above the maximum clamp to 9, and the margin then equals the end of travel.
        slider.setPosition(12, false);
        assertEquals(9, slider.getPosition());
        assertEquals(right, ((LinearLayout.LayoutParams) thumbView.getLayoutParams()).leftMargin);
        slider.setPosition(-1, false);
        assertEquals(0, slider.getPosition());
        slider.setPosition(5, false);
        // Lowering the maximum below the position pulls the position down, and raising the minimum
        // above it pulls the position up.
        slider.setMaxPosition(4);
        assertEquals(4, slider.getPosition());
        slider.setMinPosition(6);
        assertEquals(6, slider.getPosition());
    }

    @Test
    public void expandingLayoutSlidesAndSnapsWhenToggledAgain() {
        ExpandingRelativeLayout layout = show(new ExpandingRelativeLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.visibility, "gone").addAttribute(R.attr.expandDuration, "300").build()), 400);
        assertFalse(layout.isExpanded());
        layout.expand();
        assertTrue(layout.isExpanded() && layout.isAnimating());
        // expand makes the view visible at once, while the animation is still running.
        assertEquals(View.VISIBLE, layout.getVisibility());
        // Collapsing mid-animation turns it back, and after the animation ends the view is gone.
        layout.collapse();
        assertTrue(!layout.isExpanded() && layout.isAnimating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(layout.isAnimating());
        assertEquals(View.GONE, layout.getVisibility());
        // Once the collapse is over, expanding again makes the view visible at once.
        layout.expand();
        assertTrue(layout.isExpanded());
        assertEquals(View.VISIBLE, layout.getVisibility());
    }
}
