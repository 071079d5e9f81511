/*
 * Edits one location's settings and reports what changed to the calling activity. createView reads
 * the id and the home flag, resolves aliases through the location manager and calls refreshUi().
 * refreshUi() rebuilds the title, menu, weather section, landscape row, season controls, id block
 * and home section from the model. Every edit path (rename, make home, use current, use fixed
 * home, and the search and landscape results) changes the model and then calls refreshUi().
 * getResolvedInfo() is called from many places and rewrites myResolvedId and geoLocationInfo each
 * time. Season and result flags are written out only in saveAndExit(), reached from Back or Up.
 */
package yo.host.ui.location.properties;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.BaseTask;
import rs.lib.time.TimeUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.PermissionRequester;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.weather.WeatherPropertiesFragment;
import yo.lib.android.BaseYoFragment;
import yo.lib.android.view.YoSwitch;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.LandscapeManifestLoadTask;

/**
 * Fragment for one location's properties: home source, landscape, weather providers and an
 * optional season override. All edits are written back only when the user leaves, through
 * saveAndExit().
 */
public class LocationPropertiesFragment extends BaseYoFragment {
	/**
	 * Starts from extra_is_home and becomes true after makeHome(). It gates the home section,
	 * isGeoLocation() and the changed flag in the result.
	 */
	private boolean isHome;
	/**
	 * Refreshed on every getResolvedInfo() call. Seasons are read from and written to it while the
	 * home is geolocated.
	 */
	private GeoLocationInfo geoLocationInfo;
	private ViewGroup contentView;
	private LocationManager myLocationManager;
	/**
	 * The id as passed in or as last picked. It is reported back in extra_location_id and used for
	 * landscape and weather provider lookups.
	 */
	private String myLocationId;
	/**
	 * Alias-resolved id used for info lookups. While the home is geolocated, getResolvedInfo()
	 * switches it to whatever home resolves to.
	 */
	private String myResolvedId;
	private AlertDialog renameDialog;
	private PermissionRequester myPermissionHelper;
	/**
	 * Set only when a rename actually changes the name.
	 */
	private boolean myLocationRenamed;
	private String myLastGeoLocationId;
	/**
	 * Set once the organizer returns a landscape id.
	 */
	private boolean myLandscapeChanged;
	private TextView myLandscapeTitleView;
	private TextView myLandscapeNameView;
	private Bundle mySavedState;
	/**
	 * Non-null while a remote landscape manifest download is in flight. It blocks a second
	 * download and is cleared by manifestLoadListener.
	 */
	private BaseTask myPendingManifestTask;
	private SunMoonStateComputer sunCalc;
	/**
	 * Holds the season override switch (view id switch_geo_location). Its checked state enables
	 * the season views and decides in saveAndExit() whether seasonId is stored or cleared.
	 */
	private SwitchCompat geoLocationSwitch;
	/**
	 * Reported to the caller only together with isHome.
	 */
	private boolean myLocationChanged;
	/**
	 * Set while the "use current location" switch is being changed in code, so the switch
	 * listeners do not react to programmatic changes.
	 */
	private boolean updatingSwitch;
	private TextView seasonOverrideView;

