/*
 * Reads a tint color list from the view's styled attributes at construction and draws it over the
 * image as a color filter, using SRC_IN unless setTint supplies another mode. The tintList and
 * tintMode fields are shared by every path, and a null list means no tint. When the drawable state
 * changes and the list is stateful, the color for the new state is applied again, so states such
 * as pressed or focused can show different tints.
 */
package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A {@link android.widget.ImageView} which allows tinting.
 */
public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha shape but replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // Picks the color matching the current drawable state, falling back to 0 (fully
            // transparent) when no entry in the list matches.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            final TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs,
                    AppResources.ScrimStyleables.TintableImageView, defStyleAttr, 0);
            try {
                // A resource id is resolved through AppCompatResources so color-state-list
                // resources work; otherwise the raw attribute value is read as a color list.
                final int tintId = attributes.getResourceId(0, 0);
                this.tintList = tintId != 0 ? AppCompatResources.getColorStateList(context, tintId)
                        : attributes.getColorStateList(0);
                applyTint();
            } catch (Resources.NotFoundException e) {
                // Missing tint resource: leave the image untinted.
            } finally {
                // Recycling in finally releases the typed array even when a lookup throws.
                attributes.recycle();
            }
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        this.tintMode = mode;
        if (tintList != null) {
            // invalidate forces a redraw so the new tint shows at once.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            // A null list removes any filter set earlier, so the image shows its own colors.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has a single color that is already applied, so it is not applied
        // again.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
