package unnamed;

import com.fenveza.cpalibrary.AdOrientation;

/**
 * One in-house ad as the ad server describes it; delay and closeDelay are in seconds.
 */
public final class AdInfo
{
    public String title;
    public String url;
    public AdOrientation orientation;
    public String packageName;
    public int delay;
    public float closeDelay;
    public String placement;
}
