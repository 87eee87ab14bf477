/*
 * An immutable value: every field is final and set once by the constructor, so an Item cannot
 * change after it is made.
 */
package com.nortefen.android.model;

/** A deal as an item of an embedded slot. */
public class Item
{
	public final String title;
	public final String thumbUrl;
	public final String url;
	public final int count;
	public final String type;
	public final String description;

	public Item(String title, String thumbUrl, String url, int count, String type, String description)
	{
		this.title = title;
		this.thumbUrl = thumbUrl;
		this.url = url;
		this.count = count;
		this.type = type;
		this.description = description;
	}
}
