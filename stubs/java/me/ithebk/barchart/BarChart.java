// Stand-in for the bar chart library (me.ithebk barchart, not served here): draws its bars one
// under the other, each as long as its value against the max value.
package me.ithebk.barchart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class BarChart extends View
{
    private final ArrayList<BarChartModel> bars = new ArrayList<>();
    private final Paint paint = new Paint();
    private int barMaxValue;

    public BarChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setBarMaxValue(int barMaxValue)
    {
        this.barMaxValue = barMaxValue;
        invalidate();
    }

    public void clearAll()
    {
        bars.clear();
        invalidate();
    }

    public void addBar(BarChartModel bar)
    {
        bars.add(bar);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(bars.isEmpty() || barMaxValue <= 0)
            return;
        float barHeight = (float) getHeight() / bars.size();
        for(int i = 0; i < bars.size(); i++)
        {
            BarChartModel bar = bars.get(i);
            paint.setColor(bar.barColor);
            float width = getWidth() * Math.min(1f, (float) bar.barValue / barMaxValue);
            canvas.drawRect(0, i * barHeight + 2, width, (i + 1) * barHeight - 2, paint);
        }
    }
}
