package com.fenveza.paidappsfree.datatypes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

/**
 * Datatype that represents the store rating of an app
 */
public class Rating implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * One decimal, e.g. 4.46 gives "4.5".
	 */
	public String getRatingText()
	{
		return String.format(Locale.US, "%.1f", rating);
	}

	/**
	 * Grouped by thousands, e.g. 12345 gives "12,345".
	 */
	public String getRatingCountText()
	{
		return String.format(Locale.US, "%,d", ratingCount);
	}

	/**
	 * Number of ratings for each star count (1 to 5); may be null.
	 */
	public HashMap<Integer, Integer> getHistogram()
	{
		return histogram;
	}

	public int getRatingCount()
	{
		return ratingCount;
	}

	private float rating;

	@SerializedName("count")
	private int ratingCount;

	private HashMap<Integer, Integer> histogram;
}
