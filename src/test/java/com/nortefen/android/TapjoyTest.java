/*
 * Checks the Tapjoy parts of ReviewAppActivity. It covers the banner the backend supplies and the
 * offers screen it opens, and turning the banner off through the session properties. It also
 * covers filling the related list from offers when the stored app content names a tapjoy_app_id,
 * and how extractTapjoyDealList picks and orders offers. offer builds one offer in the field names
 * that this parser reads.
 */
package com.nortefen.android;

import static com.nortefen.android.TestApp.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.nortefen.android.model.Deal;
import com.tapjoy.TJCOffersWebView;
import com.teltevel.lib.R;
import com.teltevel.lib.config.ConfigService;
import com.teltevel.lib.model.User;
import com.teltevel.lib.util.ContentUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TapjoyTest
{
	@Test
	public void bannerShowsTheAdAndOpensItsUrl() throws Exception
	{
		ReviewAppActivity activity = TestApp.startLoaded().get();

		final View banner = activity.findViewById(R.id.tapjoy_ad);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The tag is the URL the banner opens, and it is set only once the ad has loaded.
		assertTrue(TestApp.waitFor(() -> banner.getTag() != null));
		assertNotNull(banner.getBackground());
		String url = (String) banner.getTag();
		assertTrue(url.contains("tj-demo-app"));
		banner.performClick();
		Intent offers = shadowOf(activity).getNextStartedActivity();
		assertEquals(TJCOffersWebView.class.getName(), offers.getComponent().getClassName());
		// The click hands the same URL to the offers screen as DISPLAY_AD_URL.
		assertEquals(url, offers.getStringExtra("DISPLAY_AD_URL"));
	}

	@Test
	public void bannerOffLeavesNoBannerArea() throws Exception
	{
		// Sets up the session by hand in place of GenericAuth: the banner is turned off in the
		// properties, then a secret and a user are set so the activity can be built directly.
		ReviewAppSession session = (ReviewAppSession) RuntimeEnvironment.getApplication();
		Properties properties = ConfigService.getProperties(session);
		properties.setProperty(ReviewAppSession.KEY_TAPJOY_BANNER, "false");
		session.extractFromProperties(properties);
		session.set_shared_secret("secret");
		User user = new User();
		user.id = "user_nobanner";
		session.set_user(user);
		TestApp.offline();

		ReviewAppActivity activity = Robolectric.buildActivity(ReviewAppActivity.class).setup().get();

		assertEquals(View.GONE, activity.findViewById(R.id.tapjoy_ad).getVisibility());
	}

	@Test
	public void relatedListComesFromTheOffersWhenTheContentHasATapjoyAppId() throws Exception
	{
		// Content stored before the start makes the first load fill the related rows from the
		// offers, and slot 2 puts Partner One second among them.
		ContentUtil.putMobileContent(RuntimeEnvironment.getApplication(), ContentUtil.AppType.GREATGAME_APPS,
				"{\"success\":true,\"content\":{\"tapjoy_app_id\":\"tj-demo-app\",\"alt_cross_sell_slots\":[{\"slot\":\"2\",\"title\":\"Partner One\"}]}}");

		ReviewAppActivity activity = TestApp.startLoaded().get();

		List<String> titles = titles((ListView) activity.findViewById(R.id.app_list));
		// Titles from index 9 on are the related section.
		assertEquals(Arrays.asList("Sky Hopper", "Partner One", "Chess Club", "Farm Friends", "Bubble Pop", "Gem Miner", "Race Rush"),
				titles.subList(9, titles.size()));
	}

	private static JSONObject offer(String type, String name, String payout) throws Exception
	{
		return new JSONObject().put("Type", type).put("RedirectURL", "market://details?id=" + name).put("IconURL", "icon")
				.put("Name", name).put("StoreID", name).put("Payout", payout);
	}

	private static List<String> names(List<Deal> deals)
	{
		List<String> names = new ArrayList<String>();
		for (Deal deal : deals)
			names.add(deal.getTitle());
		return names;
	}

	@Test
	public void offersKeepAppsOnlyByPayoutUpToTwentyUntilABadPayout() throws Exception
	{
		// Reading runs low 5, skips the survey as not an App, then high 50 and mid 20; bad's
		// unreadable payout stops the reading, so unread never counts. Sorting by payout, highest
		// first, gives high, mid, low.
		JSONArray offers = new JSONArray().put(offer("App", "low", "5")).put(offer("Survey", "survey", "500"))
				.put(offer("App", "high", "50")).put(offer("App", "mid", "20")).put(offer("App", "bad", "lots"))
				.put(offer("App", "unread", "90"));
		assertEquals(Arrays.asList("high", "mid", "low"),
				names(ReviewAppActivity.extractTapjoyDealList(new JSONObject().put("OfferArray", offers).toString(), null)));

		offers = new JSONArray();
		// 22 apps with payouts 0 to 21: reading stops after twenty, so app20 and app21 are never
		// read, and sorting puts app19 first and app0 last.
		for (int i = 0; i < 22; i++)
			offers.put(offer("App", "app" + i, String.valueOf(i)));
		List<String> kept = names(ReviewAppActivity.extractTapjoyDealList(new JSONObject().put("OfferArray", offers).toString(), null));
		assertEquals(20, kept.size());
		assertEquals("app19", kept.get(0));
		assertEquals("app0", kept.get(19));
	}
}
