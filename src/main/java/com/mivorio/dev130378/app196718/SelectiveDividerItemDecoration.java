/*
 * Draws list dividers in a linear RecyclerView, but only before items whose view holder implements
 * Selectable and returns true, or, for other holders, according to defaultDraw. getItemOffsets
 * reserves the space: the divider thickness plus padding before each qualifying item after
 * position 0, and an extra edge offset before the first content item and after the last. onDraw
 * then paints the theme's listDivider drawable into that reserved gap at the leading edge of each
 * qualifying attached child, skipping child index 0. Both passes ask shouldDrawDivider, so
 * reserved space and drawn dividers stay in step.
 */
package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	/**
	 * Implemented by view holders that decide per item whether a divider precedes them.
	 */
	public interface Selectable {
		boolean isSelectable();
	}

	private Drawable divider;
	/**
	 * includeHeader makes position 1 rather than 0 the first content item for the edge offset;
	 * defaultDraw starts false, so holders without Selectable get no divider.
	 */
	private boolean includeHeader, defaultDraw;
	private int orientation, padding, edgeOffset;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int o) {
		// Index 0 of the TypedArray matches the single attribute requested, the theme's
		// android:listDivider drawable.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
	    divider = a.getDrawable(0);
	    a.recycle();

		// Orientation must be one of the two LinearLayoutManager constants, otherwise construction
		// fails.
		if (o != LinearLayoutManager.HORIZONTAL && o != LinearLayoutManager.VERTICAL)
			throw new IllegalArgumentException("invalid orientation");
		orientation = o;
		includeHeader = true;
		padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		// Edge offset and padding both come from the material_padding dimension, so they start
		// equal.
		edgeOffset = padding;
	}

	/**
	 * Returns the holder's own choice when it implements Selectable, else defaultDraw.
	 */
	private boolean shouldDrawDivider(View view, RecyclerView parent) {
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		if (holder instanceof Selectable)
			return ((Selectable)holder).isSelectable();
		else
			return defaultDraw;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);
		int count = parent.getAdapter().getItemCount();

		int start = 0;
		int end = 0;
		// Example with includeHeader true and 10 items: position 1 gets start = edgeOffset,
		// position 9 gets end = edgeOffset, and the rest get 0 for both. With only 2 items,
		// position 1 matches this branch first, so it gets no end offset.
		if (position == (includeHeader ? 1 : 0)) { // first item
			start = edgeOffset;
			end = 0;
		}
		else if (position == (parent.getAdapter().getItemCount() - 1)) { // last item
			end = edgeOffset;
			start = 0;
		}
		// A qualifying item reserves divider thickness plus padding plus any edge start on its
		// leading side. Example: divider height 2, padding 16, first content item gives top = 2 +
		// 16 + 16 = 34.
		if (position > 0 && shouldDrawDivider(view, parent)) { // ie not the first; has divider
			start += padding;
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
			}
			else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
			}
		}
		else {
			// Items without a divider keep only their edge offsets, which are zero for middle
			// items.
			if (orientation == LinearLayoutManager.VERTICAL)
				outRect.set(0, start, 0, end);
			else
				outRect.set(start, 0, end, 0);
		}
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		// In vertical lists dividers span the parent's width inside its horizontal padding and sit
		// in the gap getItemOffsets reserved above each qualifying child.
		if (orientation == LinearLayoutManager.VERTICAL) {
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();

			// Starting at 1 skips the first attached child, which after scrolling need not be
			// adapter position 0.
			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);

				if (shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

					// Top of the child's margin box, shifted by its translation rounded to the
					// nearest pixel so the divider follows animated items.
					final int top = (int)(0.5f + child.getTranslationY()) + (child.getTop() - params.topMargin);
					final int bottom = top + dividerHeight;

					divider.setBounds(left, top, right, bottom);
					divider.draw(canvas);
				}
			}
		}
		else {
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();

			final int childCount = parent.getChildCount();
			final int dividerWidth = divider.getIntrinsicWidth();

			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);

				if (shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

					// Same as the vertical case along the x axis: left edge of the margin box plus
					// rounded translation.
					final int left = (int)(0.5f + child.getTranslationX()) + (child.getLeft() - params.leftMargin);
					final int right = left + dividerWidth;

					divider.setBounds(left, top, right, bottom);
					divider.draw(canvas);
				}
			}
		}
	}
}
