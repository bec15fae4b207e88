// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served here): an ImageView that
// does not zoom, so its zoom levels go unused.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView
{
    public PhotoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScaleLevels(float minimumScale, float mediumScale, float maximumScale)
    {
    }
}
