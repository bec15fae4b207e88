// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served here): an ImageView that
// keeps its zoom levels; it does not zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView
{
    private float minimumScale = 1f, mediumScale = 1.75f, maximumScale = 3f;

    public PhotoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScaleLevels(float minimumScale, float mediumScale, float maximumScale)
    {
        this.minimumScale = minimumScale;
        this.mediumScale = mediumScale;
        this.maximumScale = maximumScale;
    }
}
