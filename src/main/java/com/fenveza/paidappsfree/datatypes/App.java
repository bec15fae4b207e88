/*
 * Holds one app's listing as parsed from JSON by Gson: SerializedName maps snake_case keys such as
 * package, iap and minimum_os onto fields, and Serializable lets the whole object be passed
 * between components. The store, content rating and developer getters never return null. A missing
 * object yields a fresh empty instance that is not stored back, so changes made to it are lost.
 * Price has no such fallback and can be null.
 */
package com.fenveza.paidappsfree.datatypes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Datatype representing an application
 *
 */
public class App implements Serializable
{
	/**
	 * Fixed serialization version; changing it makes previously serialized App objects unreadable.
	 */
	private static final long serialVersionUID = -5493310964711513514L;

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(final String packageName)
	{
		this.packageName = packageName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public Store getStore()
	{
		if(store == null)
			return new Store();

		return store;
	}

	public void setStore(final Store store)
	{
		this.store = store;
	}

	public ContentRating getContentRating()
	{
		if(contentRating == null)
			return new ContentRating();

		return contentRating;
	}

	public void setContentRating(final ContentRating contentRating)
	{
		this.contentRating = contentRating;
	}

	public Developer getDeveloper()
	{
		if(developer == null)
			return new Developer();

		return developer;
	}

	public void setDeveloper(final Developer developer)
	{
		this.developer = developer;
	}

	public List<Float> getInAppPurchases()
	{
		return inAppPurchases;
	}

	public void setInAppPurchases(final List<Float> inAppPurchases)
	{
		this.inAppPurchases = inAppPurchases;
	}

	/**
	 * False both for a missing list and an empty one, while getInAppPurchases itself may still
	 * return null.
	 */
	public boolean hasInAppPurchases()
	{
		return inAppPurchases != null && inAppPurchases.size() > 0;
	}

	public boolean containsAds()
	{
		return containsAds;
	}

	public void setContainsAds(final boolean containsAds)
	{
		this.containsAds = containsAds;
	}

	public boolean hasGooglePlayGames()
	{
		return hasGooglePlayGames;
	}

	public void setHasGooglePlayGames(final boolean hasGooglePlayGames)
	{
		this.hasGooglePlayGames = hasGooglePlayGames;
	}

	public String getSize()
	{
		return size;
	}

	public void setSize(final String size)
	{
		this.size = size;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(final String version)
	{
		this.version = version;
	}

	public int getMinimumOS()
	{
		return minimumOS;
	}

	public void setMinimumOS(final int minimumOS)
	{
		this.minimumOS = minimumOS;
	}

	public Price getPrice()
	{
		return price;
	}

	public void setPrice(final Price price)
	{
		this.price = price;
	}

	/**
	 * The JSON key package is a reserved word in Java, so the field needs a different name.
	 */
	@SerializedName("package")
	private String packageName;

	private String name;

	private Store store;
	@SerializedName("content_rating")
	private ContentRating contentRating;

	private Developer developer;

	@SerializedName("iap")
	private List<Float> inAppPurchases;

	@SerializedName("contains_ads")
	private boolean containsAds;

	@SerializedName("google_play_games")
	private boolean hasGooglePlayGames;

	/**
	 * Both are kept as strings, so they are not parsed or checked.
	 */
	private String size, version;

	@SerializedName("minimum_os")
	private int minimumOS;

	private Price price;
}
