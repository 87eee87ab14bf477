/*
 * Runs the app once under Robolectric and prints its main screen as text. It waits for GenericAuth
 * to start its next activity and starts ReviewAppActivity with that intent. Once the list adapter
 * is set, it prints the title, description, banner, featured app, list rows and buttons. settle is
 * the only way time passes: a real sleep gives other threads time, then the main looper is
 * advanced by the same amount. A backend that never answers shows up as no next activity after
 * about ten seconds.
 */
package com.nortefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevel.lib.R;
import com.teltevel.lib.activities.GenericAuth;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user would, with Robolectric as the host: launches GenericAuth, follows it
 * into ReviewAppActivity, lets the screen load and prints what it shows. Run by ./start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		GenericAuth auth = Robolectric.buildActivity(GenericAuth.class).setup().get();
		Intent next = null;
		// Up to 200 rounds of 50 ms, about ten seconds, for GenericAuth to start something.
		for (int i = 0; i < 200 && next == null; i++)
		{
			settle();
			next = shadowOf(auth).getNextStartedActivity();
		}
		if (next == null)
			throw new AssertionError("GenericAuth did not open the app: is the backend up?");
		// Building with GenericAuth's own intent passes on whatever extras it set.
		Activity screen = Robolectric.buildActivity(ReviewAppActivity.class, next).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.app_list);
		for (int i = 0; i < 200 && list.getAdapter() == null; i++)
			settle();
		// Twenty more rounds after the adapter appears give later updates time to land before
		// printing.
		for (int i = 0; i < 20; i++)
			settle();

		System.out.println("==== " + text(screen, R.id.app_title) + " ====");
		System.out.println(text(screen, R.id.description_tag));
		View banner = screen.findViewById(R.id.tapjoy_ad);
		// When shown, the banner's tag holds the URL it opens.
		System.out.println("[banner " + (banner.getVisibility() == View.VISIBLE ? "shown, opens " + banner.getTag() : "off") + "]");
		if (screen.findViewById(R.id.item_app).getVisibility() == View.VISIBLE)
		{
			System.out.println("-- " + text(screen, R.id.feature_app) + " --");
			System.out.println(row(screen.findViewById(R.id.item_app)));
		}
		print(list);
		System.out.println("[" + text(screen, R.id.suggest_btn) + "] [" + text(screen, R.id.developer_btn) + "]");
	}

	private static void print(ListView list)
	{
		ListAdapter adapter = list.getAdapter();
		// Each row is built fresh with getView(i, null, list); a list that never got an adapter
		// prints nothing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
		{
			View view = adapter.getView(i, null, list);
			View header = view.findViewById(R.id.list_header);
			// A header is visible only on the first row of a section, so each section title prints
			// once.
			if (header.getVisibility() == View.VISIBLE)
				System.out.println("-- " + ((TextView) header).getText() + " --");
			System.out.println(row(view));
		}
	}

	private static String row(View item)
	{
		boolean installed = item.findViewById(R.id.app_installed).getVisibility() == View.VISIBLE;
		return "* " + text(item, R.id.item_app_name) + (installed ? " [installed]" : "") + "\n    " + text(item, R.id.item_app_decription);
	}

	private static String text(Object parent, int id)
	{
		// Takes either an Activity or a View to search in; anything else fails the cast.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static void settle() throws InterruptedException
	{
		Thread.sleep(50);
		// idleFor then runs the main-looper work that falls due within those 50 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}
