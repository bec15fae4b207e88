package com.fenveza.paidappsfree.datatypes;

import java.io.Serializable;

/**
 * Datatype that represents the developer of an app
 */
public class Developer implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String getName()
	{
		return name;
	}

	private String name;
}
