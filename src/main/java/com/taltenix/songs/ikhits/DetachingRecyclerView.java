package com.taltenix.songs.ikhits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * <p>This is a custom subclass of RecyclerView that sets the adapter to null when the
 * view is detached from its window.</p>
 */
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
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing null with removeAndRecycleExistingViews true drops the adapter and recycles its
		// views, so the adapter is not kept alive by a detached view.
		swapAdapter(null, true);
	}
}
