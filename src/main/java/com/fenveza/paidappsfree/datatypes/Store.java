package com.fenveza.paidappsfree.datatypes;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Datatype that represents the store listing of an app on the Play Store
 *
 */
public class Store implements Serializable
{
	/**
	 * Changing this breaks reading instances serialized with the current value.
	 */
	private static final long serialVersionUID = 551915723358289177L;

	public String getUrl()
	{
		return url;
	}

	public void setUrl(final String url)
	{
		this.url = url;
	}

	public String getOriginalLongDescription()
	{
		return originalLongDescription;
	}

	public void setOriginalLongDescription(final String originalLongDescription)
	{
		this.originalLongDescription = originalLongDescription;
	}

	public String getTranslatedDescription()
	{
		return translatedDescription;
	}

	public void setTranslatedDescription(final String translatedDescription)
	{
		this.translatedDescription = translatedDescription;
	}

	public String getDescriptionLanguage()
	{
		return descriptionLanguage;
	}

	public void setDescriptionLanguage(final String descriptionLanguage)
	{
		this.descriptionLanguage = descriptionLanguage;
	}

	public String getShortDescription()
	{
		return shortDescription;
	}

	public void setShortDescription(final String shortDescription)
	{
		this.shortDescription = shortDescription;
	}

	/**
	 * Get the icon of this store listing in 96x96
	 *
	 * @return The formatted icon URL
	 */
	public String getIcon()
	{
		// Gives the "=s96" variant.
		return getIcon(0);
	}

	/**
	 * Get the specified icon resize
	 *
	 * @param size The icon size (Larger values are closer to bigger icons)
	 * @return The URL of the icon
	 */
	public String getIcon(final int size)
	{
		// Null for a missing or empty icon URL, never a bare size suffix.
		if(TextUtils.isEmpty(icon))
			return null;

		// Positive sizes are divided by 8, e.g. 800 gives "=s100"; zero or negative falls back to
		// 96. Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%s=s%d", icon, size > 0 ? size / 8 : DEFAULT_ICON_SIZE);
	}

	/**
	 * Set the icon URL
	 *
	 * @param icon The URL to set to the icon
	 */
	public void setIcon(final String icon)
	{
		this.icon = icon;
	}

	/**
	 * Get the cover of the app with a default width of 512px
	 *
	 * @return The URL to the cover image
	 */
	public String getCover()
	{
		return getCover(0);
	}

	/**
	 * Get the cover of the app with a custom width
	 *
	 * @param width The custom width of the image in pixels
	 * @return The URL to the cover image
	 */
	public String getCover(int width)
	{
		if(TextUtils.isEmpty(cover))
			return null;

		// Only exactly 0 takes the default; negative widths pass through unchanged, e.g. 0 gives
		// "=w512-rj-v1".
		if(width == 0)
			width = DEFAULT_COVER_WIDTH;

		return String.format(Locale.US, "%s=w%d-rj-v1", cover, width);
	}

	public void setCover(final String cover)
	{
		this.cover = cover;
	}

	/**
	 * Returns the internal list itself, so callers' changes modify this listing.
	 */
	public ArrayList<String> getScreenshots()
	{
		return screenshots;
	}

	public void setScreenshots(final ArrayList<String> screenshots)
	{
		this.screenshots = screenshots;
	}

	public String getVideoID()
	{
		return videoID;
	}

	public void setVideoID(final String videoID)
	{
		this.videoID = videoID;
	}

	public String getChangelog()
	{
		return changelog;
	}

	public void setChangelog(final String changelog)
	{
		this.changelog = changelog;
	}

	public String getPrivacyPolicy()
	{
		return privacyPolicy;
	}

	public void setPrivacyPolicy(final String privacyPolicy)
	{
		this.privacyPolicy = privacyPolicy;
	}

	public long getInstalls()
	{
		return installs;
	}

	/**
	 * Get the number of installs as a formatted value (Ex. 100 000 000 instead of 100000000)
	 *
	 * @return The formatted installs string
	 */
	public String getInstallsText()
	{
		// Symbols come from the default locale, which the app forces to US; only the grouping
		// separator is replaced.
		final DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
		sym.setGroupingSeparator(' ');

		// Groups by three digits, e.g. 100000000 becomes "100 000 000"; a long has no fraction, so
		// ".##" never prints.
		final DecimalFormat dec = new DecimalFormat("###,###.##", sym);

		return dec.format(installs);
	}

	public void setInstalls(final long installs)
	{
		this.installs = installs;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(final String category)
	{
		this.category = category;
	}

	public boolean isGame()
	{
		return isGame;
	}

	public void setGame(final boolean game)
	{
		isGame = game;
	}

	public int getReviewCount()
	{
		return reviewCount;
	}

	public void setReviewCount(final int reviewCount)
	{
		this.reviewCount = reviewCount;
	}

	public Date getUpdated()
	{
		return updated;
	}

	public void setUpdated(final Date updated)
	{
		this.updated = updated;
	}

	public Date getReleased()
	{
		return released;
	}

	public void setReleased(final Date released)
	{
		this.released = released;
	}

	public boolean isEditorsChoice()
	{
		return editorsChoice;
	}

	public void setEditorsChoice(final boolean editorsChoice)
	{
		this.editorsChoice = editorsChoice;
	}

	public Rating getRating()
	{
		return rating;
	}

	public void setRating(final Rating rating)
	{
		this.rating = rating;
	}

	@SerializedName("original_long_desc")
	private String originalLongDescription;

	@SerializedName("translated_long_desc")
	private String translatedDescription;

	@SerializedName("short_desc")
	private String shortDescription;

	private String icon;

	@SerializedName("video_id")
	private String videoID;

	@SerializedName("privacy_policy")
	private String privacyPolicy;

	private String changelog;

	private String category;

	private Date updated, released;

	private String cover;

	private String url;

	private long installs;

	private ArrayList<String> screenshots;

	@SerializedName("long_desc_lang")
	private String descriptionLanguage;

	@SerializedName("review_count")
	private int reviewCount;

	private Rating rating;

	@SerializedName("editors_choice")
	private boolean editorsChoice;

	@SerializedName("is_game")
	private boolean isGame;

	private static final int DEFAULT_ICON_SIZE = 96;
	private static final int DEFAULT_COVER_WIDTH = 512;
}
