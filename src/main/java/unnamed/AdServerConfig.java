package unnamed;

/**
 * Where the ad settings server is.
 */
public final class AdServerConfig
{
    public final String baseUrl;

    public AdServerConfig(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }
}
