/*
 * Holds the deals array of a reply; @JsonProperty lets the mapper fill the private field.
 */
package com.nortefen.android.model;

import org.codehaus.jackson.annotate.JsonProperty;

import java.util.List;

public class GGBookcase
{
	@JsonProperty
	private List<Deal> deals;

	public List<Deal> getAllDeals()
	{
		return deals;
	}
}
