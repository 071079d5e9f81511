/*
 * Runs a small help dialog flow for the main fragment: open() reloads weather settings, builds a
 * two-level page tree, locks phones to portrait and shows the root list. Each page replaces the
 * previous AlertDialog, list taps open child pages and the back key returns to the parent. Child
 * pages lead to actions: picking a current or forecast weather provider (with follow-up
 * confirmation dialogs that write through WeatherSettingsController), starting a location search,
 * or sending a support email. closeSignal is dispatched when the flow ends, either from an action
 * or when the user dismisses a help dialog, and each step sends an analytics event.
 */
package yo.host.ui.help;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtils;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.CurrentWeatherProviderDialog;
import yo.host.ui.weather.ForecastProviderDialog;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherManager;

public class HelpController {
	/**
	 * Source of the activity, location state and report mailer; every page builder, orientation
	 * call and provider dialog goes through it.
	 */
	private MainFragment host;
	/**
	 * Created fresh on each open(); provider choices are staged on it and committed by
	 * applyChanges().
	 */
	private WeatherSettingsController weatherSettings;
	/**
	 * The help dialog now on screen, or null after dismissDialog(); only one is kept at a time.
	 */
	private AlertDialog dialog;
	private HelpPage rootPage;
	/**
	 * Page last shown; the back key uses its parent link, and it is set to null when back is
	 * pressed on the root.
	 */
	private HelpPage currentPage;
	/**
	 * Set when the user agrees to also take the forecast from "foreca"; applyCurrentProvider
	 * consumes and resets it only on its setGlobal path.
	 */
	private boolean forecastSwitched;
	
	public Signal closeSignal = new Signal();
	
