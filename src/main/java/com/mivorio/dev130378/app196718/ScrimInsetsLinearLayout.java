package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome
 * (status and navigation bars, overlay action bars).
 *
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;

    /**
     * Null until the first fitSystemWindows call, so draw paints no scrim before then. A copy is
     * kept, so later changes to the caller's Rect have no effect here.
     */
    private Rect insets;
    /**
     * One Rect is reused for all four bands, so draw allocates nothing.
     */
    private Rect frame;

    private InsetsCallback insetsCallback;

    public void setOnInsetsCallback ( InsetsCallback insetsCallback ) {

        // Store for insets callback...
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback
    {
    }

    public ScrimInsetsLinearLayout ( Context context, AttributeSet attrs ) {

        // For framework and system call...
        super(context, attrs);

        // Cache some object references...
        frame = new Rect ();

        // Attributes...
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(
        Context context, AttributeSet attrs, int defStyle
    ) {

        // For framework and system call...
        super ( context, attrs, defStyle );

        // Cache some object references...
        frame = new Rect ();

        // Attributes...
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Initialises all of the attributes passed via the attribute set
     * @param context The Android context object
     * @param attrs The attribute set
     * @param defStyle Default style information
     */
    private void initAttributes ( Context context, AttributeSet attrs, int defStyle ) {

        // Get the array of attributes into which we can lookup values...
        final TypedArray attributes = context.obtainStyledAttributes(
                attrs, AppResources.ScrimStyleables.ScrimInsetsFrameLayout, defStyle, 0
        );
        // getDrawable(0) reads the first entry of the styleable array, so reordering that array
        // changes which attribute is used. If attributes is null, no drawable is set.
        if ( attributes == null ) {
            return;
        }

        // Get our drawable...
        scrimDrawable = attributes.getDrawable ( 0 );

        // Done...
        attributes.recycle();

        // Disable drawing initially...
        setWillNotDraw ( true );
    }

    /**
     * The scrim is painted after super.draw, so it lies over the children.
     */
    @Override
    public void draw ( Canvas canvas ) {

        // Followup and cache...
        super.draw ( canvas );
        int width = getWidth ();
        int height = getHeight ();

        // Anything to do here?
        if ( ( insets != null ) && ( scrimDrawable != null ) ) {

            // Save our canvas offset...
            int sc = canvas.save ();
            // Offsetting by the scroll position keeps the bands fixed to the visible area when the
            // content scrolls.
            canvas.translate ( getScrollX (), getScrollY () );

            // Top...
            frame.set ( 0, 0, width, insets.top );
            scrimDrawable.setBounds ( frame );
            scrimDrawable.draw ( canvas );

            // Bottom...
            frame.set ( 0, height - insets.bottom, width, height );
            // For example, with height 1920 and insets.bottom 144 the band covers y 1776 to 1920.
            scrimDrawable.setBounds ( frame );
            scrimDrawable.draw ( canvas );

            // Left...
            frame.set ( 0, insets.top, insets.left, height - insets.bottom );
            // The side bands span only between the top and bottom bands, so corners are painted
            // once. A zero inset gives an empty band.
            scrimDrawable.setBounds ( frame );
            scrimDrawable.draw ( canvas );

            // Right...
            frame.set (
                    width - insets.right, insets.top, width, height - insets.bottom
            );
            scrimDrawable.setBounds ( frame );
            scrimDrawable.draw ( canvas );

            // Restore canvas offset...
            canvas.restoreToCount ( sc );
        }
    }

    @Override
    protected boolean fitSystemWindows ( Rect insets ) {

        // We only set the insets...
        this.insets = new Rect ( insets );
        // initAttributes switched drawing off. It is switched back on only when there is a scrim
        // to draw.
        setWillNotDraw ( scrimDrawable == null );
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation ( this );

        // Consume the insets, we only draw over them...
        return ( true );
    }

    @Override
    protected void onAttachedToWindow () {

        // Followup...
        super.onAttachedToWindow ();

        // Let the drawable invalidate this view...
        if ( scrimDrawable != null ) {
            // Lets the drawable invalidate this view when its state or animation changes.
            scrimDrawable.setCallback ( this );
        }
    }

    @Override
    protected void onDetachedFromWindow () {

        // Followup...
        super.onDetachedFromWindow ();

        // Reset the callback for cleanup...
        if ( scrimDrawable != null ) {
            // Cleared on detach so the drawable no longer refers to this view.
            scrimDrawable.setCallback ( null );
        }
    }
}
