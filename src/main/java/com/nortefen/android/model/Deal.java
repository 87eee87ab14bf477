/*
 * A data holder that the JSON mapper fills by field name, through public fields or setters.
 * m_appType and m_appExtra keep their defaults unless code sets them, and AppListAdapter reads
 * them to lay out the row.
 */
package com.nortefen.android.model;

/** A recommended app, mapped from the backend's deal JSON. */
public class Deal
{
	/**
	 * description has no setter, so it is filled through its public field.
	 */
	public String title;
	public String description;
	public String pkg_name;
	private String icon_url;
	private String redirect_url;
	private String deal_id;
	private int payout;
	private boolean complete;

	/** 0 recommended, 1 related, 2 an ad slot. */
	public int m_appType = 0;
	/** 0 marks the first related deal, which carries the header. */
	public int m_appExtra = -1;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPkg_name()
	{
		return pkg_name;
	}

	public void setPkg_name(String pkg_name)
	{
		this.pkg_name = pkg_name;
	}

	/**
	 * Returns icon_url; when it is null, AppListAdapter shows the filler icon instead.
	 */
	public String getPrimaryThumbnailUrl()
	{
		return icon_url;
	}

	public void setIcon_url(String icon_url)
	{
		this.icon_url = icon_url;
	}

	public void setRedirect_url(String redirect_url)
	{
		this.redirect_url = redirect_url;
	}

	public void setDeal_id(String deal_id)
	{
		this.deal_id = deal_id;
	}

	public int getPayout()
	{
		return payout;
	}

	public void setPayout(int payout)
	{
		this.payout = payout;
	}

	public void setComplete(boolean complete)
	{
		this.complete = complete;
	}
}
