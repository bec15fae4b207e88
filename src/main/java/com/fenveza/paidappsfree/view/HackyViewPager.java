package com.fenveza.paidappsfree.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The screenshot gallery's pager. A zooming PhotoView can hand it pointer indexes that are gone,
 * which makes ViewPager throw; such a touch is dropped instead.
 */
public class HackyViewPager extends ViewPager
{
    public HackyViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        try
        {
            return super.onInterceptTouchEvent(ev);
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }
}
