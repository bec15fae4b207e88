package unnamed;

/**
 * A package whose ad was shown; it stays recent for duration seconds from then.
 */
public final class RecentApp
{
    public String packageName;
    public int duration;
    long shownTime = System.currentTimeMillis();

    public RecentApp(String packageName)
    {
        this.packageName = packageName;
    }

    public boolean isRecent()
    {
        return System.currentTimeMillis() < shownTime + duration * 1000L;
    }
}
