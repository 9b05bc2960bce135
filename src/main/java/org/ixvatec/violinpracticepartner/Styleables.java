package org.ixvatec.violinpracticepartner;

import org.ixvatec.clarinetpracticepartner.R;

/**
 * Attribute ids of the custom views, one array per view in the index order the view reads them.
 * res/values/attrs.xml declares them in this order, so each array ascends as
 * obtainStyledAttributes needs.
 */
public final class Styleables {
    public static final int[] ExpandingLayout = {
            R.attr.expandInterpolationFactor, R.attr.expandDuration };

    public static final int[] ToggleImageButton = {
            R.attr.toggleAltContentDescription, R.attr.toggleAltSrc, R.attr.toggleChecked, R.attr.toggleAlphaFade };

    public static final int[] RotateView = {
            R.attr.rotateMaxValue, R.attr.rotateContentDescription, R.attr.rotateSrc };

    public static final int[] SeekbarWithLoop = {
            R.attr.loopInitialProgress, R.attr.loopSliderDrawable, R.attr.loopSliderTopOffset, R.attr.loopMax,
            R.attr.loopProgressDrawable, R.attr.loopThumbDrawable };

    public static final int[] Slider = {
            R.attr.sliderContentDescription, R.attr.sliderMax, R.attr.sliderThumbDrawable, R.attr.sliderInitialPosition };

    private Styleables() {
    }
}
