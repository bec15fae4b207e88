package com.fenveza.paidappsfree.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that survives the "Inconsistency detected" error RecyclerView throws
 * when the adapter's list changed without a notify before the layout ran; the next layout
 * catches up.
 */
public class NoErrorLinearManager extends LinearLayoutManager
{
    public NoErrorLinearManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        try
        {
            super.onLayoutChildren(recycler, state);
        }
        catch (IndexOutOfBoundsException e)
        {
            // Laid out again on the next pass.
        }
    }
}
