package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Removes the adapter when the view is detached from the window,
// so the view no longer holds a reference to it.
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Runs after the superclass detach. Passing true also removes and recycles current views,
		// and the adapter is not restored on reattach.
		swapAdapter(null, true);
	}
}
