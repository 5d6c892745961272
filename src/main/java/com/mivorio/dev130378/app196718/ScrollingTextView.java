package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link TextView} that always reports itself as focused, so its text keeps scrolling.
 * Focus loss events are not passed on to the main class.
 */
public class ScrollingTextView extends TextView {

    /**
     * Construct using single main param
     * @param context The activity context
     */
    public ScrollingTextView ( Context context ) {

        // Do the followup...
        super(context);

    }

    /**
     * Construct using context and attributes
     * @param context The activity context
     * @param attributeSet The attributes
     */
    public ScrollingTextView ( Context context, AttributeSet attributeSet ) {

        // Follow up...
        super(context, attributeSet);

    }

    /**
     * Construct using full set of parameters
     * @param context The activity context
     * @param attributeSet The attributes
     * @param defaultStyle The default style
     */
    public ScrollingTextView ( Context context, AttributeSet attributeSet, int defaultStyle ) {

        // Follow up...
        super(context, attributeSet, defaultStyle);

    }

    @Override
    public boolean isFocused() {

        // TextView runs a marquee only while focused, so always reporting focus keeps the text
        // scrolling without real focus.
        return ( true );
    }

    @Override
    protected void onFocusChanged ( boolean focused, int direction, Rect previouslyFocusedRect ) {

        // Only pass gained focus on to the main class...
        if ( focused ) {
            // Losing focus is not passed on, so TextView never sees it and does not stop the
            // marquee.
            super.onFocusChanged ( focused, direction, previouslyFocusedRect );
        }
    }

    @Override
    public void onWindowFocusChanged ( boolean hasWindowFocus ) {

        // Only pass gained focus on to the main class...
        if ( hasWindowFocus ) {
            // Losing window focus is dropped for the same reason, so the marquee keeps running
            // when the window loses focus.
            super.onWindowFocusChanged ( hasWindowFocus );
        }
    }
}
