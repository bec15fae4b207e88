// Stand-in for supertooltips (com.spyhunter99:supertooltips, not served here): a tooltip's text,
// colours and placement; ToolTipManager shows it.
package com.spyhunter99.supertooltips;

public class ToolTip
{
    public enum AnimationType { FROM_MASTER_VIEW }

    public enum Position { CENTER }

    CharSequence text;
    int color;
    int textColor;
    boolean shadow;

    public ToolTip withText(CharSequence text)
    {
        this.text = text;
        return this;
    }

    public ToolTip withColor(int color)
    {
        this.color = color;
        return this;
    }

    public ToolTip withTextColor(int textColor)
    {
        this.textColor = textColor;
        return this;
    }

    /**
     * This and withPosition ignore their argument, while the library applies animation and
     * placement.
     */
    public ToolTip withAnimationType(AnimationType animationType)
    {
        return this;
    }

    public ToolTip withPosition(Position position)
    {
        return this;
    }

    public ToolTip withShadow()
    {
        this.shadow = true;
        return this;
    }
}
