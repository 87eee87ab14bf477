/*
 * Checks ReviewAppActivity end to end against the backend, using TestApp to sign in and to wait
 * for loading. It covers what the screen lists on a first start and, offline, from the cache, and
 * how stored app content shapes the next reload. It also covers the tablet layout, store links,
 * the buttons, the error dialogs, and how the listeners parse and store responses. Tests that skip
 * GenericAuth store a user under user_id before building the activity. dealsResponse builds the
 * tag-deal JSON that these listeners and the cache files hold.
 */
package com.nortefen.android;

import static com.nortefen.android.TestApp.titles;
import static com.nortefen.android.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortefen.android.ReviewAppActivity.TagDealType;
import com.nortefen.android.model.Deal;
import com.teltevel.lib.R;
import com.teltevel.lib.model.AppContentResponse;
import com.teltevel.lib.util.ContentUtil;
import com.teltevel.lib.util.DataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReviewAppActivityTest
{
	private static String text(ReviewAppActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ListView list(ReviewAppActivity activity)
	{
		return (ListView) activity.findViewById(R.id.app_list);
	}

	/** Installs the package, then pauses and resumes the screen, as a user back from the store. */
	private static void installAndResume(ActivityController<ReviewAppActivity> controller, String packageName)
	{
		PackageInfo installed = new PackageInfo();
		installed.packageName = packageName;
		// The package must be in the shadow package manager before pause and resume, so that the
		// resume sees it as installed.
		shadowOf(controller.get().getPackageManager()).installPackage(installed);
		controller.pause().resume();
	}

	/** A tag deals response of deals named title0, title1, ... for the packages given. */
	private static String dealsResponse(String... packages) throws Exception
	{
		StringBuilder deals = new StringBuilder();
		for (int i = 0; i < packages.length; i++)
			deals.append(i > 0 ? "," : "").append(new JSONObject().put("title", "title" + i).put("pkg_name", packages[i]));
		return "{\"success\":true,\"apps\":{\"deals\":[" + deals + "]}}";
	}

	@Test
	public void firstStartSignsInAndShowsFeaturedRecommendedAndRelatedApps() throws Exception
	{
		ReviewAppActivity activity = TestApp.startLoaded().get();

		// GenericAuth stores the signed-in user as JSON under user_id; the backend gives ids that
		// start with user_.
		assertTrue(new JSONObject(DataUtil.getString(activity, "user_id")).getString("id").startsWith("user_"));
		// A loading dialog exists and has been closed once the lists arrived.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Review Apps", text(activity, R.id.app_title));
		assertEquals(activity.getString(R.string.app_description), text(activity, R.id.description_tag));
		assertEquals("Word Quest", text(activity, R.id.item_app_name));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.app_installed).getVisibility());
		ListView list = list(activity);
		List<String> titles = titles(list);
		// 9 more recommended deals, then the 8 cross-sell deals less the app's own
		assertEquals(16, titles.size());
		assertEquals("Letter Ladder", titles.get(0));
		assertFalse(titles.contains("Nortefen"));
		// Row 8 is the last recommended row, with no header; row 9 opens the related section and
		// shows its header.
		assertEquals(View.GONE, list.getAdapter().getView(8, null, list).findViewById(R.id.list_header).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(9, null, list).findViewById(R.id.list_header).getVisibility());
	}

	@Test
	public void laterStartWithoutNetworkShowsTheCachedLists() throws Exception
	{
		ReviewAppActivity first = TestApp.startLoaded().get();
		List<String> online = titles(list(first));
		// With the network cut, the second start can only use the files the first start wrote.
		TestApp.offline();

		ReviewAppActivity second = TestApp.start().get();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Word Quest", text(second, R.id.item_app_name));
		List<String> cached = titles(list(second));
		// The nine recommended titles must match in order; the seven related titles are compared
		// only after sorting.
		assertEquals(online.subList(0, 9), cached.subList(0, 9));
		assertEquals(new ArrayList<String>(online.subList(9, 16)).stream().sorted().toList(),
				cached.subList(9, 16).stream().sorted().toList());
	}

	@Test
	public void storedAppContentGivesTheKeywordsAndAlternateSlotsOfTheNextLoad() throws Exception
	{
		ActivityController<ReviewAppActivity> controller = TestApp.startLoaded();
		final ReviewAppActivity activity = controller.get();
		// The content stored by the first load carries the ranked tag keywords.
		AppContentResponse content = ContentUtil.getMobileContent(activity, ContentUtil.AppType.GREATGAME_APPS);
		assertEquals(Arrays.asList("word", "puzzle"), content.getTagList(AppContentResponse.KEY_TAG_APPS));

		// Reload sends new requests built from the stored content; Partner One appearing shows
		// that the related list has come back.
		activity.findViewById(R.id.reload_btn).performClick();
		assertTrue(waitFor(() -> titles(list(activity)).contains("Partner One")));

		// only word and puzzle deals, the ranked keyword "word" first
		List<String> titles = titles(list(activity));
		assertEquals("Word Quest", text(activity, R.id.item_app_name));
		assertEquals(Arrays.asList("Letter Ladder", "Little Spellers", "Crossword Cafe", "Anagram Rush", "Block Slide"), titles.subList(0, 5));
		assertFalse(titles.contains("Trivia Tower"));
		// slot 2 is the second related deal; slot 0 is dropped
		assertEquals("Partner One", titles.get(9));
		assertFalse(titles.contains("Partner Two"));

		// responses that arrive after the screen is closed are still stored
		String stored = ContentUtil.getStringFromFile(activity, "mobile_content_greatgame_apps.json");
		// The screen is destroyed and the file removed, so the check below sees only what the late
		// listener writes.
		controller.pause().stop().destroy();
		activity.deleteFile("mobile_content_greatgame_apps.json");
		// A listener of the destroyed activity still gets the response and must save it again.
		activity.new ContentListener().onComplete(stored);
		assertEquals(stored, ContentUtil.getStringFromFile(activity, "mobile_content_greatgame_apps.json"));
		activity.new TagDealListListener(TagDealType.APPS, "recommended").onComplete(dealsResponse("com.example.late"));
		assertEquals(dealsResponse("com.example.late"), ContentUtil.getStringFromFile(activity, ReviewAppActivity.getTagDealsCacheFileName("recommended")));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletShowsBothListsSideBySideWithoutTheFeaturedApp() throws Exception
	{
		ActivityController<ReviewAppActivity> controller = TestApp.startLoaded();
		ReviewAppActivity activity = controller.get();

		assertEquals("Word Quest", text(activity, R.id.item_app_name));
		List<String> recommended = titles(list(activity));
		// Nine recommended deals without the featured app, and seven related deals without the app
		// itself.
		assertEquals(9, recommended.size());
		assertFalse(recommended.contains("Word Quest"));
		List<String> related = titles((ListView) activity.findViewById(R.id.app_list_cross_cell));
		assertEquals(7, related.size());
		assertFalse(related.contains("Nortefen"));

		// the featured app's badge follows its own install after a resume
		installAndResume(controller, "com.example.wordquest");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.app_installed).getVisibility());
	}

	@Test
	public void tappingAnAppOpensItsStorePageAndTheBadgeFollowsInstalls() throws Exception
	{
		ActivityController<ReviewAppActivity> controller = TestApp.startLoaded();
		ReviewAppActivity activity = controller.get();

		activity.findViewById(R.id.item_app).performClick();
		// The featured app opens the market page of its own package.
		assertEquals("market://details?id=com.example.wordquest", shadowOf(activity).getNextStartedActivity().getDataString());
		ListView list = list(activity);
		// Row 0 of the list opens the store page of that row's deal.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("market://details?id=com.example.letterladder", shadowOf(activity).getNextStartedActivity().getDataString());

		installAndResume(controller, "com.example.wordquest");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.app_installed).getVisibility());
	}

	@Test
	public void buttonsShareInformReloadAndWrite() throws Exception
	{
		ReviewAppActivity activity = TestApp.startLoaded().get();

		activity.findViewById(R.id.share_btn).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text carries the app's own store link, inside a chooser.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id=com.nortefen.android"));

		activity.findViewById(R.id.info_btn).performClick();
		assertEquals("Review Apps", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Both mail buttons send to the same address.
		for (int button : new int[] { R.id.suggest_btn, R.id.developer_btn })
		{
			activity.findViewById(button).performClick();
			Intent email = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, email.getAction());
			assertEquals("mailto:contact@mail.example", email.getDataString());
		}

		activity.findViewById(R.id.reload_btn).performClick();
		// both responses may already be in when the click returns, so the dialog may be gone already
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// waitFor runs the looper until the dialog is closed.
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	@Test
	public void noNetworkAndNoCacheOrAFailedRequestShowsADialog() throws Exception
	{
		// A stored user lets the activity be built directly; with no network and no cache files it
		// shows the connection dialog.
		DataUtil.putString(RuntimeEnvironment.getApplication(), "user_id", "{\"id\":\"user_offline\"}");
		TestApp.offline();
		ReviewAppActivity activity = Robolectric.buildActivity(ReviewAppActivity.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry, unable to connect.", shadowOf(dialog).getTitle());
		assertEquals("Please check internet connectivity and try again.", shadowOf(dialog).getMessage());
		// Pressing the positive button and idling the looper finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// A failed request reported to a listener brings up a second dialog with a different
		// message.
		activity.new TagDealListListener(TagDealType.APPS, "recommended").onException(new IOException("refused"));
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog));
		assertEquals("Please try again later", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void cachedRecommendedListIsCutToTenDeals() throws Exception
	{
		DataUtil.putString(RuntimeEnvironment.getApplication(), "user_id", "{\"id\":\"user_cached\"}");
		// The recommended cache holds fourteen deals, title0 to title13, and the related cache
		// holds one, which is also titled title0.
		String[] fourteen = new String[14];
		Arrays.fill(fourteen, "com.example.cached");
		ContentUtil.saveToFile(RuntimeEnvironment.getApplication(), ReviewAppActivity.getTagDealsCacheFileName("recommended"), dealsResponse(fourteen));
		ContentUtil.saveToFile(RuntimeEnvironment.getApplication(), ReviewAppActivity.getTagDealsCacheFileName("related"), dealsResponse("com.example.related"));
		TestApp.offline();

		ReviewAppActivity activity = Robolectric.buildActivity(ReviewAppActivity.class).setup().get();

		assertEquals("title0", text(activity, R.id.item_app_name));
		// title0 becomes the featured app and title1 to title9 fill the list, so title10 to
		// title13 are cut; the last title0 is the single related deal.
		assertEquals(Arrays.asList("title1", "title2", "title3", "title4", "title5", "title6", "title7", "title8", "title9", "title0"), titles(list(activity)));
	}

	@Test
	public void relatedResponseLosesTheAppItselfAndTakesAlternateSlots() throws Exception
	{
		ReviewAppActivity activity = TestApp.startLoaded().get();
		// Slots are listed out of order and include 0, a non-number, a missing slot and one past
		// the end.
		ReviewAppSession.setAppContent(new AppContentResponse("{\"content\":{\"alt_cross_sell_slots\":["
				+ "{\"slot\":\"1\",\"title\":\"First\"},{\"slot\":\"0\",\"title\":\"Zero\"},{\"slot\":\"x\",\"title\":\"Bad\"},"
				+ "{\"title\":\"NoSlot\"},{\"slot\":\"99\",\"title\":\"Last\"}]}}"));

		activity.new TagDealListListener(TagDealType.RELATED_APPS, "related")
				.onComplete(dealsResponse("com.example.a", "com.nortefen.android", "com.example.b", "com.example.c"));

		List<Deal> related = ReviewAppSession.getRelated_deals();
		// Three deals remain once com.nortefen.android is removed. Slot 1 puts First at index 0
		// and slot 99 lands at the end, index 4, while slots 0, x and the missing one add nothing,
		// so there are 5.
		assertEquals(5, related.size());
		assertEquals("First", related.get(0).getTitle());
		assertEquals("Last", related.get(4).getTitle());
		for (Deal deal : related)
			assertFalse("com.nortefen.android".equals(deal.getPkg_name()));
	}

	@Test
	public void tagDealListParsingAndCacheName() throws Exception
	{
		assertEquals(2, ReviewAppActivity.extractTagDealList(dealsResponse("a", "b"), null).size());
		// A response with success false and text that is not JSON both give null.
		assertNull(ReviewAppActivity.extractTagDealList("{\"success\":false,\"error\":\"unknown type\"}", null));
		assertNull(ReviewAppActivity.extractTagDealList("<html>not json</html>", null));
		assertEquals("tag_deals_cmVsYXRlZA==.json", ReviewAppActivity.getTagDealsCacheFileName("related"));
		// No deals gives an empty list, not null.
		assertNotNull(ReviewAppActivity.extractTagDealList("{\"success\":true,\"apps\":{\"deals\":[]}}", null));
	}
}