	/**
	 * Attached to every help dialog, but it only runs when a dialog closes without dismissDialog()
	 * (outside tap, back), because dismissDialog() detaches it first; so page switches neither
	 * unlock orientation nor signal close.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			unlockOrientation();
			closeSignal.dispatch(null);
		}
		};
	/**
	 * "Change" button on the current-weather page: closes the help dialog quietly and opens the
	 * provider picker; the close signal then comes from the picker's dismiss handler.
	 */
	private View.OnClickListener currentClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			Tracker tracker = App.getInstance().getTracker();
			tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("current/change").build());
			
			dismissDialog();
			
			Location location = getLocation();
			final Location final_location = location;
			LocationInfo info = getLocation().getInfo();
			final CurrentWeatherProviderDialog currentDialog = new CurrentWeatherProviderDialog(host.getMainActivity(), false, info, WeatherManager.geti().getDefaultProviderId("current"));
			currentDialog.dismissSignal.addListener(new EventListener(){
				public void onEvent(Event event) {
					// Removes itself so the chosen provider is handled once per picker.
					currentDialog.dismissSignal.removeListener(this);
					onCurrentProviderChosen(currentDialog.getSelectedProviderId());
					currentDialog.cancelLoading();
					// The help dialog is already null here, so closePage only unlocks orientation
					// and dispatches closeSignal; any confirmation dialog opened by
					// onCurrentProviderChosen is separate and is not dismissed.
					closePage();
				}
			});
			boolean night = final_location.isNightAtGmt(TimeUtils.getNowGmt());
			currentDialog.setNight(night);
			// Stays null when the location has its own current provider; otherwise it is the
			// global provider id, with null turned into "", so the argument is non-null exactly
			// when the location follows the global setting.
			String value = null;
			if(weatherSettings.getLocation().getCurrentProviderId() == null) {
				value = WeatherManager.geti().getCurrentProviderId();
				if (value == null) value= "";
			}
			currentDialog.showDialog(value);
		}};

	/**
	 * Forecast counterpart of currentClickListener, with the same quiet dismiss, picker and
	 * close-on-dismiss sequence.
	 */
	private View.OnClickListener forecastClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			Tracker tracker = App.getInstance().getTracker();
			tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("forecast/change").build());

			dismissDialog();
			
			LocationInfo info = getLocation().getInfo();
			final ForecastProviderDialog forecastDialog = new ForecastProviderDialog(host.getMainActivity(), false, info, WeatherManager.geti().getDefaultProviderId("forecast"));
			forecastDialog.dismissSignal.addListener(new EventListener(){
				public void onEvent(Event event) {
					forecastDialog.dismissSignal.removeListener(this);
					onForecastProviderChosen(forecastDialog.getSelectedProviderId());
					forecastDialog.clear();
					closePage();
				}
			});
			
			String value = null;
			// Same rule as the current picker: a non-null value is passed only when the location
			// has no forecast provider of its own.
			if(weatherSettings.getLocation().getForecastProviderId() == null) {
				value = WeatherManager.geti().getForecastProviderId();
				if(value == null) value = "";
			}
			forecastDialog.showDialog(value);
		}};

	/**
	 * Ends the help flow before starting the search so orientation is unlocked and listeners are
	 * told the help is closed.
	 */
	private View.OnClickListener locationClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			Tracker tracker = App.getInstance().getTracker();
			tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("wrong_location/search_home").build());

			closePage();
			host.startLocationSearch(null, false);
		}};


	public HelpController(MainFragment host) {
		this.host = host;
	}
	
	
	/**
	 * Clears the fragment reference; since nearly every method dereferences host, the controller
	 * must not be opened or used after this.
	 */
	public void detach () {
		host = null;
	}
	

	/**
	 * Order matters: the settings must be reloaded before any page is shown, because the provider
	 * handlers read weatherSettings.getLocation(), and createPages() must run first since it sets
	 * rootPage.
	 */
	public void open() {
		Tracker tracker = App.getInstance().getTracker();
		tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("open").build());

		weatherSettings = new WeatherSettingsController();
		weatherSettings.reload();
		createPages();
		lockOrientation();
		showPage(rootPage);
	}


	/**
	 * Closes the dialog without triggering dismissListener, then does its work explicitly, so this
	 * path dispatches closeSignal once.
	 */
	private void closePage () {
		dismissDialog();
		unlockOrientation();
		closeSignal.dispatch(null);
	}
	
	/**
	 * Builds a root LIST page at level 1 with level-2 children; with geolocation off the root has
	 * two entries, with it on three.
	 */
	private void createPages() {
		HelpPage page = new HelpPage();
		page.kind = HelpPage.LIST;
		page.level = 1;
		rootPage = page;
		page.title = RsLocale.localize("What happened?");
		
		String label = RsLocale.localize("Weather on screen doesn't match weather outside");
		HelpPage child = new HelpPage();
		child.kind = HelpPage.CURRENT_WEATHER;
		child.level = 2;
		child.title = label;
		child.text = label;
		child.iconResId = R.drawable.ic_cloud_queue_grey_24dp;
		page.addChild(child);
		
		label = RsLocale.localize("Forecast doesn't come true");
		child = new HelpPage();
		child.kind = HelpPage.FORECAST;
		child.level = 2;
		child.title = label;
		child.text = label;
		child.iconResId = R.drawable.ic_cloud_queue_grey_24dp;
		page.addChild(child);
		
		// Manual search is offered only when geolocation is enabled, since only then was the
		// location found automatically.
		boolean geoLocationEnabled =  Host.getInstance().getModel().getLocationManager().isGeoLocationEnabled();
		if(geoLocationEnabled) {
			label = RsLocale.localize("Location is wrong");
			child = new HelpPage();
			child.kind = HelpPage.LOCATION_SEARCH;
			child.level = 2;
			child.title = label;
			child.text = label;
			child.iconResId = R.drawable.ic_my_location_grey_24dp;
			page.addChild(child);
		}
	}
	
	/**
	 * Dismisses the previous page quietly, then picks the body by kind; a title is set only when
	 * non-empty.
	 */
	private void showPage(final HelpPage page) {
		Tracker tracker = App.getInstance().getTracker();
		Logger.logFormatted("HelpController", "openPage: %s", page);
		dismissDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getMainActivity());
		if(!TextUtils.isEmpty(page.title))
			builder.setTitle(page.title);
		if(page.kind == HelpPage.CURRENT_WEATHER) {
			tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("current").build());
			buildCurrentWeatherPage(builder);
		}
		else if(page.kind == HelpPage.FORECAST) {
			tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("forecast").build());
			buildForecastPage(builder);
		}
		else if(page.kind == HelpPage.LOCATION_SEARCH) {
			tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("wrong_location").build());
			buildLocationSearchPage(builder);
		}
		else if(page.level == 1) {
			buildListPage(builder, page);
		}
		
		// On key-up of BACK the parent page is shown; returning false leaves the event to the
		// dialog's own handling as well.
		builder.setOnKeyListener(new AlertDialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP) {
					switch(event.getKeyCode()) {
						case KeyEvent.KEYCODE_BACK:
							showParentPage();
					}
				}
				return false;
			}
		});

		
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Logger.logFormatted("HelpController", "onDismiss: %s", page);
				if(currentPage == page || currentPage == null) 
					unlockOrientation();
				}
			});
		dialog.setOnDismissListener(dismissListener);
		// Recorded before show() so the back key and the page comparison above see the page now on
		// screen.
		currentPage = page;
		dialog.show();
	}
	
	/**
	 * Explains weather mismatch; when the station is a private weather station the general bullet
	 * text is replaced entirely by a warning.
	 */
	private void buildCurrentWeatherPage(AlertDialog.Builder builder) {
		Location location = getLocation();
		LayoutInflater inflater = LayoutInflater.from(this.host.getMainActivity());
		View root = inflater.inflate(R.layout.help_page_weather_provider, null);
		
		TextView tv = (TextView)root.findViewById(R.id.text);
		String text = RsLocale.localize("Usually, the weather doesn't match when:") + "\n";
		text += "\u2022 " + RsLocale.localize("The closest weather station is far away.") + "\n"; 
		text += "\u2022 " + RsLocale.localize("The weather often changes during the day.");
		StationInfo station = location.getInfo().getStationInfo();
		boolean isPws =  station != null && station.isPws();
		if(isPws) {
			text = RsLocale.localize("The weather is reported from a Private Weather Station.") + " ";
			text += RsLocale.localize("This station may not be reliable.") + "\n\n";
			text += RsLocale.localize("We strongly advise you to change the weather source.");
		}
		tv.setText(text);
		
		// The provider id is resolved through the location's manager for this location's id, so a
		// per-location choice and the global default both end up here.
		String providerId = location.getManager().resolveProviderId(location.getId(), "current");
		String providerName = WeatherManager.getCurrentProviderName(providerId);
		String stationName = providerName;
		// For a PWS the bold name is the station's own name; otherwise it is the provider name,
		// e.g. "<title>. Current weather: <b>name</b>".
		if(isPws) {
			stationName = station.getName();
		}
		tv = (TextView)root.findViewById(R.id.location);
		text = getLocationTitle() + ". " + RsLocale.localize("Current weather") + ": <b>" + stationName + "</b>";
		// Parsed as HTML so the <b> tags render as bold text.
		Spanned title = Html.fromHtml(text);
		tv.setText(title);
		View v = root.findViewById(R.id.provider);
		// This shared layout also has a provider view, which neither weather page uses.
		v.setVisibility(View.GONE);
		
		Button button = (Button)root.findViewById(R.id.button);
		button.setText(RsLocale.localize("Change"));
		button.setOnClickListener(currentClickListener);

		builder.setView(root);
	}
	
	/**
	 * A null id means the picker was closed without a choice; "" is mapped to null, so downstream
	 * null means no specific provider and the default provider's name is shown.
	 */
	private void onCurrentProviderChosen(String providerId) {
		if(providerId == null) return;
		if("".equals(providerId)) providerId = null;
		Tracker tracker = App.getInstance().getTracker();
		tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("current/change/ok").build());
		
		// Choosing "foreca" or "foreca-nowcasting" while the global forecast provider is something
		// else first asks about switching the forecast too; e.g. current=foreca, forecast=another
		// provider leads to confirmForecastFallback.
		if("foreca".equals(providerId) || "foreca-nowcasting".equals(providerId)) {
			String forecastId = WeatherManager.geti().getForecastProviderId();
			if(!"foreca".equals(forecastId)) {
				confirmForecastFallback(providerId);
				return;
			}
		}
		chooseCurrentProvider(providerId);
	}

	/**
	 * Both answers continue to chooseCurrentProvider with the same id; only Yes stages "foreca" as
	 * the global forecast provider and sets forecastSwitched.
	 */
	private void confirmForecastFallback(final String providerId) {
		android.app.AlertDialog.Builder ob = new android.app.AlertDialog.Builder(this.host.getActivity());
		ob.setMessage(RsLocale.format("Receive Weather Forecast from \"{0}\" as well?", new String[] { WeatherManager.getProviderName("foreca") }));
		ob.setPositiveButton(RsLocale.localize("Yes"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				weatherSettings.onGlobalProviderSelected("foreca", "forecast");
				forecastSwitched = true;
				chooseCurrentProvider(providerId);
				
			}});

		ob.setNegativeButton(RsLocale.localize("No"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				chooseCurrentProvider(providerId);
				
			}
		});
		
		ob.create().show();

	}
	
	/**
	 * If the location has no own current provider the choice is applied at once with setGlobal
	 * false; otherwise the user is asked.
	 */
	private void chooseCurrentProvider(String providerId) {
		if(weatherSettings.getLocation().getCurrentProviderId() == null) {
			applyCurrentProvider(providerId, false);
			return;
		}

		confirmCurrentProvider(providerId);
	}

	private void confirmCurrentProvider(final String providerId) {
		android.app.AlertDialog.Builder ob = new android.app.AlertDialog.Builder(this.host.getActivity());
		// For a null id the question names the default current provider.
		String providerName = WeatherManager.getProviderName(providerId != null ? providerId :  WeatherManager.geti().getDefaultProviderId("current"));
		String message = RsLocale.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, weatherSettings.getLocation().getName());
		ob.setMessage(message);
		ob.setPositiveButton(RsLocale.localize("Yes"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyCurrentProvider(providerId, true);
				
			}});

		ob.setNegativeButton(RsLocale.localize("No"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyCurrentProvider(providerId, false);
				
			}
		});
		
		android.app.AlertDialog dialog = ob.create();
		dialog.show();
	}
	
	/**
	 * Yes (setGlobal) calls setProvider for "current", and for "forecast" too when the fallback
	 * was accepted, before staging the id; applyChanges() then commits everything staged.
	 */
	private void applyCurrentProvider(String providerId, boolean setGlobal) {
		if(setGlobal) {
			weatherSettings.setProvider("current");
			if(forecastSwitched) {
				weatherSettings.setProvider("forecast");
				forecastSwitched = false;
			}
		}
		weatherSettings.onGlobalProviderSelected(providerId,"current");
		weatherSettings.applyChanges();
	}
	
	/**
	 * Same layout as the current page, with general forecast text and the provider resolved by the
	 * location for "forecast".
	 */
	private void buildForecastPage(AlertDialog.Builder builder) {
		Location location = getLocation();
		LayoutInflater inflater = LayoutInflater.from(this.host.getMainActivity());
		View root = inflater.inflate(R.layout.help_page_weather_provider, null);
		
		TextView tv = (TextView)root.findViewById(R.id.text);
		String text = RsLocale.localize("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.") + "\n\n";
		text += RsLocale.localize("If the weather forecast is constantly wrong, try to change the weather service.");
		tv.setText(text);
		
		String providerName = WeatherManager.getForecastProviderName(location.resolveProviderId("forecast"));
		tv = (TextView)root.findViewById(R.id.location);
		text = getLocationTitle() + ". " + RsLocale.localize("Weather forecast") + ": <b>" + providerName + "</b>";
		Spanned title = Html.fromHtml(text);
		tv.setText(title);
		View v = root.findViewById(R.id.provider);
		v.setVisibility(View.GONE);
		
		Button button = (Button)root.findViewById(R.id.button);
		button.setText(RsLocale.localize("Change"));
		button.setOnClickListener(forecastClickListener);

		builder.setView(root);
	}
	
	/**
	 * Same null and "" handling as the current-provider path, but with no extra fallback question.
	 */
	private void onForecastProviderChosen(String providerId) {
		if(providerId == null) return;
		if("".equals(providerId)) providerId = null;
		Tracker tracker = App.getInstance().getTracker();
		tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("forecast/change/ok").build());

		
		// A location without its own forecast provider takes the choice directly; otherwise the
		// user confirms.
		if(weatherSettings.getLocation().getForecastProviderId() == null) {
			applyForecastProvider(providerId, false);
			return;
		}

		confirmForecastProvider(providerId);
	}
	
	private void confirmForecastProvider(final String providerId) {
		android.app.AlertDialog.Builder ob = new android.app.AlertDialog.Builder(this.host.getActivity());
		String providerName = WeatherManager.getProviderName(providerId != null ? providerId :  WeatherManager.geti().getDefaultProviderId("forecast"));
		String message = RsLocale.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, weatherSettings.getLocation().getName());
		ob.setMessage(message);
		ob.setPositiveButton(RsLocale.localize("Yes"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyForecastProvider(providerId, true);
				
			}});

		ob.setNegativeButton(RsLocale.localize("No"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyForecastProvider(providerId, false);
				
			}
		});
		
		android.app.AlertDialog dialog = ob.create();
		dialog.show();
		
	}
	
	/**
	 * Yes first calls setProvider("forecast"); both answers stage the id and commit it.
	 */
	private void applyForecastProvider(String providerId, boolean setGlobal) {
		if(setGlobal) {
			weatherSettings.setProvider("forecast");
		}
		weatherSettings.onGlobalProviderSelected(providerId,"forecast");
		weatherSettings.applyChanges();
	}
	
	/**
	 * Text page with one button that closes the help and starts a manual location search.
	 */
	private void buildLocationSearchPage(AlertDialog.Builder builder) {
		LayoutInflater inflater = LayoutInflater.from(this.host.getMainActivity());
		View root = inflater.inflate(R.layout.help_page_text_with_action, null);
		
		TextView tv = (TextView)root.findViewById(R.id.text);
		String text = RsLocale.localize("Unfortunately, automatic location search may be incorrect.") + "\n\n";
		text += RsLocale.localize("Try to find your place manually.");
		tv.setText(text);
		
		Button button = (Button)root.findViewById(R.id.button);
		button.setText(RsLocale.localize("Find your location"));
		button.setOnClickListener(locationClickListener);

		builder.setView(root);
	}
	
	/**
	 * Resets to unspecified on every call, including on tablets where lockOrientation() changed
	 * nothing.
	 */
	private void unlockOrientation() {
		Logger.logTagged("HelpController", "unlockOrientationIfPossible:");
		MainActivity a = this.host.getMainActivity();
		a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * Lists the page's children; children must be non-null, which holds for the root since
	 * createPages() always adds at least two.
	 */
	private void buildListPage(AlertDialog.Builder builder, final HelpPage page) {
		final HelpPage page_f = page;
		List<CharSequence> titles = new ArrayList<CharSequence>();
		for(HelpPage child: page.children) {
			titles.add(child.title);
		}
		CharSequence[] charSequenceItems = titles.toArray(new CharSequence[titles.size()]);
		View rootView = LayoutInflater.from(this.host.getMainActivity()).inflate(R.layout.help_page_list, null);
		
		BaseAdapter adapter = new BaseAdapter() {
			
			@Override
			public Object getItem(int position) {
				return getPage(position);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public int getCount() {
				return page.children.size();
			}
			

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the ListView supplies one and inflates a new one only
				// otherwise.
				View root = convertView;
				if(root == null) {
					LayoutInflater inflater = LayoutInflater.from(host.getMainActivity());
					root = inflater.inflate(R.layout.help_page_list_item, parent, false);
				}
				HelpPage page = getPage(position);
				TextView tv = (TextView)root.findViewById(R.id.title);
				tv.setText(page.text);
				
				ImageView iconView = (ImageView)root.findViewById(R.id.icon);
				// A zero icon id hides the icon; only a positive id is loaded into it.
				iconView.setVisibility(page.iconResId == 0 ? View.GONE : View.VISIBLE);
				if(page.iconResId > 0) iconView.setImageResource(page.iconResId); 
				
				return root;
			}
			
			public HelpPage getPage(int position) {
				return page.children.get(position);
			}
		};
		
		ListView list = (ListView)rootView.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from the same page passed in, so the tapped position maps directly to its
				// child page.
				HelpPage page = page_f.children.get(position);
				showPage(page);
			}
		});
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		builder.setView(rootView);

		// The "Report issue" row is shown only on LIST pages, which in this tree means the root.
		if(page.kind == HelpPage.LIST) {
			View section = rootView.findViewById(R.id.action_section);
			section.setVisibility(View.VISIBLE);
			section.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Tracker tracker = App.getInstance().getTracker();
					tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("report_issue").build());
					
					closePage();
					host.getReportMailer().sendSupportEmail();
				}
			});
			
			ImageView iconView = (ImageView)rootView.findViewById(R.id.icon);
			iconView.setImageResource(R.drawable.ic_send_grey600_24dp);
			
			TextView titleView = (TextView)rootView.findViewById(R.id.title);
			titleView.setText(RsLocale.localize("Report issue"));
		}
	}
	
	/**
	 * The listener is removed before dismiss() so page switches and actions do not run
	 * dismissListener; calling it with no dialog does nothing.
	 */
	private void dismissDialog() {
		if(dialog != null) {
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Phones only; below API 18 (JELLY_BEAN_MR2) plain portrait is used, since USER_PORTRAIT was
	 * added in that release.
	 */
	private void lockOrientation() {
		if(!ScreenInfo.isPhone) return;
		Logger.logTagged("HelpController", "lockOrientation:");
		MainActivity a = this.host.getMainActivity();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else{
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);	
		}
	}
	
	/**
	 * On the root there is no parent, so the current page is just cleared and no new dialog is
	 * shown.
	 */
	private void showParentPage() {
		if(currentPage == null) return;
		if(currentPage.parent == null) {
			currentPage = null;
			return;
		}
		showPage(currentPage.parent);
	}
	
	/**
	 * Read from the host each time, so it reflects the location selected at the moment of the
	 * call.
	 */
	private Location getLocation() {
		return this.host.getLocationState().getLocation();
	}
	
	private String getLocationTitle() {
		return host.getLocationState().getLocation().getInfo().formatTitle();		
	}
	
	/**
	 * Node of the help tree: kind selects the body built by showPage, level 1 marks the root, and
	 * parent/children link the two levels.
	 */
	private static class HelpPage {
		private static final int LIST = 5;
		private static final int FORECAST = 3;
		private static final int CURRENT_WEATHER = 2;
		private static final int LOCATION_SEARCH = 4;
		
		public String title;
		public String text;
		public int level;
		public int kind;
		public int iconResId;
		public HelpPage parent;
		private List<HelpPage> children;
		
		/**
		 * The child list is created on first add, so leaf pages keep children null; the back link
		 * set here is what the back key follows.
		 */
		public void addChild(HelpPage child) {
			if(children == null)
				children = new ArrayList<HelpPage>();
			children.add(child);
			child.parent = this;
		}
		
		@Override
		public String toString() {
			String r = super.toString() + String.format(": type=%d, title=%s", level, title);
			return r;
		}
		
	}
}
