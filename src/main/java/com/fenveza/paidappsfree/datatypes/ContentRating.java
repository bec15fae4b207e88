package com.fenveza.paidappsfree.datatypes;

import java.io.Serializable;

/**
 * Datatype that represents the content rating of an app (e.g. "PEGI 3")
 */
public class ContentRating implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String getName()
	{
		return name;
	}

	/**
	 * URL of the rating's logo; may be null.
	 */
	public String getLogo()
	{
		return logo;
	}

	public String getWarning()
	{
		return warning;
	}

	public String getDescription()
	{
		return description;
	}

	private String name, logo, warning, description;
}
