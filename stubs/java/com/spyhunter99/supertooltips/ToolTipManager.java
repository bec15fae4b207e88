// Stand-in for supertooltips (com.spyhunter99:supertooltips, not served here): shows one
// tooltip's text just below its view, over the activity's content, until it is closed.
package com.spyhunter99.supertooltips;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ToolTipManager
{
    private final Activity activity;
    private TextView activeView;

    public ToolTipManager(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Shows a plain TextView with no pointer or animation, unlike the library's tooltip view.
     */
    public void showToolTip(ToolTip toolTip, View view)
    {
        closeActiveTooltip();
        ViewGroup root = activity.findViewById(android.R.id.content);
        int[] viewPos = new int[2], rootPos = new int[2];
        view.getLocationInWindow(viewPos);
        root.getLocationInWindow(rootPos);

        TextView textView = new TextView(activity);
        textView.setText(toolTip.text);
        textView.setTextColor(toolTip.textColor);
        textView.setBackgroundColor(toolTip.color);
        textView.setPadding(16, 8, 16, 8);
        if(toolTip.shadow)
            textView.setElevation(8);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = viewPos[0] - rootPos[0];
        params.topMargin = viewPos[1] - rootPos[1] + view.getHeight();
        root.addView(textView, params);
        activeView = textView;
    }

    public void closeActiveTooltip()
    {
        if(activeView != null)
            ((ViewGroup) activeView.getParent()).removeView(activeView);
        activeView = null;
    }
}
