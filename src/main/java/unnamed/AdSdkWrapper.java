package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenveza.cpalibrary.FenvezaAd;

/**
 * The ad config's native controller: drives the in-house ad library. It loads an ad at once,
 * shows it when asked at most once per showInterval, and loads the next one refreshInterval after
 * an ad is done (both in ms).
 */
public final class AdSdkWrapper implements AdCache.AdListener
{
    public int refreshInterval = 60000;
    public long showInterval = 150000;

    final FenvezaAd fenvezaAd;
    private long lastShowTime;

    public AdSdkWrapper(Context context)
    {
        AdCache.listener = this;
        fenvezaAd = new FenvezaAd(context.getApplicationContext());
        fenvezaAd.reload();
    }

    /**
     * The in-house ad runs on the application context it was made with; a screen's context is not
     * kept.
     */
    public void setContext(Context context)
    {
    }

    public void show()
    {
        if(System.currentTimeMillis() - lastShowTime > showInterval && fenvezaAd.show())
            lastShowTime = System.currentTimeMillis();
    }

    @Override
    public void onAdDone()
    {
        new Handler(Looper.getMainLooper()).postDelayed(fenvezaAd::reload, refreshInterval);
    }
}
