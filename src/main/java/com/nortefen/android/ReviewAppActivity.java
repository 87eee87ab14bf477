/*
 * Shows a screen of recommended and related apps: a featured deal on top, the other recommended
 * deals below it, and a related list, laid out for a phone in portrait or a tablet in landscape.
 * onCreate prepares the shared ReviewAppSession, logging, the layout and an optional Tapjoy
 * banner, then ApplicationContentLoader loads app content and calls refreshData. refreshData takes
 * each of the two lists from its cache file or asks the server through ServerHelper. The counter
 * m_removeprg_bar starts at 2 and drops once per list as the list arrives, and init builds the
 * views only when it is below 1. Deal lists live in static ReviewAppSession fields that the view
 * builders, refreshList and the listeners all read and write, and Handlers move listener results,
 * errors and banner views onto the main thread.
 */
package com.nortefen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.nortefen.android.dialog.ShareDialog;
import com.nortefen.android.model.Deal;
import com.nortefen.android.model.GGAppsResponse;
import com.nortefen.android.model.GGBookcase;
import com.nortefen.android.model.GGDealResponse;
import com.nortefen.android.model.Item;
import com.nortefen.android.task.TagDealListTask;
import com.nortefen.android.task.TapjoyTask;
import com.nortefen.android.utils.PrefrenceUtil;
import com.nortefen.android.utils.Util;
import com.teltevel.lib.DeviceUtils;
import com.teltevel.lib.R;
import com.teltevel.lib.android.tasks.FetchAppContentTask;
import com.teltevel.lib.config.ConfigService;
import com.teltevel.lib.helpers.ServerHelper;
import com.teltevel.lib.listeners.BaseResponseListener;
import com.teltevel.lib.logs.AppLogger;
import com.teltevel.lib.messaging.NotificationPrefUtils;
import com.teltevel.lib.messaging.NotificationTest;
import com.teltevel.lib.model.AppContentResponse;
import com.teltevel.lib.model.User;
import com.teltevel.lib.util.Base64;
import com.teltevel.lib.util.ContentUtil;
import com.teltevel.lib.util.DataUtil;
import com.teltevel.lib.util.JSONUtil;
import com.tapjoy.TJCOffersWebView;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyDisplayAdSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewAppActivity extends Activity {
	

	/**
	 * m_context and m_activity both point at this activity. onDestroy nulls them, and
	 * LoadUIHandler checks m_context so it does not build views after the activity is destroyed.
	 */
	private Context m_context = null;
	private ListView m_applist_view = null;
	private ListView m_applistCrossCell_view = null; 
	/**
	 * Each ApplicationContentLoader run shows this dialog, and init and onDestroy dismiss it.
	 */
	private  ProgressDialog m_prgDialog = null;
	private ReviewAppSession m_session=null;
	private boolean m_isADenable=false;
	/**
	 * Number of deal lists (recommended and related) still awaited in the current load.
	 * ApplicationContentLoader resets it to 2, and each list that arrives from cache or from a
	 * TagDealListListener lowers it by one. init builds the screen only when the value is below 1.
	 */
	private int m_removeprg_bar =2;
	/**
	 * Set by the reload button. While true, refreshData skips both cache files and requests the
	 * lists from the server. Nothing in this class sets it back to false, so every later load in
	 * this activity instance also goes to the server.
	 */
	private boolean m_isRefresh=false;
	private Activity m_activity=null;
	/**
	 * Set in onPause so that onResume refreshes the lists only when the screen is returned to, and
	 * not on the first resume after onCreate.
	 */
	private boolean m_isPause=false;
	private LinearLayout adLayout = null;
	
	public static final String TAG = "ReviewAppActivity";
	protected ContentUtil.AppType myAppType;
	public static boolean isKindle = false;
	
	/**
	 * Maximum number of recommended deals kept from cache or server, and the count requested from
	 * TagDealListTask for the recommended list.
	 */
	private static final int APPITEMCOUNT = 10;
	
	/**
	 * Selects how TagDealListListener.onComplete parses and stores a response. APPS becomes the
	 * recommended list, RELATED_APPS and TAPJOY become the related list, and EMBED becomes the
	 * embedded deals and items.
	 */
	public enum TagDealType{
		APPS,
		RELATED_APPS,
		EMBED,
		TAPJOY
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_context=this;
		m_activity=this;
		// The cast needs the app's application object to be a ReviewAppSession; any other type
		// throws ClassCastException here.
		m_session = (ReviewAppSession) getApplicationContext();
		myAppType = ContentUtil.AppType.GREATGAME_APPS;
		// load Properties 
		if(m_session.getFlurryKey()==null || m_session.get_shared_secret()==null){
			// Properties are loaded only when the session lacks the analytics key or the shared
			// secret. Because the session is the application object, later starts in the same
			// process skip this block once those values are held.
			Properties properties=ConfigService.getProperties(this);
			if(properties!=null){
				m_session.setProperties(properties);
				m_session.extractFromProperties(properties);
			}

			// A user saved as JSON under "user_id" is restored into the session, together with the
			// stored session id and secret. Parse errors are swallowed, which leaves the session
			// as it was.
			String strUser = DataUtil.getString(this, "user_id");
			if ( strUser != "" ) {
				try{
					User user = JSONUtil.getUserFromJsonString(strUser);
					if ( user != null ) {
						NotificationPrefUtils.setUserId(m_context, user.id);
						m_session.set_user(user);
						m_session.set_session_id(DataUtil.getString(m_context, "session_id"));
						m_session.set_shared_secret(DataUtil.getString(m_context, "session_secret"));
					}
				} catch (Exception ex) { }
			}
		}
		// Logging and notifications are set up after the restore above, so they receive the
		// restored user id and secret.
		AppLogger.initialize(this, getPackageName(),m_session.getFlurryKey(), m_session.get_user().id, m_session.get_shared_secret() );
		NotificationTest.init(this, m_session.getAppName(), m_session.getFlurryKey());

		Util.creteApplicationShortCut(m_context);
		
		// setDeviceType must run before getDeviceType reads the stored value. A value of 0 selects
		// the portrait phone layout and anything else the landscape tablet layout, and the same
		// test later decides whether init calls initPhoneType or initTabletType.
		Util.setDeviceType(this);
		if(PrefrenceUtil.getDeviceType(m_context)==0)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.main_reviewapp_phone);	
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			setContentView(R.layout.main_great_games);
		}
	
		// Ad modifications :: Tapjoy
		adLayout =(LinearLayout) findViewById(R.id.tapjoy_ad);
		// When enabled, Tapjoy is connected with the session's app id and secret and tagged with
		// the user id. A 320x50 auto-refreshing banner is then requested; TapjoyAdlistner receives
		// it. Otherwise the banner container is removed from the layout.
		if(m_session.isTapjoyAdEnabled()){
			TapjoyConnect.requestTapjoyConnect(m_context.getApplicationContext(), m_session.getTapjoyAppId(), m_session.getTapJoySecretKey());
			TapjoyConnect.getTapjoyConnectInstance().setUserID( m_session.get_user().id );
			adLayout.setVisibility(View.VISIBLE);
			TapjoyConnect.getTapjoyConnectInstance().setBannerAdSize(TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_320X50);
			TapjoyConnect.getTapjoyConnectInstance().enableBannerAdAutoRefresh(true);
			TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(new TapjoyAdlistner());
		}else
			adLayout.setVisibility(View.GONE);
		
		// Loading starts only after the layout is set, because the loader's refreshData may call
		// init, which looks up views in it.
		loadApplicationContent();
		
	}
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
	 }
	 
	/**
	 * Does nothing while either list is still awaited (counter 1 or 2). refreshData calls it after
	 * starting its requests, and LoadUIHandler calls it after each listener result, so whichever
	 * of those comes last builds the screen. Each build dismisses the progress dialog and rewires
	 * every button.
	 */
	private void init() {
		if(m_removeprg_bar < 1)
		{
			if (m_prgDialog != null)
				m_prgDialog.dismiss();
			m_prgDialog = null;

			if(PrefrenceUtil.getDeviceType(m_context)==0)
				initPhoneType();
			else
				initTabletType();

			// The title shows the session's app name in the shared font from Util.getFont.
			TextView title = (TextView) findViewById(R.id.app_title);  
			title.setText(m_session.getAppName());
			title.setTypeface(Util.getFont(m_context));
			
			TextView description = (TextView) findViewById(R.id.description_tag);  
			description.setText(getString(R.string.app_description));

			// The suggest button and the developer button both open an email to the same recipient
			// through Util.sendEmail.
			Button suggestApp  = (Button) findViewById(R.id.suggest_btn);  
			suggestApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				String TO = "contact@mail.example";
				Util.sendEmail(m_context, TO);
				}
			});
			
			Button befetured  = (Button) findViewById(R.id.developer_btn);  
			befetured.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				String TO = "contact@mail.example";
				Util.sendEmail(m_context, TO);
				}
			});
			
		}
	}
	

	/**
	 * Load content for ad recommendations.
	 */
	private void loadApplicationContent(){
		
		// Reads the cached mobile content with no app type and publishes it to the session before
		// the loader runs. The loader replaces it with the content for myAppType in onPreExecute.
		final AppContentResponse app_content = ContentUtil.getMobileContent(this, null);
		ReviewAppSession.setAppContent(app_content);
		Log.d(TAG, app_content.toString());
		
		ApplicationContentLoader appContentLoader = new ApplicationContentLoader();
		appContentLoader.execute();
	}
	

	// Initializing Phone Type 
	private void initPhoneType()
	{
		// The phone layout puts every deal except the featured one into a single list: recommended
		// deals from index 1 with m_appType 0, then related deals with m_appType 1. When
		// m_isADenable is true, placeholder deals with m_appType 2 are inserted. Any exception
		// stops the build and is only printed, so views configured before it keep their state.
		if(m_removeprg_bar > 0)
			return;
		
		m_applist_view=(ListView)findViewById(R.id.app_list);
		try{
			
			List < Deal > app_item_list = new ArrayList<Deal>();
			List < Deal > app=ReviewAppSession.getTag_deals();
			boolean flag=false;
			
			List < Deal > related_app=ReviewAppSession.getRelated_deals();
			int totalcount=0;
			
			if(app!=null && app.size()>0){
				
				// Index 0 of the recommended list is the featured deal. It is shown in its own
				// header views rather than in the list.
				Deal featuredeal = app.get(0);
				
				TextView featureAppTitle = (TextView) findViewById(R.id.item_app_name);
				featureAppTitle.setText(featuredeal.getTitle());
				
				EllipsizingTextView featureAppDescription = (EllipsizingTextView) findViewById(R.id.item_app_decription);
				featureAppDescription.setText(featuredeal.getDescription());
				featureAppDescription.setMaxLines(4);
				featureAppDescription.setEllipsize(TruncateAt.MARQUEE);

				String imageUrl = featuredeal.getPrimaryThumbnailUrl(); 
				ImageView featureAppImage = (ImageView) findViewById(R.id.item_app_icon);
				// AQuery loads the icon from the URL into the view. A null URL falls back to the
				// bundled filler icon.
				if(imageUrl == null){
					featureAppImage.setImageResource(R.drawable.filler_icon);
				}
				else{
					AQuery aq = new AQuery(m_context);
					aq.id(featureAppImage).image(imageUrl, true, true, 0, 0, null, 0 , Float.MAX_VALUE);
				}
				
				TextView feature = (TextView) findViewById(R.id.feature_app);
				feature.setTypeface(Util.getFont(m_context));
				feature.setVisibility(android.view.View.VISIBLE);							

				RelativeLayout featureAppParent = (RelativeLayout) findViewById(R.id.item_app);
				featureAppParent.setVisibility(android.view.View.VISIBLE);

				ImageView featureinstalled = (ImageView)findViewById(R.id.app_installed);
				// INVISIBLE keeps the marker's space in the layout. refreshList recomputes this
				// marker after a resume.
				if (Util.isApplicationInstalled(m_context, featuredeal.getPkg_name()))
					featureinstalled.setVisibility(android.view.View.VISIBLE);
				else
					featureinstalled.setVisibility(android.view.View.INVISIBLE);
				
				
				// The deal is stored as the view's tag, so the click handler reads it back from
				// the clicked view.
				featureAppParent.setTag(featuredeal);
				featureAppParent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						final Deal deal = (Deal) v.getTag();
						Util.launch_Url(m_context, deal.pkg_name);
					}
				});
				
				for(int i=1;app !=null && i<app.size();i++) 
				{
					Deal deal = app.get(i);
					
					// With ads on, a placeholder follows each recommended deal whose index
					// satisfies (i+1)%4==0. For ten deals that is i=3 and i=7, which puts
					// placeholders after the third and seventh list entries, because index 0 is
					// not in the list.
					if(m_isADenable && (i+1) % 4 == 0){
						Deal adDeal = new Deal();
						adDeal.m_appType = 2;
						deal.m_appType = 0;
						app_item_list.add(deal);
						app_item_list.add(adDeal);
					}else{
						deal.m_appType = 0;
						app_item_list.add(deal);
					}

					// totalcount ends as the last recommended index (size-1) and stays 0 when
					// there is at most one recommended deal. The related loop uses it to carry the
					// placeholder spacing on.
					totalcount = i;
				}		
			}
			else 
			{
				ImageView featureinstalled = (ImageView)findViewById(R.id.app_installed);
				featureinstalled.setVisibility(android.view.View.GONE);

				RelativeLayout featureAppParent = (RelativeLayout) findViewById(R.id.item_app);
				featureAppParent.setVisibility(android.view.View.GONE);

				TextView feature = (TextView) findViewById(R.id.feature_app);
				feature.setVisibility(android.view.View.GONE);	
			}

			for(int i=0; related_app!=null && i<related_app.size(); i++)
			{
				Deal deal = related_app.get(i);
				
				// flag lets only the first related deal receive m_appExtra 0, however many related
				// deals follow.
				if(flag==false){
					deal.m_appExtra = 0; //Header
					flag=true;
				}

				// A related placeholder follows the related deal at i when (i+totalcount)%4==0.
				// With totalcount 9 that is i=3 and i=7, so placeholders come after the fourth and
				// eighth related deals.
				if(m_isADenable && (i+totalcount) % 4 == 0){
					Deal adDeal = new Deal();
					adDeal.m_appType = 2;
					deal.m_appType = 1;
					app_item_list.add(deal);
					app_item_list.add(adDeal);
				}else{
					deal.m_appType = 1;
					app_item_list.add(deal);
				}
			}

			AppListAdapter applist_adapter = new AppListAdapter(m_context, app_item_list);
			m_applist_view.setAdapter(applist_adapter);		
			m_applist_view.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
					
					// Each row is identified through the ViewHolder in its tag, and that holder's
					// pkg_name is passed to Util.launch_Url.
					final AppListAdapter.ViewHolder viewholder = (AppListAdapter.ViewHolder) arg1.getTag();
					Util.launch_Url(m_context, viewholder.pkg_name);			
				}
			});	
			
			EllipsizingTextView feture_description = (EllipsizingTextView) findViewById(R.id.item_app_decription);
			feture_description.setText(feture_description.getText());
			
			
			ImageButton sharebtn= (ImageButton) findViewById(R.id.share_btn);

			sharebtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ShareDialog.showDialog(m_activity);
				}
			});


			ImageButton infobtn = (ImageButton) findViewById(R.id.info_btn);
			infobtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Util.infoDialog(m_context);
				}
			});


			// Reload runs a new loader, which resets the counter to 2, shows a new progress dialog
			// and, with m_isRefresh true, fetches both lists from the server.
			final ImageButton reloadbtn = (ImageButton) findViewById(R.id.reload_btn);
			reloadbtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					m_isRefresh=true;
					ApplicationContentLoader appContentLoader = new ApplicationContentLoader();
					appContentLoader.execute();
				}
			});

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}

	
	// Initializing Tablet Type
	private void initTabletType() {

		// The tablet layout uses two lists: the recommended deals after the featured one, and the
		// related deals in app_list_cross_cell. Both are taken from the session as they are, with
		// no placeholders and no m_appType changes.
		m_applist_view=(ListView)findViewById(R.id.app_list);
		m_applistCrossCell_view = (ListView)findViewById(R.id.app_list_cross_cell);

		List < Deal > app_item_list = ReviewAppSession.getTag_deals();
		List < Deal > app_item_list_crossCell = ReviewAppSession.getRelated_deals();

		if(app_item_list!=null && app_item_list.size()>0){

			// Takes the featured deal without removing it, so the session list keeps it first for
			// refreshList; like initPhoneType, the recommended list gets the rest as a new list.
			Deal featuredeal = app_item_list.get(0); 

			TextView featureAppTitle = (TextView) findViewById(R.id.item_app_name);
			featureAppTitle.setText(featuredeal.getTitle());
			
			EllipsizingTextView featureAppDescription = (EllipsizingTextView) findViewById(R.id.item_app_decription);
			featureAppDescription.setText(featuredeal.getDescription());
			featureAppDescription.setMaxLines(4);
			featureAppDescription.setEllipsize(TruncateAt.MARQUEE);
			
			String imageUrl = featuredeal.getPrimaryThumbnailUrl(); 
			ImageView featureAppImage = (ImageView) findViewById(R.id.item_app_icon);
			if(imageUrl == null){
				featureAppImage.setImageResource(R.drawable.filler_icon);
			}
			else{
				AQuery aq = new AQuery(m_context);
				aq.id(featureAppImage).image(imageUrl, true, true, 0, 0, null, 0 , Float.MAX_VALUE);
			}
			
			TextView feature = (TextView) findViewById(R.id.feature_app);
			feature.setTypeface(Util.getFont(m_context));
			feature.setVisibility(android.view.View.VISIBLE);							

			RelativeLayout featureAppParent = (RelativeLayout) findViewById(R.id.item_app);
			featureAppParent.setVisibility(android.view.View.VISIBLE);

			ImageView featureinstalled = (ImageView)findViewById(R.id.app_installed);
			if (Util.isApplicationInstalled(m_context, featuredeal.getPkg_name()))
				featureinstalled.setVisibility(android.view.View.VISIBLE);
			else
				featureinstalled.setVisibility(android.view.View.INVISIBLE);
			
			
			featureAppParent.setTag(featuredeal);
			featureAppParent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					final Deal deal = (Deal) v.getTag();
					Util.launch_Url(m_context, deal.pkg_name);
				}
			});
			
			// subList(1, size) leaves out the featured deal. A single recommended deal gives an
			// empty list.
			AppListAdapter applist_adapter = new AppListAdapter(m_context, new ArrayList<Deal>(app_item_list.subList(1, app_item_list.size())));
			m_applist_view.setAdapter(applist_adapter);		
			m_applist_view.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
					final AppListAdapter.ViewHolder viewholder = (AppListAdapter.ViewHolder) arg1.getTag();
					Util.launch_Url(m_context, viewholder.pkg_name);					
				}
			});	
		}
		else
		{
			ImageView featureinstalled = (ImageView)findViewById(R.id.app_installed);
			featureinstalled.setVisibility(android.view.View.GONE);
			
			RelativeLayout featureAppParent = (RelativeLayout) findViewById(R.id.item_app);
			featureAppParent.setVisibility(android.view.View.GONE);
			
			TextView feature = (TextView) findViewById(R.id.feature_app);
			feature.setVisibility(android.view.View.GONE);
		}	
		
		
		// The related list is attached whether or not a featured deal exists.
		AppListAdapter applist_crossCell_adapter = new AppListAdapter(m_context, app_item_list_crossCell);
		m_applistCrossCell_view.setAdapter(applist_crossCell_adapter);		
		m_applistCrossCell_view.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				final AppListAdapter.ViewHolder viewholder = (AppListAdapter.ViewHolder) arg1.getTag();
				Util.launch_Url(m_context, viewholder.pkg_name);				
			}
		});	

		
		ImageButton sharebtn= (ImageButton) findViewById(R.id.share_btn);

		sharebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ShareDialog.showDialog(m_activity);
			}
		});


		ImageButton infobtn = (ImageButton) findViewById(R.id.info_btn);
		infobtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.infoDialog(m_context);
			}
		});


		final ImageButton reloadbtn = (ImageButton) findViewById(R.id.reload_btn);
		reloadbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				m_isRefresh=true;
				ApplicationContentLoader appContentLoader = new ApplicationContentLoader();
				appContentLoader.execute();
			}
		});
	}

	@Override 
	protected void onPause() {
		super.onPause();
		m_isPause=true;
	}

	@Override  
	protected void onResume() {  
		super.onResume();

		// Only a resume that follows a pause refreshes the lists, for example after a deal click
		// has opened another screen and an app may have been installed meanwhile.
		if(m_isPause)
			refreshList();

		m_isPause=false;
	}

	
	/** refreshing the app list**/
	private void refreshList() {

		// Redraws both lists through notifyDataSetChanged and recomputes the featured installed
		// marker from index 0 of the recommended list. With no recommended deals, it hides the
		// featured header instead. Before init has built the screen, both list fields are null and
		// neither list is redrawn.
		if(m_applist_view!=null)
		{
			AppListAdapter applist_adapter=(AppListAdapter)m_applist_view.getAdapter();
			if(applist_adapter!=null)
				applist_adapter.notifyDataSetChanged();
		}

		if(m_applistCrossCell_view!=null)
		{
			AppListAdapter applist_adapter=(AppListAdapter)m_applistCrossCell_view.getAdapter();
			if(applist_adapter!=null)
				applist_adapter.notifyDataSetChanged();
		}

		List < Deal > app = ReviewAppSession.getTag_deals();
		if(app!=null && app.size()>0) {
			Deal deal = app.get(0);

			ImageView featureinstalled = (ImageView)findViewById(R.id.app_installed);
			if (deal!=null && Util.isApplicationInstalled(m_context, deal.getPkg_name()))
				featureinstalled.setVisibility(android.view.View.VISIBLE);
			else
				featureinstalled.setVisibility(android.view.View.INVISIBLE);

		}else{

			RelativeLayout featureAppParent = (RelativeLayout) findViewById(R.id.item_app);
			featureAppParent.setVisibility(android.view.View.GONE);

			TextView feature = (TextView) findViewById(R.id.feature_app);
			feature.setVisibility(android.view.View.GONE);	
		}
	}

	// Flurry Analytics
	@Override
	protected void onStart() {	
		super.onStart();
		try
		{
			// Opens the logging session that onStop closes. Failures are printed and do not
			// interrupt onStart.
			AppLogger.startSession(this,"start_activity",getClass().getName());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try 
		{
			AppLogger.onStop(this,getClass().getName());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clean(){

		// Calls clean on the adapter of each list that has been built, the same steps onDestroy
		// runs.
		if(m_applist_view!=null)
		{
			AppListAdapter applist_adapter=(AppListAdapter)m_applist_view.getAdapter();
			if(applist_adapter!=null)
				applist_adapter.clean();
		}

		if(m_applistCrossCell_view!=null)
		{
			AppListAdapter applist_adapter=(AppListAdapter)m_applistCrossCell_view.getAdapter();
			if(applist_adapter!=null)
				applist_adapter.clean();
		}
	}

	@Override
	protected void onDestroy() {	
		// The progress dialog is dismissed before the activity goes away, so no window is left
		// showing. Adapters, the shared font in Util.text_font and the view and context references
		// are then released.
		if (m_prgDialog != null)
			m_prgDialog.dismiss();
		m_prgDialog = null;

		if(m_applist_view!=null)
		{
			AppListAdapter applist_adapter=(AppListAdapter)m_applist_view.getAdapter();
			if(applist_adapter!=null)
				applist_adapter.clean();
		}

		if(m_applistCrossCell_view!=null)
		{
			AppListAdapter applist_adapter=(AppListAdapter)m_applistCrossCell_view.getAdapter();
			if(applist_adapter!=null)
				applist_adapter.clean();
		}

		Util.text_font = null;
		
		m_applist_view = null;
		m_applistCrossCell_view = null;
		adLayout = null;
		// With m_context null, LoadUIHandler skips init for responses that arrive after
		// destruction. With adLayout null, UpdateTapJoygHandler ignores a late banner.
		m_context = null;
		m_activity = null;

		super.onDestroy();
	}

	/**
	 * All of the work happens in onPreExecute, which runs on the main thread when execute is
	 * called; doInBackground returns at once. Network requests are handed to ServerHelper from
	 * refreshData.
	 */
	class ApplicationContentLoader extends AsyncTask<Void, Void, Void> {
		
		ServerHelper helper = new ServerHelper(m_session);
		
		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			m_removeprg_bar = 2;
			// The dialog can be cancelled, and cancelling it finishes the activity.
			m_prgDialog = ProgressDialog.show(m_context, "Loading Content...", "Please Wait...");	
			m_prgDialog.setCancelable(true);
			m_prgDialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			super.onPreExecute();
			
			// Ad modifications :: Flurry and reviewapp
			final AppContentResponse app_content = ContentUtil.getMobileContent(m_context, myAppType);
			ReviewAppSession.setAppType(myAppType);
			ReviewAppSession.setAppContent(app_content);
			ReviewAppSession.setTag_deals_keywords(ReviewAppSession.getAppContent().getTagList(AppContentResponse.KEY_TAG_APPS));
			ReviewAppSession.setTag_deals_ranked_keywords(ReviewAppSession.getAppContent().getTagList(AppContentResponse.KEY_TAG_APPS_RANKED));
			ReviewAppSession.setTag_deals_related_keywords(ReviewAppSession.getAppContent().getTagList(AppContentResponse.KEY_TAG_RELATED));
			ReviewAppSession.setTag_deals_related_ranked_keywords(ReviewAppSession.getAppContent().getTagList(AppContentResponse.KEY_TAG_RELATED_RANKED));
		
			refreshData(m_context, helper,true);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	
	
	public void refreshData(Context context, ServerHelper helper,boolean fromRefresh) {
		String content;
		
		// The recommended list comes from its cache file unless m_isRefresh is set. Otherwise it
		// is requested from the server when a Wi-Fi or mobile connection exists; with neither, the
		// no-connection dialog is shown.
		content = ContentUtil.getStringFromFile(context, getTagDealsCacheFileName("recommended"));
	    
		if ( m_isRefresh == false && 
				 content != null  && ! content.isEmpty()) {
			
				List<Deal> app_item_list = extractTagDealList(content, m_session);
				
				if ( app_item_list != null ) {
					RemoveInstalledApp(m_context, app_item_list);
					// For example, 14 cached deals are cut to the first 10.
					if(app_item_list.size() > APPITEMCOUNT)
						app_item_list = app_item_list.subList(0, APPITEMCOUNT);
				
					// A cached list counts as arrived at once, because no listener will report it.
					m_removeprg_bar--;
					ReviewAppSession.setTag_deals(app_item_list);
				}

			}else if (DeviceUtils.haveWifiConnection(context) || DeviceUtils.haveMobileConnection(context)) {  
				// case b. If no cached file, get data from internet and cache it.
					// call the server to get the list of tag deals for the give content
					helper.execute(new TagDealListTask(ReviewAppActivity.this,
							new HashMap<String, String>(), 
							new TagDealListListener(TagDealType.APPS, "recommended"), 
							"recommended", 
							ReviewAppSession.getTag_deals_keywords(),
							ReviewAppSession.getTag_deals_ranked_keywords(),
							APPITEMCOUNT));
				
			} else {
				// show error message
				showNoConnectionDialog();
			}
		
		/** Use Tapjoy offers for the related list when a Tapjoy app id is available **/
				
		String TapjoyAppId=ReviewAppSession.getAppContent().getStringDataByKey(AppContentResponse.KEY_TAPJOY_APPID);
		// The related list uses its cache or the deal server when the device is offline or the
		// content carries no Tapjoy app id. Otherwise Tapjoy offers are requested.
		if(!(DeviceUtils.haveWifiConnection(context) || DeviceUtils.haveMobileConnection(context)) || TapjoyAppId==null || TapjoyAppId.length()<=0)
		{
			content = ContentUtil.getStringFromFile(context, getTagDealsCacheFileName("related"));
			
			if ( m_isRefresh == false && 
					 content != null && ! content.isEmpty()) {
				
					List<Deal> app_item_list = extractTagDealList(content, m_session);
				
					if ( app_item_list != null ) {
						// A cached related list only has this app's own deal removed. It is not
						// shuffled the way a fresh server response is in onComplete.
						removeSelfDeal(m_session, app_item_list);
						RemoveInstalledApp(m_context, app_item_list);
						ReviewAppSession.setTag_deals_related(app_item_list);
						m_removeprg_bar--;
					}
				}else if (DeviceUtils.haveWifiConnection(context) || DeviceUtils.haveMobileConnection(context)) {                                             
						// The server is asked for the "cross-sell" tag with the related keywords
						// and a count of 20, while the listener caches the response under
						// "related".
						helper.execute(new TagDealListTask(ReviewAppActivity.this,
								new HashMap<String, String>(), 
								new TagDealListListener(TagDealType.RELATED_APPS, "related"), 
								"cross-sell", 
								ReviewAppSession.getTag_deals_related_keywords(),
								ReviewAppSession.getTag_deals_related_ranked_keywords(),
								20));
				} else {
					// show error message
					showNoConnectionDialog();
				}
			
		} else {
			
			// The TAPJOY listener keeps these offers in payout order and also caches the response
			// under the "related" file name.
			helper.execute(new TapjoyTask(ReviewAppActivity.this,
					new HashMap<String, String>(), 
					new TagDealListListener(TagDealType.TAPJOY, "related")));
		}

		if (DeviceUtils.haveWifiConnection(context) || DeviceUtils.haveMobileConnection(context)) {
			
			// Fetches updated app content while online. ContentListener stores it for the next
			// getMobileContent call, and the counter is not affected.
			helper.execute(new FetchAppContentTask(ReviewAppActivity.this,
					ReviewAppSession.getAppPackageName(),
					new HashMap<String, String>(), new ContentListener()));
		}
		// Lists that both came from the cache send LoadUIHandler no message, so the screen is
		// built here.
		init();
	}

	
	private void RemoveInstalledApp(Context context, List<Deal> applstItem) {
	}
	
	/**
	 * Removes at most the first deal whose package equals this app's package. The removal happens
	 * after the loop, because removing inside the for-each would throw
	 * ConcurrentModificationException. Any exception is swallowed, for example a
	 * NullPointerException from a null list.
	 */
	public void removeSelfDeal(ReviewAppSession session, List<Deal> applstItem) {
		Deal removeDeal = null;
		try {
			for ( Deal deal : applstItem ) {
				if ( ReviewAppSession.getAppPackageName().equals(deal.getPkg_name()) ) {
					removeDeal = deal;
					break;
				}
			}
			if ( removeDeal != null ) {
				applstItem.remove(removeDeal);
			}
		}catch(Exception e) {}		
	}
	
	
	/**
	 * One mapper is shared by all parsing in this class. It ignores unknown JSON properties, so
	 * extra server fields do not make a parse fail.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	static {
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
	}

	
	protected static String getTagDealsCacheFileName(String tagKeyword) {
		byte[] tagKeywordBytes;
		try {
			tagKeywordBytes = tagKeyword.getBytes("UTF-8");
		} catch (Exception ex) {
			// Falls back to the platform default charset if the UTF-8 lookup throws.
			tagKeywordBytes = tagKeyword.getBytes();
		}		
		// Each keyword maps to its own cache file, tag_deals_ followed by the Base64 of the
		// keyword and .json.
		return "tag_deals_" + Base64.encodeBytes(tagKeywordBytes) + ".json";
		
	}
	
	
	/**
	 * Returns the deals from the response's bookcase. It returns null when the response is not
	 * successful or when any parse step throws.
	 */
	public static List<Deal> extractTagDealList(String responseText, ReviewAppSession session) {
		List<Deal> tag_deals = null;
		try {
			GGAppsResponse response = mapper.readValue(responseText, GGAppsResponse.class);
			if (response.isSuccess()) {
				GGBookcase temp_bookcase = response.getApps();
				tag_deals = temp_bookcase.getAllDeals();
			}
			
		} catch (Exception ex) {
		}
		return tag_deals;
	}
	
	/**
	 * Builds up to 20 deals from the App-type entries of "OfferArray", kept in descending payout
	 * order. Any exception, such as a missing key or a non-integer payout, ends parsing and
	 * returns what was collected so far. The result is an empty list rather than null when nothing
	 * was read.
	 */
	public static List<Deal> extractTapjoyDealList(String responseStr, ReviewAppSession session)
	{
		
		List<Deal> tag_deals = new ArrayList<Deal>();
		JSONArray appArray = null;
		int	payout = 0;
		
		try
		{
			
			Log.v("extractTapjoyDealList", responseStr);
			JSONObject jsonResponse = new JSONObject(responseStr);
			appArray = jsonResponse.getJSONArray("OfferArray");
			
			for(int i=0;i<(appArray.length());i++)
			{
				JSONObject appJSON = appArray.getJSONObject(i);
				if (appJSON.get("Type").toString().equals("App"))
				{
					Deal deal = new Deal();
					// The id uses the offer's index in the whole array, so skipped non-App offers
					// leave gaps between ids.
					deal.setDeal_id("Tapjoy_" + i);
					deal.setRedirect_url(appJSON.get("RedirectURL").toString());
					deal.setIcon_url(appJSON.get("IconURL").toString());
					deal.setTitle(appJSON.get("Name").toString());
					deal.setPkg_name(appJSON.get("StoreID").toString());
					payout = Integer.parseInt(appJSON.get("Payout").toString());					
					deal.setPayout(payout);
					int j=0;
					// keep the list ordered by descending payout
					for(j=0;j<tag_deals.size();j++)
					{
						// A new deal goes in before the first deal with a lower payout, so equal
						// payouts keep their arrival order. For example, payouts 5, 10, 5 produce
						// [10, 5, 5], with the first 5 ahead of the second.
						if(tag_deals.get(j).getPayout()<payout)
						{
							tag_deals.add(j, deal);
							break;
						}
					}
					// The loop ran to the end without inserting, so the deal has the lowest payout
					// so far and is appended.
					if(j == tag_deals.size())
					{
						tag_deals.add(deal);
					}
					// The cut is made on the first 20 App offers in array order, so offers later
					// in the array are never compared, whatever they pay.
					if(tag_deals.size() >= 20)
							break;
				}
			}
		}
		catch(Exception e)
		{
			
		}
		return tag_deals;
		
	}
	
	/**
	 * Returns the response's deal marked complete. It returns null, after logging, when the
	 * response is not successful or parsing throws.
	 */
	public static Deal extractDeal(String responseText, ReviewAppSession session) {
		Deal deal;
		try {
			GGDealResponse response = mapper.readValue(responseText, GGDealResponse.class);
			if (response.isSuccess()) {
				deal = response.getDeal();
				deal.setComplete(true);
			} else {
				deal = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error extracting deal", ex);
			deal = null;
		}
		return deal;
	}
	
	/**
	 * One listener is created per request. tagDealType chooses the parser and the session list to
	 * fill, and tagKeyword names the cache file for the raw response.
	 */
	protected class TagDealListListener extends BaseResponseListener {
		
		ServerHelper helper = new ServerHelper(m_session);
		private final String tagKeyword;
		private TagDealType tagDealType;
		
		public TagDealListListener(TagDealType tagDealType, String tagKeyword) {
			this.tagDealType = tagDealType;
			this.tagKeyword = tagKeyword;
		}
		
		@Override
		public void onException(Exception ex) {
			// The error dialog is posted to errorHandler rather than shown from this callback.
			errorHandler.sendEmptyMessageDelayed(1, 10);
		return;
	}
		
		private void parseResponse() {
			
		}
		
		private void getDeals(Context context, List<Deal> tag_deals)
		{
			
		}
		
		@Override
		public void onComplete(String responseText) {
			
		synchronized(this){
			
				// The counter drops before parsing, so a response that fails to parse still counts
				// as an arrived list, and init can build the screen with whatever the session
				// holds.
				m_removeprg_bar--;
				// The application context, as m_context is null once the screen is destroyed.
				Context context = getApplicationContext();
				
				List<Deal> tag_deals = null;
				if ( tagDealType == TagDealType.TAPJOY  ) {
					tag_deals = extractTapjoyDealList(responseText, m_session);
				} else {
					tag_deals = extractTagDealList(responseText, m_session);
				}
	
				if (tag_deals != null) {
					// The raw response is cached only when it parsed. The next refreshData without
					// m_isRefresh reads it back instead of calling the server.
					ContentUtil.saveToFile(context, getTagDealsCacheFileName(tagKeyword), responseText);
					RemoveInstalledApp(m_context, tag_deals);
					
					if ( tagDealType == TagDealType.APPS ) {
						
						// subList keeps the first 10 deals; for example, 15 parsed deals become
						// 10.
						if(tag_deals.size() > APPITEMCOUNT)	
							tag_deals = tag_deals.subList(0, APPITEMCOUNT);
						
						ReviewAppSession.setTag_deals(tag_deals);
						
					} else if ( tagDealType == TagDealType.EMBED ) { // Embed InAd Slot
						// Embedded deals are shuffled and also turned into Item entries holding
						// the title, thumbnail and description.
						Collections.shuffle(tag_deals);
						ReviewAppSession.setTag_embed_deals(tag_deals);
						
						List<Item> tempItems = new ArrayList<Item>(tag_deals.size());
						for ( Deal deal : tag_deals ) {
							tempItems.add(new Item(deal.title, deal.getPrimaryThumbnailUrl(), "", 1, "embed", deal.description));
						}
						
						ReviewAppSession.setTag_embed_items(tempItems);
						
						// EMBED returns here without posting to LoadUIHandler, although it has
						// already lowered the counter.
						return;
						
						
					} else if(tagDealType != TagDealType.TAPJOY) { // RELATED_APPS
						// Only RELATED_APPS drops this app's own deal and shuffles. TAPJOY skips
						// this step to keep its payout order.
						removeSelfDeal(m_session, tag_deals);
						Collections.shuffle(tag_deals);
					} 
					
					if ( tagDealType == TagDealType.RELATED_APPS || tagDealType == TagDealType.TAPJOY ) {
						
						//Insert Alternate Deals
						JSONArray jArr = ReviewAppSession.getAppContent().getAltCrossSellSlots();
						
						// Alternate deals from the app content are placed at 1-based slots. A slot
						// of 0 or one that is missing skips the entry, and a slot past the end
						// appends. Each insertion shifts later positions, so later slots refer to
						// the list as it stands after the earlier insertions. A failing entry is
						// skipped alone.
						if ( jArr != null ) {
							for ( int i1 = 0; i1 < jArr.length(); i1++ ) {
								try {
									JSONObject jObj = (JSONObject) jArr.get(i1);
									
									int slot = 0;
									
									Deal altDeal = new Deal();
									altDeal.setDeal_id("AltDeal_" + i1);
									Iterator<String> iter = jObj.keys();
									while ( iter.hasNext() ) {
										String key = iter.next();
										String value = jObj.getString(key);
										
										if ( key.equals("slot") ) {
											slot = Integer.parseInt(value);
										} else if ( key.equals("redirect_url") ) {
											altDeal.setRedirect_url(value);
										} else if ( key.equals("icon_url") ) {
											altDeal.setIcon_url(value);
										} else if ( key.equals("title") ) {
											altDeal.setTitle(value);
										} else if ( key.equals("package_name") ) {
											altDeal.setPkg_name(value);
										}
									}
									
									if ( slot > 0 ) {
										// For example, with 5 deals, slot 2 inserts at index 1,
										// while slot 9 becomes 6 and appends at index 5.
										if ( slot > tag_deals.size() )
											slot = tag_deals.size() + 1;
										tag_deals.add(slot - 1, altDeal);
									}
								} catch (Exception ex) {
								}
							}
						}
						
						RemoveInstalledApp(m_context, tag_deals);
						ReviewAppSession.setTag_deals_related(tag_deals);	
					} 
				}
				
				// Moves the rebuild onto the main thread, where LoadUIHandler calls init. init
				// builds the screen once the counter is below 1.
				LoadUIHandler.sendEmptyMessageDelayed(1,10);
			}
		}
	}
	
	protected class ContentListener extends BaseResponseListener {

		/**
		 * Stores a valid response as the mobile content for myAppType, replacing the cached
		 * content that getMobileContent returns. Exceptions are swallowed.
		 */
		@Override
		public void onComplete(String responseText) {
			/*
			 * cache new content
			 */
			// The application context, as m_context is null once the screen is destroyed.
			Context context = getApplicationContext();
			
			try {
				if (JSONUtil.isValidResponse(responseText)) {
					ContentUtil.putMobileContent(context, myAppType, responseText);
				} else {
					JSONObject jObject = new JSONObject("");
				}
			} catch (Exception ex) {
			}
		}
	}
	
	protected class DealListener extends BaseResponseListener {

		@Override
		public void onComplete(String responseText) {
		}

		@Override
		public void onException(Exception e) {
		}
	}
	
	/**
	 * The dialog cannot be cancelled, and its Close button finishes the activity.
	 */
	private void showNoConnectionDialog() {
		
		AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Sorry, unable to connect.");
        alert.setMessage("Please check internet connectivity and try again.");
        alert.setButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
             } });
        alert.setCancelable(false);
        alert.show();
	}
	
	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage and therefore init run there.
	 */
	private Handler LoadUIHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {	
			if(m_context !=null)
			init();
		}	
	};
	
	/**
	 * Shows a connection-error dialog whose Close button finishes the activity. Any exception
	 * while building or showing the dialog is swallowed.
	 */
	private final Handler errorHandler=new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			try{
				AlertDialog alert = new AlertDialog.Builder(m_context).create();
				alert.setTitle("Sorry, unable to connect.");
				alert.setMessage("Please try again later");
				alert.setButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					} });
				alert.show();
			}
			catch(Exception e)
			{
				
			}
		}
	};
	
	
	/**
	 * Passes the banner view to UpdateTapJoygHandler with a 100 ms delay, so the view is handled
	 * on the main thread that created that handler. A failed ad request is ignored.
	 */
	class TapjoyAdlistner implements TapjoyDisplayAdNotifier {

		@Override
		public void getDisplayAdResponse(View adView) {
			Message msg = Message.obtain();
			msg.obj = adView;
			UpdateTapJoygHandler.sendMessageDelayed(msg,100);
		}
		
		@Override
		public void getDisplayAdResponseFailed(String error) {
			
		}
	}
	
	/**
	 * Copies the ad view's background and tag onto adLayout instead of adding the view itself. A
	 * tap then opens TJCOffersWebView in a new task with the tag as the display ad URL.
	 */
	private final Handler UpdateTapJoygHandler=new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			if(adLayout != null) {
				adLayout.setBackgroundDrawable(((View)msg.obj).getBackground());
				adLayout.setTag(((View)msg.obj).getTag());
				adLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag copied from the ad view is read back as the click URL string.
						String adClickURL = (String) v.getTag();
						Intent intent = new Intent(v.getContext(),TJCOffersWebView.class);
						intent.putExtra("DISPLAY_AD_URL", adClickURL);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						v.getContext().startActivity(intent);
					}
				});
			}
		}
	};
}
