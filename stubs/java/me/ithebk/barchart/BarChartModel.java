// Stand-in for the bar chart library (me.ithebk barchart, not served here): one bar.
package me.ithebk.barchart;

public class BarChartModel
{
    int barValue;
    int barColor;

    public void setBarValue(int barValue)
    {
        this.barValue = barValue;
    }

    public void setBarColor(int barColor)
    {
        this.barColor = barColor;
    }
}