	/**
	 * Set when refreshUi() runs while paused; onResume() then rebuilds the weather fragment
	 * instead of doing a fragment transaction in the paused state.
	 */
	private boolean pendingResume;
	/**
	 * Overwritten from the canDelete extra in createView().
	 */
	private boolean canDelete = true;
	/**
	 * Season preselected in the picker. refreshUi() reloads it and substitutes winter for null;
	 * selectSeason() replaces it with the user's pick.
	 */
	private String seasonId = null;
	private TextView seasonNameView;
	/**
	 * Localized names in SeasonMap.SEASONS order, so a picker index maps straight back to a season
	 * id.
	 */
	private String[] seasonNames;
	/**
	 * Read in setupHomeSection() to decide whether the permission check runs while the home is
	 * geolocated.
	 */
	private boolean myPermissionDenied = false;
	/**
	 * Set in onPause() and cleared in onResume(); refreshUi() reads it to defer the weather
	 * rebuild.
	 */
	private boolean paused = false;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu would not be called, and the rename and set-as-home
		// items would not appear.
		setOptionsMenuEnabled(true);
	}

	@Override
	public View createView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		contentView = (ViewGroup)inflater.inflate(R.layout.location_properties_layout, container, false);

		myLocationManager = Host.getInstance().getModel().getLocationManager();
		//hide advanced section unless Logger.INFO is on
		View advancedSection = contentView.findViewById(R.id.advanced_section);
		advancedSection.setVisibility(Logger.INFO ? View.VISIBLE : View.GONE);


		Intent activityIntent = getActivityIntent();
		myLocationId = activityIntent.getStringExtra("extra_location_id");
		// The stored id may be an alias, such as home, so later lookups use the resolved id while
		// results report the id as it was passed in.
		myResolvedId = myLocationManager.resolveId(myLocationId);
		// Must be set before the weather fragment is built below, because isGeoLocation() depends
		// on it.
		isHome = activityIntent.getBooleanExtra("extra_is_home", false);

		// mySavedState is never assigned here, so this check is always true and the weather
		// fragment is always built at this point.
		if(mySavedState == null) {
			updateWeatherFragment();
		}

		contentView.findViewById(R.id.home_properties).setVisibility(isHome ? View.VISIBLE : View.GONE);

		if (isHome) {
			// setupHomeSection() runs here and again at the end of refreshUi(); the second run
			// replaces the listeners set by the first.
			setupHomeSection();
		}

		LocationInfo locationInfo = getResolvedInfo();
		// A missing info throws in test mode. Otherwise it is only reported to analytics and the
		// screen still opens with placeholders such as "?" and "Home ?".
		if (locationInfo == null) {
			String message = "myResolvedInfo is null";
			message += ", myResolvedId=" + myResolvedId;
			message += ", myLocationId=" + myLocationId;
			message += ", myIsGeoLocation=" + isGeoLocation();
			if(Logger.testMode) {
				throw new RuntimeException(message);
			} else {
				Logger.analyticsAssertLabeled("LocationPropertiesActivity.onCreate(), myResolvedInfo is null", message);
			}
		}

		// Read after refreshUi's state is set up; without the extra, deletion defaults to
		// disallowed.
		canDelete = activityIntent.getBooleanExtra("canDelete", false);

		refreshUi();
		return contentView;
	}


	@Override
	public void onDeactivate() {
		// Stops any landscape manifest download that getLandscapeName() started.
		if (myPendingManifestTask != null) {
			myPendingManifestTask.cancel();
		}
	}


	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.location_properties_menu, menu);

		MenuItem renameItem = menu.findItem(R.id.action_rename);
		renameItem.setTitle(RsLocale.localize("Rename"));
		// Rename is offered only when the resolved id has an info. Set as Home is hidden once the
		// location is home.
		LocationInfo locationInfo = getResolvedInfo();
		boolean locationChoosen = locationInfo != null;
		renameItem.setVisible(locationChoosen);

		MenuItem makeHome = menu.findItem(R.id.action_make_home);
		makeHome.setTitle(RsLocale.localize("Set as Home"));
		makeHome.setVisible(!isHome);
	}

	@Nullable
	private LocationInfo getResolvedInfo() {
		// For a home location that is geolocated, with a known geolocation id, the resolved id
		// becomes whatever ID_HOME resolves to; otherwise myResolvedId is left as it is. The
		// geolocation info and the last geolocation id are refreshed on every call.
		geoLocationInfo = myLocationManager.getGeoLocationInfo();
		if(isGeoLocation()) {
			if(geoLocationInfo.getLocationId() != null) {
				myResolvedId = myLocationManager.resolveId(Location.ID_HOME);
			}
		}
		myLastGeoLocationId = myLocationManager.getLastGeoLocationId();
		return LocationInfoCollection.geti().get(myResolvedId);
	}

	@Nullable
	private LocationInfo getCityInfo() {
		LocationInfo resolvedInfo = getResolvedInfo();
		if (resolvedInfo == null) {
			return null;
		}
		// The resolved info's id is mapped to its city id and looked up again. The result is null
		// when either lookup fails. Rename, season and landscape edits all go to this city info.
		String cityId = Location.resolveCityId(resolvedInfo.getId());
		return LocationInfoCollection.geti().get(cityId);
	}


	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Toolbar Up goes through the same save-and-finish path as the back button, so
			// pressing Up never discards edits.
			consumesBackPress();
			return true;
		}
		if(item.getItemId() == R.id.action_rename) {
			showRenameDialog();
		}

		if(item.getItemId() == R.id.action_make_home) {
			makeHome();
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults) {

		// Request code 1 is the one given to PermissionRequester in useCurrentLocation().
		if(requestCode == 1) {
			// A result that arrives when no helper exists is dropped.
			if(myPermissionHelper != null) {
				myPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Turns geolocation off before fixing the home id, so isGeoLocation() is false for the refresh
	 * below. Both the home id and the fixed home id are set, so that turning "use current" off
	 * later returns to this location.
	 */
	private void makeHome() {

		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		lm.setGeoLocationEnabled(false);

		myLocationManager.setHomeId(myLocationId, true);
		lm.setFixedHomeId(myLocationId);

		// With isHome now true, saveAndExit() reports exta_location_changed as true.
		myLocationChanged = true;
		isHome = true;
		// createView() hid this section for non-home locations, so it has to be shown here.
		contentView.findViewById(R.id.home_properties).setVisibility(View.VISIBLE);
		refreshUi();
	}

	private void showRenameDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(RsLocale.localize("Rename"));

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.rename_location_dialog, null);
		final EditText nameInput = (EditText)view.findViewById(R.id.location_name);

		nameInput.setHint(RsLocale.localize("Name"));
		final LocationInfo info = getCityInfo();
		// The dialog edits the info for the city of the resolved id, and the prefilled text is
		// that info's current name.
		String name = info.getName();
		nameInput.setText(name);
		// Puts the cursor after the prefilled name, ready for editing.
		if (!TextUtils.isEmpty(name)) {
			nameInput.setSelection(name.length());
		}

		builder.setView(view);

		final AlertDialog dialog = builder.create();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on any dismissal, whether OK, Cancel or a touch outside.
				renameDialog = null;
			}
		});

		// The no-op listeners are there only so the buttons get created. The OK handler is
		// replaced in onShow so that an empty name keeps the dialog open instead of
		// auto-dismissing it.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, RsLocale.localize("Ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, RsLocale.localize("Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String name = nameInput.getText().toString();
						// Whitespace-only input trims to "" and is rejected like empty input.
						// nameInput.getText() is never null, so name is never null.
						if (!TextUtils.isEmpty(name)) {
							name = name.trim();
						}
						if (name.isEmpty()) return;

						// The rename flag is set only on a real change. Re-entering the same name
						// leaves myLocationRenamed false.
						if (!info.getName().equals(name)) {
							myLocationRenamed = true;
						}
						info.setName(name);
						info.apply();

						// refreshUi() updates the activity title, which shows the info's name for
						// a non-home location.
						refreshUi();
						dialog.dismiss();
						return;
					}
				});
				Context context = okButton.getContext();
				InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Asks for the keyboard once the dialog is on screen; the focus listener below
				// handles later focus changes.
				manager.showSoftInput(nameInput, 0);
			}
		});
		dialog.show();
		renameDialog = dialog;

		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View view, boolean hasFocus) {
				final boolean visible = hasFocus;
				// The post defers the keyboard call until focus has settled in the window; calling
				// it synchronously can be ignored by the input method.
				view.post(new Runnable() {
					public void run() {
						InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (visible) {
							manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
						} else {
							manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
					}
				});
			}
		});


		// Requesting focus after the listener is set lets the listener see the change and post the
		// keyboard request.
		nameInput.requestFocus();
	}

	private void setupHomeSection() {
		ImageView homeImageView = (ImageView)contentView.findViewById(R.id.image_home);
		boolean isGeoLocation = isGeoLocation();
		// The icon shows the current source: near-me while geolocated, the home icon otherwise.
		int drawableId = isGeoLocation ? R.drawable.ic_near_me_grey_24dp : R.drawable.ic_home_grey600_24dp;
		homeImageView.setImageResource(drawableId);

		Button changeButton = (Button)contentView.findViewById(R.id.change_button);
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens search with an empty query; the result comes back with request code 3.
				openLocationSearch();
			}
		});

		changeButton.setText(RsLocale.localize("Change"));

		YoSwitch useCurrent = (YoSwitch)contentView.findViewById(R.id.use_current);
		useCurrent.setText(RsLocale.localize("Use current location"));
		// The listener is detached before setChecked below, so restoring the state does not start
		// a location switch.
		useCurrent.setOnCheckedChangeListener(null);
		// On API 23+ the switch is disabled when a rationale is not due and the permission is not
		// granted. This covers "don't ask again" as well as never asked. It is checked only when
		// geolocation is off or was denied.
		if ((!isGeoLocation || myPermissionDenied) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean permissionOk = true;
			// check permissions
			if(!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Permission has not been requested yet or user checked the don't ask again.
				permissionOk = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED;
			}
			// permissionOk stays true when a rationale is due, which leaves the switch enabled so
			// the user can be asked again.
			useCurrent.setEnabled(permissionOk);

		}

		useCurrent.setChecked(isGeoLocation);
		useCurrent.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						// Ignores changes made while useCurrentLocation() is itself adjusting the
						// switch, which would otherwise recurse into useFixedHome().
						if(updatingSwitch) return;
						if(b) {
							useCurrentLocation();
						} else {
							useFixedHome();
						}
					}
				});

		TextView homeTitleView = (TextView)contentView.findViewById(R.id.name_home);
		String title = getHomeTitle();
		// The title is refilled on every refresh, so it follows renames and source changes.
		homeTitleView.setText(title);
	}

	private String getHomeTitle() {
		LocationInfo info = getResolvedInfo();
		String title = info != null ? info.formatTitleWithSubtitle() : null;
		// Falls back to the localized Home followed by " ?" when nothing resolves.
		if(title == null) {
			title = RsLocale.localize("Home") + " ?";
		}
		return title;
	}

	private void useCurrentLocation() {
		// The flag stays raised for the whole method so the setChecked calls inside do not
		// re-enter the switch listener; every return path lowers it. The denial runnable runs
		// later, after the flag is lowered, so its setChecked(false) goes through the listener to
		// useFixedHome().
		updatingSwitch = true;
		// A permission request is made only when Android says a rationale should be shown. On
		// success it calls back into this method; on denial it unchecks the switch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
				getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED) {

			myPermissionHelper = new PermissionRequester(this, 1, new Runnable() {
				@Override
				public void run() {
					useCurrentLocation();
				}
			},
					new Runnable() {
						@Override
						public void run() {
							((YoSwitch)contentView.findViewById(R.id.use_current)).setChecked(false);
						}
					},
					Manifest.permission.ACCESS_FINE_LOCATION, null);
			// Returns at once; the answer arrives later through onRequestPermissionsResult with
			// code 1.
			myPermissionHelper.requestPermission();
			updatingSwitch = false;
			return;
		}

		boolean locationEnabled = myLocationManager.isAndroidGeoLocationEnabled();
		// With system location off, the switch is reset and the user is sent to location settings.
		// Devices without that settings screen simply do nothing.
		if (!locationEnabled) {
			((YoSwitch)contentView.findViewById(R.id.use_current)).setChecked(false);
			updatingSwitch = false;
			try {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
			catch(ActivityNotFoundException e) {
				//ignore
			}
			return;
		}

		// After this, isGeoLocation() becomes true for a home location, so getResolvedInfo()
		// repoints myResolvedId to home.
		myLocationManager.setGeoLocationEnabled(true);

		// Reported on exit because this path is reachable only from the home section.
		myLocationChanged = true;

		LocationInfo locationInfo = getResolvedInfo();
		// refreshUi() still sees updatingSwitch set, so it detaches the season listener before
		// resetting the season switch.
		refreshUi();
		updatingSwitch = false;

		// getHomeTitle() now resolves through the geolocated home, so the toast names the place
		// that was found.
		Toast.makeText(getActivity(), RsLocale.localize("Current Location") + ": " + getHomeTitle(), Toast.LENGTH_SHORT).show();
	}

	private void openLocationSearch() {
		// The empty query means the search screen opens without running a search, since it submits
		// only a non-empty initial query.
		startLocationSearch("", 3);
	}

	private void startLocationSearch(String query, int requestCode) {
		Intent searchIntent = new Intent(getActivity(),LocationSearchActivity.class);
		// CLEAR_TOP reuses an existing search activity in the task, clearing whatever sits above
		// it.
		searchIntent.setFlags(searchIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		searchIntent.setAction(Intent.ACTION_SEARCH);
		searchIntent.putExtra(SearchManager.QUERY, query);

		YoServer server = YoServer.geti();
		String locationServerUrl = server.locationServerUrl;
		// Without a location server the search cannot run, so the request is logged and dropped
		// and no activity result arrives.
		if (locationServerUrl == null) {
			Logger.failWith("locationServerUrl is null, skipped");
			return;
		}
		searchIntent.putExtra("extraServerUrl", locationServerUrl);
		// The language goes along so the server can return names for the current locale.
		searchIntent.putExtra("extraLanguage", RsLocale.toLanguageCode(RsLocale.getLocale()));

		startActivityForResult(searchIntent, requestCode);
		return;
	}

	private void openLandscapeOrganizer() {
		Host.getInstance().getTracker()
				.send(new HitBuilders.EventBuilder().setCategory("action").setAction("landscape_july_2017")
						.setLabel("LocationProperties")
						.build());
		Intent intent = new Intent();
		// The organizer gets every landscape id, both forms of the location id and the location's
		// current landscape, and opens in selection mode.
		ArrayList<String> locationIds = Host.getInstance().getModel().getLandscapeManager().getIds();
		intent.putStringArrayListExtra("ids", locationIds);
		intent.putExtra("locationId", myLocationId);
		intent.putExtra("resolvedLocationId", myResolvedId);
		String landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(myLocationId);
		intent.putExtra("selectedLandscapeId", landscapeId);
		intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
		intent.putExtra("extra_landscape_selection_mode", true);

		// Request code 2 is routed to handleLandscapeResult(); code 3 is routed to location
		// search.
		startActivityForResult(intent, 2);
		return;
	}

	private String getLandscapeName() {
		String defaultId = RsLocale.localize("Default");
		String landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(myLocationId);
		// A null landscape id means the location uses the default landscape, shown as the
		// localized Default.
		if (landscapeId == null) return defaultId;
		String landscapeName = "";
		// Ids that start with "picture." are user pictures and have no manifest to look up.
		boolean isPicture = landscapeId.indexOf("picture.") == 0;
		if (isPicture) {
			landscapeName = RsLocale.localize("Picture");
		}
		else {
			LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
			LandscapeInfo info = collection.get(landscapeId);
			if (info == null || info.getManifest() == null) {
				// The "https" test is already covered by "http". Only remote ids trigger a
				// manifest download, and at most one download is pending at a time. Until the name
				// is known, an empty string is shown; manifestLoadListener fills it in later.
				if (landscapeId.startsWith("http") || landscapeId.startsWith("https")) {
					// download manifest
					if (myPendingManifestTask != null) return "";
					BaseTask task = new LandscapeManifestLoadTask(landscapeId);
					task.onFinishSignal.add(manifestLoadListener);
					myPendingManifestTask = task;
					task.start();
				}
			}
			else {
				// Manifest names are localized before display. A local id with no manifest falls
				// through and shows an empty name, with no download.
				landscapeName = RsLocale.localize(info.getManifest().getName());
			}
		}
		return landscapeName;
	}


	/**
	 * Shows the season picker, preselecting seasonId. indexOf returns -1
	 * for an unknown id, which leaves nothing checked.
	 */
	protected void showSeasonDialog () {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		int id = SeasonMap.SEASONS.indexOf(seasonId);
		builder.setTitle(RsLocale.localize("Override current season"));
		builder.setSingleChoiceItems(seasonNames, id, new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialogInterface, int i) {
				// The pick is only held in memory; saveAndExit() stores it.
				selectSeason(i);
				dialogInterface.dismiss();
			}
		});

		// Dismissing the picker without choosing turns the override switch back off.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel (DialogInterface dialog) {
				// user tapped Cancel
				// simulate toggle of the current switch which is still enabled
				geoLocationSwitch.setChecked(false);
			}
		});

		builder.create().show();
	}

	private void selectSeason (int i) {
		// i indexes SEASONS, the same order used to build seasonNames, so the chosen row and the
		// stored id match.
		seasonId = SeasonMap.SEASONS.get(i);
		String name = SeasonMap.SEASON_NAMES.get(seasonId);
		seasonNameView.setText(RsLocale.localize(name));
	}

	private void setSeasonEnabled (boolean enabled) {
		// Only the views are toggled; the switch itself is left as it is.
		seasonOverrideView.setEnabled(enabled);
		seasonNameView.setEnabled(enabled);
	}

	@Override
	public void onResume() {
		paused = false;
		// Posted so the pending fragment rebuild runs after super.onResume() has finished, when
		// fragment transactions are allowed again.
		App.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (pendingResume) {
					updateWeatherFragment();
					// The flag is cleared after the rebuild, so a refresh deferred while paused is
					// applied once.
					pendingResume = false;
				}
			}
		});
		super.onResume();
	}

	@Override
	public boolean consumesBackPress() {

		// Back is always consumed; saveAndExit() finishes the activity itself.
		saveAndExit();
		return true;
	}

	private void saveAndExit() {
		Intent intent = new Intent();

		// A null season is saved when the override switch is off, which clears any stored
		// override.
		String seasonId = geoLocationSwitch.isChecked() ? this.seasonId : null;
		// The season goes to the geolocation info for a geolocated home and to the city info
		// otherwise. With neither, nothing is stored.
		LocationInfo info = getCityInfo();
		if (isGeoLocation()) {
			geoLocationInfo.setSeasonId(seasonId);
			geoLocationInfo.apply();
		} else if(info != null) {
			info.setSeasonId(seasonId);
			info.apply();
		}

		intent.putExtra("extra_location_id", myLocationId);
		// The extra key is spelled "exta_" here, so the receiving side must use that exact key. A
		// change is reported only for the home location.
		intent.putExtra("exta_location_changed", myLocationChanged && isHome);
		intent.putExtra("extra_location_renamed", myLocationRenamed);
		intent.putExtra("extra_landscape_changed", myLandscapeChanged);
		// The weather child fragment adds its own extras when present. Under geolocation it was
		// removed, so none are added.
		WeatherPropertiesFragment weatherFragment = (WeatherPropertiesFragment)getChildFragmentManager().findFragmentById(R.id.weather_section);
		if (weatherFragment != null) {
			weatherFragment.addLocationExtra(intent);
		}

		// The result is always RESULT_OK; there is no cancel path.
		int resultCode = Activity.RESULT_OK;

		// The location manager is invalidated and applied after the per-info writes and before
		// finishing.
		myLocationManager.invalidate();
		myLocationManager.apply();
		finishWithResult(resultCode, intent);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, @Nullable Intent data) {
		handleActivityResult(requestCode, resultCode, data);
	}

	private void handleActivityResult (int requestCode, int resultCode, @Nullable Intent data) {
		// Any other request code is ignored.
		switch(requestCode) {
			case 3: {
				handleLocationSearchResult(resultCode, data);
				break;
			}
			case 2: {
				handleLandscapeResult(resultCode, data);
				break;
			}
		}
	}

	private void handleLocationSearchResult (int resultCode, @Nullable Intent data) {
		if(data == null) return;
		if(resultCode != Activity.RESULT_OK) return;
		// The search screen already returns a normalized id, so it is used as both the plain id
		// and the resolved id.
		String id = data.getStringExtra("extraLocationId");
		myLocationId = id;
		myResolvedId = id;
		// For a non-home location this points the screen at the picked location, but
		// exta_location_changed stays false because it requires isHome.
		myLocationChanged = true;
		// For home, a picked location becomes the fixed home and geolocation is turned off, just
		// as in makeHome().
		if(isHome)	{
			LocationManager lm = Host.getInstance().getModel().getLocationManager();
			lm.setGeoLocationEnabled(false);

			myLocationManager.setHomeId(id, true);
			lm.setFixedHomeId(id);
		}
		refreshUi();
	}

	private void useFixedHome() {
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		// Reached when the home switch is turned off. Both ids become the stored fixed home,
		// geolocation is turned off and home is pointed back at that id.
		String homeId = lm.getFixedHomeId();
		myLocationId = homeId;
		myResolvedId = homeId;
		lm.setGeoLocationEnabled(false);
		myLocationManager.setHomeId(homeId, true);
		myLocationChanged = true;
		refreshUi();
	}
	/**
	 * This rebuilds every section from the model. It runs after each change, and it also re-runs
	 * setupHomeSection() to keep the home switch in step.
	 */
	private void refreshUi() {
		// While paused, only the weather rebuild waits for onResume(); every other view below is
		// updated now.
		if (paused) {
			pendingResume = true;
		}
		else {
			updateWeatherFragment();
		}

		invalidateMenu();
		setActivityTitle(getLocationTitle());
		TextView captionView = (TextView)contentView.findViewById(R.id.weatherCaption);
		String weatherCaption = RsLocale.localize("Weather");

		captionView.setText(weatherCaption);

		View landscapePane = contentView.findViewById(R.id.landscape_label);
		landscapePane.setOnClickListener(landscapeClickListener);
		TextView landscapeTitleView = (TextView)contentView.findViewById(R.id.landscape_title);
		myLandscapeTitleView = landscapeTitleView;
		String landscapeTitle = RsLocale.localize("Landscape");
		landscapeTitleView.setText(landscapeTitle);

		TextView landscapeNameView = (TextView)contentView.findViewById(R.id.landscape_name);
		myLandscapeNameView = landscapeNameView;
		// Can be empty while a remote manifest loads; manifestLoadListener fills it in later.
		landscapeNameView.setText(getLandscapeName());

		boolean seasonFeatureAvailable = true;
		//season override needs test mode and a chosen location
		LocationInfo info = getCityInfo();
		boolean locationChoosen = info != null;
		// The season row is shown only in test mode, and only once a city location exists.
		seasonFeatureAvailable = seasonFeatureAvailable && Logger.testMode && locationChoosen;
		TextView advancedCaptionView = (TextView)contentView.findViewById(R.id.advancedCaption);
		String advancedCaption = RsLocale.localize("Advanced");
		advancedCaptionView.setText(advancedCaption);

		contentView.findViewById(R.id.season_override).setVisibility(seasonFeatureAvailable?View.VISIBLE:View.GONE);
		seasonOverrideView = (TextView)contentView.findViewById(R.id.title_season_override);
		String title = RsLocale.localize("Override current season");
		seasonOverrideView.setText(title);
		seasonOverrideView.setOnClickListener(seasonClickListener);

		//advanced season override
		String seasonId = null;
		// The season is read from the same place saveAndExit() writes it: the geolocation info
		// when geolocated, the city info otherwise.
		if (isGeoLocation()) {
			seasonId = geoLocationInfo.getSeasonId();
		} else if(info != null) {
			seasonId = info.getSeasonId();
		} else {
			// With no location at all, summer is used. A null stored season is shown as winter
			// below, while seasonEnabled still reflects the raw stored value.
			seasonId = SeasonMap.SEASON_SUMMER;
		}

		this.seasonId = seasonId;
		if (this.seasonId == null) {
			this.seasonId = SeasonMap.SEASON_WINTER;
		}
		String name = SeasonMap.SEASON_NAMES.get(this.seasonId);
		TextView currentSeasonLabel = (TextView)contentView.findViewById(R.id.season_name);
		currentSeasonLabel.setOnClickListener(seasonClickListener);
		seasonNameView = currentSeasonLabel;
		// The label is hidden when SEASON_NAMES has no entry for the id.
		currentSeasonLabel.setVisibility(name != null?View.VISIBLE:View.GONE);
		if (name != null) {
			currentSeasonLabel.setText(RsLocale.localize(name));
		}

		// Example: a city info with no stored season gives null here, so the label reads winter
		// and the switch is unchecked. A stored summer value shows summer with the switch checked.
		boolean seasonEnabled = seasonId != null;
		geoLocationSwitch = (SwitchCompat)contentView.findViewById(R.id.switch_geo_location);
		// When the refresh comes from the geolocation switch, the season listener is removed first
		// so setChecked does not open the override warning dialog.
		if(updatingSwitch) {
			geoLocationSwitch.setOnCheckedChangeListener(null);
		}
		geoLocationSwitch.setChecked(seasonEnabled);
		// The listener is always reattached, so later user toggles reach seasonSwitchListener.
		geoLocationSwitch.setOnCheckedChangeListener(seasonSwitchListener);
		setSeasonEnabled(seasonEnabled);
		// Rebuilt on every refresh so the names follow the current locale.
		seasonNames = new String[SeasonMap.SEASONS.size()];
		for (int i = 0, count = SeasonMap.SEASONS.size(); i < count; i++) {
			String id = SeasonMap.SEASONS.get(i);
			String seasonName = SeasonMap.SEASON_NAMES.get(id);
			seasonNames[i] = RsLocale.localize(seasonName);
		}

		// Non-short-circuit OR of two flags; the location id block is shown in info or release
		// builds.
		boolean infoAvailable = Logger.INFO | Logger.RELEASE;
		contentView.findViewById(R.id.locationIdBlock).setVisibility(infoAvailable?View.VISIBLE:View.GONE);
		if (infoAvailable) {
			TextView labelView = (TextView)contentView.findViewById(R.id.locationIdLabel);
			labelView.setText(RsLocale.localize("Location ID"));
			TextView idView = (TextView)contentView.findViewById(R.id.locationId);
			// The resolved id is shown, not the id passed in.
			idView.setText(LocationUtil.idToNumber(myResolvedId));
			idView.setVisibility(infoAvailable?View.VISIBLE:View.GONE);
		}
		// This runs for non-home locations too; their home section stays hidden but its views are
		// still filled in.
		setupHomeSection();
	}

	private void updateWeatherFragment() {
		boolean isGeoLocation = isGeoLocation();
		contentView.findViewById(R.id.weatherCaption).setVisibility(isGeoLocation ? View.GONE : View.VISIBLE);

		// Geolocation has no per-location weather settings, so any existing weather fragment is
		// removed.
		if (isGeoLocation) {
			// no weather UI for current location
			WeatherPropertiesFragment fragment = (WeatherPropertiesFragment)getChildFragmentManager().findFragmentById(R.id.weather_section);
			if (fragment != null) {
				getChildFragmentManager().beginTransaction().remove(fragment).commit();
			}
			return;
		}

		// A fresh fragment replaces any existing one on each call, so the weather section always
		// reflects the current ids.
		WeatherPropertiesFragment weatherFragment = new WeatherPropertiesFragment();
		Bundle args = new Bundle();
		args.putString("extra_location_id", myLocationId);
		// This point is reached only when the location is not geolocated, so the flag passed is
		// false.
		args.putBoolean("isGeoLocation", isGeoLocation());
		LocationInfo locationInfo = getResolvedInfo();
		// This is only a warning; with a null locationInfo, isNight is passed as false.
		if (locationInfo == null) {
			Logger.logWarning("locationInfo is null, myResolvedId=" + myResolvedId);
		}
		// isNight is evaluated at the current time for the resolved location.
		args.putBoolean("isNight", locationInfo != null && isNight(TimeUtils.now(), locationInfo));
		// Default providers are resolved from myLocationId, the id as passed in or as picked.
		args.putString("defaultCurrentProviderId", myLocationManager.resolveDefaultProviderId(myLocationId, "current"));
		args.putString("defaultForecastProviderId", myLocationManager.resolveDefaultProviderId(myLocationId, "forecast"));
		weatherFragment.setArguments(args);
		getChildFragmentManager().beginTransaction().replace(R.id.weather_section, weatherFragment).commit();
	}

	private String getLocationTitle() {
		LocationInfo info = getResolvedInfo();
		// Order of precedence: Current Location for a geolocated home, then Home, then the info's
		// name, then "?".
		String title = isGeoLocation() ? RsLocale.localize("Current Location") : (isHome ? RsLocale.localize("Home") : (info != null ? info.getName() : "?"));
		return title;
	}

	private boolean isGeoLocation() {
		// Geolocation applies only to the home location; a non-home location is never treated as
		// geolocated, whatever the manager's setting.
		return isHome && myLocationManager.isGeoLocationEnabled();
	}

	private View.OnClickListener landscapeClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View view) {
			openLandscapeOrganizer();
		}
	};

	private View.OnClickListener seasonClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View view) {
			showSeasonDialog();
		}
	};

	private CompoundButton.OnCheckedChangeListener seasonSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@SuppressLint("NewApi") @Override
		public void onCheckedChanged (CompoundButton compoundButton, boolean b) {

			// Turning the switch off disables the season controls right away. Turning it on asks
			// for confirmation first, and a cancel turns the switch back off.
			if (!geoLocationSwitch.isChecked()) {
				setSeasonEnabled(false);
				return;
			}
			String warningString = RsLocale.localize("Warning").toUpperCase();
			LocationInfo locationInfo = getResolvedInfo();
			// locationInfo must be non-null here even for geolocation, because formatTitle() is
			// called before the branch.
			String locationName = locationInfo.formatTitle();
			String messageString = RsLocale.format("Do you really want to override the season for {0}?", new String[]{isGeoLocation() ? RsLocale.localize("Current Location") : locationName});
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(messageString);
			builder.setTitle(warningString);
			// OK enables the season views and opens the picker. Dismissing the picker turns the
			// switch back off through its own cancel listener.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialogInterface, int i) {
					setSeasonEnabled(true);
					showSeasonDialog();
				}
			});
			builder.setNegativeButton(RsLocale.localize("Cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialogInterface, int i) {
					// Cancelling triggers the cancel listener below, which unchecks the switch.
					// That re-enters this listener with the switch off and disables the season
					// views.
					dialogInterface.cancel();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog) {
					// user tapped Cancel
					// simulate toggle of the current switch which is still enabled
					geoLocationSwitch.setChecked(false);
				}
			});
			builder.create().show();


		}
	};

	private EventListener manifestLoadListener = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// Cleared before the success check, so a failed download allows a new attempt on the
			// next getLandscapeName() call.
			BaseTask task = myPendingManifestTask;
			myPendingManifestTask.onFinishSignal.remove(manifestLoadListener);
			myPendingManifestTask = null;
			if (!task.isSuccess()) {
				return;
			}
			// getLandscapeName() runs again and reads the collection afresh to fill in the name.
			myLandscapeNameView.setText(getLandscapeName());
		}
	};


	private void handleLandscapeResult (int resultCode, @Nullable Intent data) {
		if(data == null) return;
		String selectedLandscapeId = data.getStringExtra("selectedLandscapeId");
		// The selection is applied only when the organizer returns an id. The result code is not
		// checked.
		if(selectedLandscapeId == null) return;
		myLandscapeChanged = true;
		// The landscape is stored on the city info right away, unlike the season, which waits for
		// saveAndExit(). With no city info the changed flag is still set but nothing is stored.
		LocationInfo info = getCityInfo();
		if(info != null) {
			info.setLandscapeId(selectedLandscapeId);
			info.apply();
		}
		myLandscapeNameView.setText(getLandscapeName());

	}


	/**
	 * Night means the sun's elevation at the location's earth position is below zero degrees at
	 * momentMs. landscapeInfo must not be null.
	 */
	public boolean isNight (long momentMs, LocationInfo landscapeInfo) {
		SunMoonStateComputer calc = getSunCalc();
		// setTime changes the shared calculator, so the sun position below is for momentMs.
		calc.setTime(momentMs);
		// the sun is below the horizon at night
		return calc.getSunPosition(landscapeInfo.getEarthPosition()).elevation < 0.0;
	}


	/**
	 * Lazily created, then reused, so repeated isNight() calls share a single calculator instance.
	 */
	public SunMoonStateComputer getSunCalc () {
		if (sunCalc == null) {
			sunCalc = new SunMoonStateComputer();
		}
		return sunCalc;
	}
}
