/*
 * Sizes an ImageView from the drawable's aspect ratio so that it sets one dimension or both. The
 * constructor reads a flag attribute, an optional ancestor id and two ratios. onMeasure starts
 * from the space the parent offers minus padding and may shrink it to a fraction of that
 * ancestor's size. It then turns the drawable's intrinsic size into measure specs and passes them
 * to ImageView. Without a drawable, a usable intrinsic size or a flag set, ImageView measures
 * normally.
 */
package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of the flag attribute; when set, the width limit decides the height.
	 */
	private final boolean widthBased;
	/**
	 * Bit 2 of the same attribute; with both bits set, the drawable is fitted inside both limits.
	 */
	private final boolean heightBased;
	/**
	 * Id of an ancestor whose size can cap the measurement; -1 means none.
	 */
	private final int relativeViewId;
	/**
	 * Multipliers on that ancestor's width and height, both 1 by default; when both are 1 the
	 * ancestor is never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read by index into the styleable array, so the indices must match its
		// order: 0 flags, 1 height ratio, 2 ancestor id, 3 width ratio. One flag int feeds both
		// booleans, so a value of 3 sets both.
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ScrimStyleables.AspectRatioImageView, defStyle, 0);
		this.widthBased = (a.getInt(0, 0) & 1) == 1;
		this.heightBased = (a.getInt(0, 0) & 2) == 2;
		this.relativeViewId = a.getResourceId(2, -1);
		this.widthRatio = (double)a.getFloat(3, 1);
		this.heightRatio = (double)a.getFloat(1, 1);
		// Recycled only after every read, since the TypedArray must not be used afterwards.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		@SuppressWarnings("unused")
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		@SuppressWarnings("unused")
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// Content limit taken from the spec size whatever the spec mode, so AT_MOST and
		// UNSPECIFIED sizes are used the same way.
		double constrainingWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double constrainingHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// -1 marks that no ancestor cap was computed.
		double relativeWidth = -1;
		double relativeHeight = -1;
		
		if (this.relativeViewId == -1 || (this.widthRatio == 1 && this.heightRatio == 1)){
			// No need to try and find a relative view
		}
		else{
			View relativeToView = null;
			// The topmost parent is not a View, so stop the search there
			for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
				View parent = (View)p;
				if (parent.getId() == this.relativeViewId){
					relativeToView = parent;
					break;
				}
			}
			if (relativeToView != null){
				ViewGroup.LayoutParams relativeLayoutParams = relativeToView.getLayoutParams();
				if (relativeLayoutParams != null){
					// A positive fixed layout size wins over the ancestor's measured size, which
					// is whatever it last recorded and 0 before its first measure. Example: an
					// ancestor 400 wide, ratio 0.5 and padding 20 give 180. A result of 0 or less
					// leaves the limit unchanged.
					relativeWidth = ((relativeLayoutParams.width > 0) ? relativeLayoutParams.width : relativeToView.getMeasuredWidth()) 
								* this.widthRatio - horizontalPadding;
					relativeHeight = ((relativeLayoutParams.height > 0) ? relativeLayoutParams.height : relativeToView.getMeasuredHeight())
								* this.heightRatio - verticalPadding;
					
					// The ancestor cap can only shrink the limit, never grow it.
					if (relativeWidth > 0 && constrainingWidth > relativeWidth)
						constrainingWidth = relativeWidth;
					
					if (relativeHeight > 0 && constrainingHeight > relativeHeight)
						constrainingHeight = relativeHeight;
				}
			}
		}
		
		Drawable d = getDrawable();
		if (d != null){
			if (this.widthBased && this.heightBased){
				double intrinsicWidth = (double)d.getIntrinsicWidth();
				double intrinsicHeight = (double)d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0){
					// The smaller scale keeps the drawable inside both limits. Example: limits
					// 300x200 and a 600x300 drawable give min(0.5, 0.667) = 0.5, so 300x150 plus
					// padding. Adding 0.5 before the cast rounds to the nearest pixel.
					double scaleFactor = Math.min(Math.abs(constrainingWidth/intrinsicWidth), Math.abs(constrainingHeight/intrinsicHeight));
					widthSize = (int)(intrinsicWidth * scaleFactor + 0.5) + horizontalPadding;
					heightSize = (int)(intrinsicHeight * scaleFactor + 0.5) + verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				}
				else{
					// A drawable that reports no intrinsic size (0 or -1) falls back to
					// ImageView's own measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (widthBased){
				double intrinsicWidth = (double)d.getIntrinsicWidth();
				if (intrinsicWidth > 0){
					// The width spec mode is kept with its size capped to the constraint, and the
					// height is derived. Example: 300 wide with a 600x300 drawable gives 150 plus padding.
					double fittedHeight = constrainingWidth * d.getIntrinsicHeight() / intrinsicWidth;
					heightSize = (int)(fittedHeight + 0.5) + verticalPadding;
					widthSize = (int)(constrainingWidth + 0.5) + horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				}
				else{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (heightBased){
				double intrinsicHeight = (double)d.getIntrinsicHeight();
				if (intrinsicHeight > 0){
					// The height spec mode is kept with its size capped to the constraint, and the
					// width is derived from the drawable's aspect ratio.
					double fittedWidth = constrainingHeight * d.getIntrinsicWidth() / intrinsicHeight;
					widthSize = (int)(fittedWidth + 0.5) + horizontalPadding;
					heightSize = (int)(constrainingHeight + 0.5) + verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
				}
				else{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
					
			}
			else{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	}
	
}
