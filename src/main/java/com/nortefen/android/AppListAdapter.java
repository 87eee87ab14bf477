/*
 * Turns a List<Deal>, held by reference, into list rows. getView reuses rows through a ViewHolder
 * kept in each row's tag, then sets every view again from the deal at that position. The deal's
 * m_appType and m_appExtra decide which parts show. The icon loads through AQuery and the
 * installed badge asks Util.isApplicationInstalled. clean swaps in an empty list to empty the
 * list.
 */
package com.nortefen.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.nortefen.android.model.Deal;
import com.nortefen.android.utils.Util;
import com.teltevel.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row a deal: icon, title, description and installed badge. A deal of m_appType 2 is an ad
 * slot and shows no deal; a related deal (m_appType 1) with m_appExtra 0 carries the header.
 */
public class AppListAdapter extends BaseAdapter
{
	private final Context m_context;
	private List<Deal> m_deals;

	public AppListAdapter(Context context, List<Deal> deals)
	{
		m_context = context;
		// A null list becomes an empty one; a given list is kept as it is, not copied, so later
		// changes to it show once notifyDataSetChanged runs.
		m_deals = deals == null ? new ArrayList<Deal>() : deals;
	}

	@Override
	public int getCount()
	{
		return m_deals.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_deals.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so an id does not follow its deal when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A row is inflated only when there is no view to reuse; attachToRoot false leaves adding
		// it to the list view.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(m_context).inflate(R.layout.app_list_row, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		Deal deal = m_deals.get(position);
		holder.pkg_name = deal.getPkg_name();
		// Example: m_appType 1 with m_appExtra 0 shows the header above the item, m_appType 2
		// hides both header and item, and m_appType 0 shows the item only.
		holder.header.setVisibility(deal.m_appType == 1 && deal.m_appExtra == 0 ? View.VISIBLE : View.GONE);
		holder.item.setVisibility(deal.m_appType == 2 ? View.GONE : View.VISIBLE);
		holder.title.setText(deal.getTitle());
		holder.description.setText(deal.getDescription());
		// Both branches set the icon, so a reused row never keeps the image of the deal it showed
		// before.
		if (deal.getPrimaryThumbnailUrl() == null)
			holder.icon.setImageResource(R.drawable.filler_icon);
		else
			new AQuery(m_context).id(holder.icon).image(deal.getPrimaryThumbnailUrl(), true, true, 0, R.drawable.filler_icon);
		// INVISIBLE, not GONE, keeps the badge's space, so the text lines up the same on every
		// row.
		holder.installed.setVisibility(Util.isApplicationInstalled(m_context, deal.getPkg_name()) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	/** Lets go of the deals; the list shows nothing after this. */
	public void clean()
	{
		// A new list replaces the field, so the list the caller passed in is left untouched.
		m_deals = new ArrayList<Deal>();
		notifyDataSetChanged();
	}

	/**
	 * Holds one row's views, looked up once when the row is inflated; pkg_name records which deal
	 * the row shows now.
	 */
	public static class ViewHolder
	{
		public String pkg_name;
		final TextView header;
		final View item;
		final TextView title;
		final EllipsizingTextView description;
		final ImageView icon;
		final ImageView installed;

		ViewHolder(View row)
		{
			header = (TextView) row.findViewById(R.id.list_header);
			item = row.findViewById(R.id.item_app);
			title = (TextView) row.findViewById(R.id.item_app_name);
			description = (EllipsizingTextView) row.findViewById(R.id.item_app_decription);
			icon = (ImageView) row.findViewById(R.id.item_app_icon);
			installed = (ImageView) row.findViewById(R.id.app_installed);
		}
	}
}
