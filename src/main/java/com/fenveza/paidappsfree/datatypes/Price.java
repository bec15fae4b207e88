package com.fenveza.paidappsfree.datatypes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Datatype that represents the price of an application
 *
 */
public class Price implements Serializable
{
	/**
	 * Changing this breaks reading instances serialized with the current value.
	 */
	private static final long serialVersionUID = -3136883028869457236L;

	/**
	 * Get the discount version of the price of the app
	 *
	 * @return The discount price of the app
	 */
	public float getDiscountPrice()
	{
		return discountPrice;
	}

	public void setDiscountPrice(final float discountPrice)
	{
		this.discountPrice = discountPrice;
	}

	public float getRealPrice()
	{
		return realPrice;
	}

	public void setRealPrice(final float realPrice)
	{
		this.realPrice = realPrice;
	}

	/**
	 * Get the price difference between the discount price of the app and the real price
	 *
	 * @return The price difference
	 */
	public float getPriceDifference()
	{
		// Positive when discounted, e.g. real 2.99 and discount 0.99 give about 2.0 (float
		// rounding applies).
		return realPrice - discountPrice;
	}

	/**
	 * Long.MAX_VALUE marks "no end" and is turned into null here, because Gson fills the field
	 * directly without calling the setter.
	 */
	public Date getSaleEnd()
	{
		if(saleEnd != null)
		{
			if(saleEnd.getTime() == Long.MAX_VALUE)
				saleEnd = null;
		}

		return saleEnd;
	}

	public void setSaleEnd(final Date saleEnd)
	{
		this.saleEnd = saleEnd;

		if(this.saleEnd != null)
		{
			if(this.saleEnd.getTime() == Long.MAX_VALUE)
				this.saleEnd = null;
		}
	}

	public boolean isExpired()
	{
		// A null end date counts as expired. Read through getSaleEnd, so the no-end marker counts
		// the same whether or not it has been turned into null yet.
		return getSaleEnd() == null || System.currentTimeMillis() > saleEnd.getTime();
	}

	/**
	 * On sale while the sale runs and the discount price is below the real price.
	 */
	public boolean isOnSale()
	{
		return !isExpired() && getPriceDifference() > 0;
	}

	public String getTimeDifference()
	{
		if(!isExpired())
		{
			final long currentTime = System.currentTimeMillis();

			final long diff = saleEnd.getTime() - currentTime;

			// Uses the largest unit with a non-zero truncated count, e.g. 90 000 000 ms (25 h)
			// gives "1 days"; under one second left gives "".
			for(final TimeUnit unit : new TimeUnit[]{TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS})
			{
				final long time = unit.convert(diff, TimeUnit.MILLISECONDS);

				if(time > 0)
					return time + " " + unit.toString().toLowerCase();
			}
		}

		return "";
	}

	@Expose
	@SerializedName("sale_end")
	private Date saleEnd;

	@Expose
	@SerializedName("discount")
	private float discountPrice;

	@SerializedName("real")
	private float realPrice;
}
