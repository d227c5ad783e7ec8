/*
 * Runs the location search panel. It inflates or adopts a LocationSearchView, fills it with a home
 * row, the current non-favorite selection, favorites and recents, and closes it when a location is
 * picked, back is pressed or the user taps outside. Typing starts a debounced SearchTask that
 * downloads JSON suggestions. Picking a suggestion with no cached info downloads that info first,
 * and submitted text is passed to a separate search activity through the ActivityResultController.
 * Home, geolocation, recents and favorites are read and written through the LocationManager.
 * close() resets the session state that all these paths share.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.activity.ActivityResultController;
import app.activity.PermissionCallback;
import app.data.location.search.api.LocationSearchApi;
import app.ui.search.animation.SearchAnimator;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import lib.android.DeviceInfo;
import rs.lib.mp.Logger;
import rs.lib.event.CallbackList;
import lib.android.collections.ListUtil;
import lib.android.platform.util.AndroidUtil;
import lib.android.platform.util.DisplayUtil;
import lib.android.platform.util.PermissionUtil;
import lib.android.platform.util.SpeechUtil;

import rs.lib.mp.Analytics;
import rs.lib.mp.DebugFlags;
import rs.lib.mp.ThrowableUtil;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.thread.ThreadUtil;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.time.TimeUtil;
import rs.lib.util.Assert;
import rs.lib.util.TextUtil;

import yo.activity.LocationSelectListener;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.LocationPermissions;
import yo.host.config.AppOptions;
import yo.host.config.BuildInfo;
import yo.host.config.StoreInfo;
import yo.host.config.prefs.SearchPrefs;
import yo.host.config.prefs.UsageStats;
import yo.host.geo.GeoLocationMonitor;
import yo.host.geo.GeoLocationRequestTask;
import yo.host.ui.location.organizer.event.ActionEvent;
import yo.host.ui.location.organizer.event.PermissionRequestEvent;
import yo.host.ui.location.organizer.time.TimeTicker;
import yo.host.ui.location.organizer.view.AdItem;
import yo.host.ui.location.organizer.view.LocationItem;
import yo.host.ui.location.organizer.view.LocationItemTouchCallback;
import yo.host.ui.location.organizer.view.LocationSearchView;
import yo.host.ui.location.organizer.view.PropsClickEvent;
import yo.host.ui.location.organizer.view.SearchItem;
import yo.host.ui.location.organizer.weather.RecentWeather;
import yo.host.ui.location.organizer.weather.RecentWeatherStore;
import yo.lib.model.server.LocationServer;
import yo.lib.mp.model.location.HomeLocation;
import yo.lib.mp.model.location.LocationIdUtil;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationInfoRequest;
import yo.lib.mp.model.location.LocationManager;

public class LocationSearchController {

	/**
	 * Dispatched with a null payload once the open animation has finished.
	 */
	public CallbackList<Event> openedEvent = new CallbackList<>();

	/**
	 * Fired from resetAfterClose, so it arrives after the view has been hidden and reset, for both
	 * animated and skipped closes.
	 */
	public CallbackList<Event> closedEvent = new CallbackList<>();

	/**
	 * Receives every outcome of selectLocationAndClose. A null locationId means the panel closed
	 * without a new pick.
	 */
	public CallbackList<LocationSelection> selectedEvent = new CallbackList<>();

    /**
     * Uses the looper of the constructing thread. It delays SearchTask, posts the reopen after
     * rotation and delivers weather results.
     */
    private Handler handler = new Handler();

    /**
     * Optional. It is notified only for selections with a non-null id, before selectedEvent is
     * dispatched.
     */
    private LocationSelectListener listener;

    private Fragment fragment;
    private LocationSearchView searchView;

    /**
     * Rebuilt in every attachViews call. Swipes delete or unfavorite rows, and drags reorder
     * favorites.
     */
    private ItemTouchHelper itemTouchHelper;

    private LocationItemTouchCallback dragCallback;

    /**
     * Started by refreshItems unless compact mode is on. Each tick refreshes the local time shown
     * on favorite rows.
     */
    private TimeTicker refreshTimer;

    private View containerView;

    /**
     * Source of truth for home, geolocation, recents, favorites and the selected id.
     */
    private LocationManager locationController = null;

    /**
     * The pending debounced search. It is cancelled through its flag, not removed from the
     * handler.
     */
    private SearchTask searchTask;

    /**
     * Kept from the most recent failed suggestion or info download so that the retry button can
     * restart that task.
     */
    private TaskEvent lastResult;
    private RsError lastError;

    private LocationInfoDownloadTask infoTask;

    private JsonDownloadTask suggestionsTask;

    private LocationItemPopup itemPopup = new LocationItemPopup();

    private RecentWeatherStore recentsStore;

    private Rect visibleRect = new Rect();

    /**
     * Last parsed suggestion list. When it is non-empty, a new search skips the progress state.
     */
    private List<SearchItem> suggestions;

    /**
     * The suggestion waiting for its info download. It is read back in infoFinishListener.
     */
    private LocationItem pendingItem;

    /**
     * Together with selectedHome, this is what closing by back, the close button or an outside tap
     * reports. Null means no new pick. Both are cleared in close().
     */
    private String selectedId;

    private boolean selectedHome;

    /**
     * When true, the list holds only the current home and every selection is reported as home.
     */
    private boolean isHomeMode = false;

    /**
     * Delay between the last keystroke and the start of a network search.
     */
    private long textDelayMs = 500;

    private boolean isShown;

    /**
     * Query that SearchTask will send. It is cleared on every text change and set again only once
     * the text is long enough.
     */
    private String searchText;

    /**
     * Non-null only while running. isAnimating checks both animators, and open refuses to start
     * while either exists.
     */
    private SearchAnimator openAnimation;

    private SearchAnimator closeAnimation;

    private GeoLocationRequestTask geoTask;

    /**
     * True while the permission prompt state is shown. While it is set, any picked location
     * becomes the fixed home and the panel closes.
     */
    private boolean permissionDenied;

    /**
     * Set when home, favorites or recents were edited in this session and reported in
     * LocationSelection. It is reset on each open.
     */
    private boolean changed;

    /**
     * Records that the search activity was launched to choose home. It is saved in instance state
     * so it survives activity recreation.
     */
    private boolean homeSearchStarted;

    /**
     * Last seen orientation, compared in onConfigurationChanged to detect rotation.
     */
    private int orientation;

    /**
     * Makes the home row show a "Use current location" or "Change" button.
     */
    private boolean showCurrentLocationHint;

    public CallbackList<PermissionRequestEvent> permissionRequestEvent = new CallbackList<>();

    public CallbackList<ActionEvent> menuEvent = new CallbackList<>();

    /**
     * Mirrors SearchPrefs. It is read when opening and written back from the view in close().
     */
    private boolean animationsEnabled = true;

    /**
     * True only when remote config allows weather and compact mode is off.
     */
    private boolean showWeather = true;

    /**
     * True only inside setSearchText, so that programmatic text posts its search at once instead
     * of after textDelayMs.
     */
    private boolean suppressTextEvents;

    /**
     * Applied to the view in attachViews, so a change only affects panels opened afterwards.
     */
    private boolean adsEnabled = true;

    private boolean simpleMode;

    private ActivityResultController resultLauncher;

	/**
	 * True when the field holds text or the permission prompt is active. In that case close and
	 * back clear the query instead of closing the panel.
	 */
	private boolean hasQuery = false;

    /**
     * Requires the Host model to exist already. showWeather is computed here, but the ticker is
     * only started later by refreshItems.
     */
    public LocationSearchController(Fragment fragment) {
        this.fragment = fragment;
        locationController = Host.geti().getModel().getLocationManager();
        recentsStore = new RecentWeatherStore();
        updateShowWeather();

        refreshTimer = new TimeTicker();
    }

    /**
     * Needs both the fine-location permission (checked from API 23 on) and system location
     * services. Either missing gives false.
     */
    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.isGranted(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) return false;
        }
        return AndroidUtil.isLocationEnabled(requireActivity());
    }

    /**
     * Wires every view callback each time the panel opens. init() runs only once because
     * openWithView may hand in a view that was already initialized. The touch listener on the
     * container handles taps outside the panel.
     */
    private void attachViews(View container) {
        containerView = container;
        containerView.setOnTouchListener(touchListener);

        if (!searchView.isInitialized()) searchView.init();
        searchView.onLocationButtonClick.add(o -> onLocationButtonClick(o));
        searchView.onCloseClick.add(closeListener);
        searchView.onTextChange.add(textListener);
        searchView.onClear.add(clearListener);
        searchView.onSubmit.add(submitListener);
        searchView.onVoiceClick.add(voiceListener);
        boolean voiceEnabled = SpeechUtil.isRecognitionAvailable(fragment.getContext());
        searchView.getItemController().onItemClick.add(suggestionListener);
        searchView.getItemController().onPropsClick.add(propsListener);
        searchView.getItemController().onFavoriteClick.add(favoriteListener);
        searchView.getItemController().onUseLocationClick.add(useLocationListener);
        searchView.onRetryClick.add(retryListener);

        searchView.setVoiceEnabled(voiceEnabled);
        searchView.setPersonalizedAdsEnabled(adsEnabled);

        dragCallback = new LocationItemTouchCallback();
		itemTouchHelper = new ItemTouchHelper(dragCallback);
		dragCallback.setOnSwiped(position -> onDeleteListener(position));
		dragCallback.setOnMoved((from, to) -> onRecentsMovedWrapper(from, to));
        searchView.attachItemTouchHelper(itemTouchHelper);
    }

	/**
	 * Bridges the Kotlin move callback of the drag helper to moveRecent.
	 */
	private kotlin.Unit onRecentsMovedWrapper(Integer from, Integer to) {
		moveRecent(from, to);
		return null;
	}

	/**
	 * Moves the row in the view first, then asks the manager to place the dragged id at the target
	 * id. For example, dragging row 3 onto row 5 moves the view row and calls moveFavorite(id of
	 * row 3, id of row 5).
	 */
	private void moveRecent(int position, int targetPosition) {
		List<SearchItem> items = searchView.getItems();
		// A target that is not a location row, such as the ad, cancels the move.
		if (!(items.get(targetPosition) instanceof LocationItem)) return;
		LocationItem item = (LocationItem)items.get(position);

		LocationItem targetItem = (LocationItem)items.get(targetPosition);

		searchView.moveItem(position, targetPosition);
		String recentId = item.locationId;
		String targetRecentId = targetItem.locationId;
		locationController.moveFavorite(recentId, targetRecentId);
	}

	private void onRecentMovedListener (int position, int targetPosition, String recentId) {
        onRecentMoved(position, targetPosition, recentId);
    }

    /**
     * Rebuilds the whole list and swaps it in without animation, then looks up the moved id in the
     * old and new lists. If its index changed, for example 4 to 2, the view animates a move from 4
     * to 2 and redraws both positions. Otherwise only that row is redrawn.
     */
    private void onRecentMoved(int position, int targetPosition, String recentId) {
        logInfo("handleRecentMoved: %s  %d -> %d", recentId, position, targetPosition);
        List<SearchItem> oldItems = searchView.getItems();
        List<SearchItem> newItems = buildItemList();
        searchView.replaceItems(newItems, false);

        int newTargetIndex = ListUtil.indexOf(newItems, new ListUtil.Predicate<SearchItem>() {
            @Override
            protected boolean test() {
                Object candidate = element;
                if (!(candidate instanceof LocationItem)) return false;
                return ((LocationItem)candidate).locationId.equals(recentId);
            }
        });

        int oldTargetIndex = ListUtil.indexOf(oldItems, new ListUtil.Predicate<SearchItem>() {
            @Override
            protected boolean test() {
                Object candidate = element;
                if (!(candidate instanceof LocationItem)) return false;
                return ((LocationItem)candidate).locationId.equals(recentId);
            }
        });

        if (newTargetIndex != oldTargetIndex) {
            searchView.notifyItemMoved(oldTargetIndex, newTargetIndex);
            searchView.updateItem(oldTargetIndex);
        }
        searchView.updateItem(newTargetIndex);
    }

    /**
     * Adapts the swipe callback to onRecentRemoved using the swiped position.
     */
    private kotlin.Unit onDeleteListener (Integer index) {
		onRecentRemoved(index);
		return null;
    }

    /**
     * Runs 200 ms after openWithView. It rereads the animation preference and shows the keyboard
     * only when animations are on.
     */
    private void onDelayedOpen() {
		animationsEnabled = SearchPrefs.isAnimationsEnabled();
		searchView.setSearchFocus(true);
		if (animationsEnabled) searchView.showKeyboard();
    }

    public boolean isHomeMode() {
        return isHomeMode;
    }

    public boolean isShown() {
        return isShown;
    }

    /**
     * Settings may have changed while the activity was paused. The home row is rebuilt only when
     * geolocation is on and the view is idle on the recents list, so suggestions and messages are
     * not overwritten.
     */
    public void onActivityResume() {
        logInfo("onActivityResume");
        if (locationController.isGeoLocationEnabled() && searchView.getState() == LocationSearchView.STATE_IDLE && searchView.isShowingRecents()) {
            refreshHomeItem();
        }
    }

	/**
	 * Set compact mode.
	 * In the compact mode weather, local time, favorite icons and item actions are hidden.
	 * @param value
	 */
	public void setCompactMode(boolean value) {
		// Returns early when the mode is unchanged. Otherwise showWeather is recomputed; the list
		// itself changes on the next refresh.
		if (simpleMode == value) return;
		simpleMode = value;
		updateShowWeather();
	}

	/**
	 * Read in attachViews, so it must be set before the panel opens.
	 */
	public void setAdsEnabled(boolean value) {
		this.adsEnabled = value;
	}

    /**
     * Clears the rows while a network search is pending.
     */
    private void showEmptyList() {
        searchView.showItems(Collections.<SearchItem>emptyList(), true);
    }

    private void onRetryRequested(Event e) {
        refreshSearchState();
    }

    /**
     * Pins home to a fixed id, turns geolocation off and makes this the home selection reported on
     * close. It does not call apply(); callers that keep the panel open do that themselves.
     */
    private void setHomeLocation(String locationId) {
		selectedHome = true;
		selectedId = locationId;
        locationController.setFixedHomeId(locationId);
        locationController.setGeoLocationEnabled(false);
    }

    /**
     * Opens app settings. If the permission prompt was showing, it also returns to the normal
     * list.
     */
    private void onLocationSettingsConfirmed(DialogInterface dialog, int which) {
        openAppSettings();
        if (permissionDenied) {
            hideSearchView();
        }
    }

    /**
     * Keeps the panel open but leaves the query or permission state. It clears the text, restores
     * the idle recents list and cancels searches. The keyboard stays up only when animations are
     * enabled.
     */
    private void hideSearchView() {
        permissionDenied = false;

        LocationSearchView searchView = this.searchView;
        searchView.clearText();
        searchView.setState(LocationSearchView.STATE_IDLE);
        searchView.restore();
        refreshItems();
        cancelSearch();

        if (animationsEnabled) {
            searchView.showKeyboard();
        }
        else {
            searchView.hideKeyboard(true);
        }
		hasQuery = false;
    }

    /**
     * The hint is shown outside home mode when geolocation is off. It is also shown whenever
     * geolocation is on but the permission or location services are missing, even in home mode.
     */
    private void updateHomeFlags() {
        showCurrentLocationHint = !isHomeMode && !locationController.isGeoLocationEnabled();
        boolean permissionGranted = PermissionUtil.isGranted(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        boolean locationEnabled = AndroidUtil.isLocationEnabled(requireActivity());

        if (locationController.isGeoLocationEnabled() && (!permissionGranted || !locationEnabled)) {
            showCurrentLocationHint = true;
        }
    }

	/**
	 * Filters short queries locally by case-insensitive prefix on freshly built rows, skipping the
	 * ad. The home row is compared without its "Home: " prefix, so "be" matches "Home: Berlin" but
	 * not "Paris". Matching rows lose their icon and button.
	 */
	private void filterLocal (String query) {
		List<SearchItem> items = buildItemList();

		List<SearchItem> filtered = new ArrayList<>();
		query = query.toLowerCase();
		int n = items.size();
		for (int i = 0; i < n; i++) {
			SearchItem item = items.get(i);
			if (!(item instanceof LocationItem)) continue;
			LocationItem recent = (LocationItem) item;
			String label = recent.title;
			if (item.isHome) {
				label = label.replace(homePrefix(), "");
			}
			recent.iconId = 0;
			recent.showButton = false;
			if (label.toLowerCase().startsWith(query)) {
				filtered.add(item);
			}
		}
		searchView.showItems(filtered, true);
	}


	/**
	 * Hands the query to the separate search activity and returns silently when no intent is
	 * produced. The one-shot result listener is registered before launch. settingHome is both
	 * stored in homeSearchStarted and passed as the launch argument that onSearchActivityResult
	 * reads back.
	 */
	private void launchSearch (String query, boolean settingHome) {
	    boolean emptyQuery = TextUtils.isEmpty(query);

	    Intent intent = MainFragment.createLocationSearchIntent(fragment.getActivity(), query, emptyQuery);
	    if (intent == null) return;

	    if (fragment instanceof MainFragment) {
	    	((MainFragment)fragment).beforeLocationSearch();
		}

        resultLauncher.onResult.once(result -> onSearchActivityResult(result));
        homeSearchStarted = settingHome;
        resultLauncher.launch(fragment, intent, settingHome);
    }

	/**
	 * Request code 20 matches the listener registered in setActivityResultLauncher.
	 */
	private void openAppSettings() {
		Intent intent = AndroidUtil.createAppSettingsIntent(fragment.getActivity());
		resultLauncher.startActivityForResult(20, fragment, intent);
	}

	/**
	 * Enters the permission state. From then on selectSuggestion, infoFinishListener and
	 * onLocationSearchResult make the picked location the fixed home and close the panel.
	 */
	private void showPermissionPrompt() {
		permissionDenied = true;
		searchView.clearText();
		searchView.setState(LocationSearchView.STATE_PERMISSION);
		searchView.showKeyboard();
	}

    /**
     * Used when the app can no longer ask for the permission itself. The only button sends the
     * user to app settings.
     */
    private void showPermissionDialog() {
        Activity activity = requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(RsLocale.get("YoWindow was denied location access.") + " " + RsLocale.get("Enable location access in YoWindow system settings."));
        builder.setPositiveButton(RsLocale.format("Open {0}", RsLocale.getSettingsTitle()), (dialog, which) -> onLocationSettingsConfirmed(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
	}

    private void logInfo(String format, Object... params) {
		Logger.log("LocationSearchController", format, params);
	}

	/**
	 * Cancels any pending geolocation lookup so that its result cannot rewrite the home row after
	 * this selection.
	 */
	private void onSuggestionClicked(SearchItem item) {
		cancelGeoRequest();
		selectSuggestion((LocationItem)item);
	}

	/**
	 * Item ids come from LocationItemPopup. 0 searches for a new home in the search activity, 1
	 * deletes, 2 opens properties, 3 makes this item the fixed home and 4 toggles the favorite.
	 * Any other id throws.
	 */
	private void onMenuItemSelected(LocationMenuEvent event) {
	    LocationItem item = event.getItem();
	    logInfo("onMenuItemSelected: item id=%d, item=%s", event.getItemId(), event.getItem());
		switch (event.getItemId()) {
			case 0:
				launchSearch("", true);
				break;
			case 1:
				onDeleteMenuItemSelected(event);
				break;
			case 2:
				openLocationProperties(item);
				break;
			case 3:
			    // Commits the new home through apply and invalidate, then marks the session
			    // changed and rebuilds the list.
			    setHomeLocation(item.locationId);
			    updateHomeFlags();
				locationController.apply();
				locationController.invalidate();
				changed = true;
				refreshItems();
				break;
			case 4:
				favoriteListener.onEvent(item);
				break;
			default:
				throw new IllegalArgumentException("Unexpected item id " + event.getItemId());
		}
	}

    /**
     * Acts only in the permission prompt state or in home mode.
     */
    private void onLocationButtonClick(Object o) {
        if (permissionDenied || isHomeMode) {
            trackHome();
        }
    }

    private void onDetectHomeRequested() {
        detectHomeLocation();
    }

    /**
     * Checks run in order. Without location services it opens system settings and stops. On API
     * 23+, a permanently denied permission shows the settings dialog, and a missing one is
     * requested asynchronously. Only with both services and permission does it switch home to
     * geolocation.
     */
    private void trackHome() {
        logInfo("trackHome()");
        if (!AndroidUtil.isLocationEnabled(requireActivity())) {
            AndroidUtil.openLocationSettings(requireActivity());
            if (permissionDenied) {
                hideSearchView();
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AndroidUtil.isPermanentlyDenied(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                showPermissionDialog();
                return;
            }
            if (!PermissionUtil.isGranted(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestLocationPermission(new PermissionCallback() {
                    @Override
                    public void onResult(int[] grantResults) {
						// An empty result array, as when the request is interrupted, counts as
						// denied.
						boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
						if (isHomeMode) {
                            onHomePermissionResult(granted);
                            return;
                        }
						if (granted) {
							applyHomeLocation();
						}
						else {
							showPermissionPrompt();
						}
                    }
                });
                return;
            }
        }
        applyHomeLocation();
    }

    /**
     * Turns geolocation on and commits it. The current geolocation id then becomes the home
     * selection reported on close.
     */
    private void applyHomeLocation() {
        locationController.setGeoLocationEnabled(true);
        locationController.apply();
        locationController.invalidate();
        showCurrentLocationHint = false;
        if (permissionDenied || isHomeMode) {
            hideSearchView();
        }
        else refreshItems();
        selectedId = locationController.getGeoLocationId();
        selectedHome = true;
    }

    /**
     * A denial is ignored and the panel stays open. On grant, the current geolocation id is also
     * pinned as the fixed home with geolocation left on. The panel then closes at once, reporting
     * no id with isHome and changed both true.
     */
    private void onHomePermissionResult(boolean granted) {

        if (!granted) return;
        applyHomeLocation();

        changed = true;
        selectedHome = true;
        selectedId = "#home";

        String locationId = locationController.getGeoLocationId();
        Logger.info("LocationSearchController", "onInitialHomeSearchPermissionResult: fixedId=%s", locationId);
        locationController.setFixedHomeId(locationId);
        locationController.setGeoLocationEnabled(true);
        selectLocationAndClose(null, true);
    }

    /**
     * Like trackHome, but it asks for a one-off position for the home row instead of switching
     * home to geolocation. The permanent-denial dialog is checked only on API 30+. After a denial,
     * API 30+ shows the dialog and older versions show the prompt.
     */
    private void detectHomeLocation() {
        logInfo("detectHome()");
        if (!AndroidUtil.isLocationEnabled(requireActivity())) {
            AndroidUtil.openLocationSettings(requireActivity());
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (AndroidUtil.isPermanentlyDenied(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
					showPermissionDialog();
					return;
				}
			}
            if (!PermissionUtil.isGranted(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestLocationPermission(new PermissionCallback() {
                    @Override
                    public void onResult(int[] grantResults) {
                        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                        if (isHomeMode) {
                            onHomePermissionResult(granted);
                            return;
                        }
						if (granted) {
                            requestHomeLocation();
                        }
						else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								showPermissionDialog();
							} else {
								showPermissionPrompt();
							}
                        }
                    }
                });
                return;
            }
        }
        requestHomeLocation();
    }

    /**
     * Only rows that already carry a time get a new one. These are favorites whose time zone
     * differs from home. Each of those rows is redrawn on its own.
     */
    private void onTimeTick(Object o) {
        List<SearchItem> items = searchView.getItems();
        for (int i = 0; i < items.size(); i++) {
            SearchItem item = items.get(i);
            if (!(item instanceof LocationItem)) continue;
            LocationItem recent = (LocationItem)item;
            if (recent.time == null) continue;
			Logger.info("LocationSearchController", "onTimeTick: updating time for %s", recent.locationId);
            updateRecentTime(recent);
            searchView.updateItem(i);
        }
    }

    /**
     * Marks row 0, assumed to be home, as loading before starting. Only one request runs at a
     * time, it times out after 10 s, and geoLocationListener handles the result.
     */
    private void requestHomeLocation() {
        LocationItem homeItem = (LocationItem)searchView.getHomeItem();
        homeItem.loading = true;
        homeItem.showButton = true;
        searchView.updateItem(0);
        Assert.assertNull(geoTask, "GeoLocationRequestTask already running");
        if (geoTask != null) return;
        GeoLocationMonitor monitor = (GeoLocationMonitor)locationController.getGeoLocationMonitor();
        geoTask = new GeoLocationRequestTask(monitor);
        geoTask.onFinishSignal.add(geoLocationListener);
        geoTask.timeoutMs = 10000L;
        geoTask.start();
    }

    private void onSearchTextSubmitted(String text) {
		onFullSearch(text);
    }

    /**
     * Submit path. It stops geolocation and the home spinner, trims the text and cancels the
     * pending debounced search. Empty text is ignored. Text shorter than 3 characters gets a
     * warning unless isPostcode accepts it; otherwise the text goes to the search activity, not to
     * inline suggestions.
     */
    private void onFullSearch(String text) {
		cancelGeoRequest();
        resetLoadingHome();

        if(!TextUtils.isEmpty(text)) {
            text = text.trim();
        }

        logInfo("onFullSearch: %s", text);
        if (searchTask != null) {
            searchTask.cancelled = true;
        }

        int minLength = minSearchLength(text);
        int length = text.length();
        if (length == 0) return;
        boolean isPostcode = TextUtil.INSTANCE.isPostcode(text);
        if (length < minLength && !isPostcode) {
            searchView.showWarning(RsLocale.get("Enter at least 3 characters"));
            return;
        }

        launchSearch(text, false);
    }

    private void onDeleteMenuItemSelected(LocationMenuEvent event) {
        Logger.log("LocationSearchController", "onDeleteMenuItemSelected: %s", event.getItem().locationId);
        removeRecent(event.getItem());
    }

    /**
     * For a swipe, a favorite is only unfavorited through removeRecent, so its row stays in the
     * list. A plain recent is deleted from the model and from the view at that position.
     */
    private void onRecentRemoved(int position) {
        List<SearchItem> items = searchView.getItems();
        LocationItem item = (LocationItem)items.get(position);
        if (item.isFavorite) {
            removeRecent(item);
        }
        else {
            locationController.removeRecent(item.locationId);
            searchView.removeItem(position);
        }
        changed = true;
    }

    /**
     * Same rule for the menu path. Because a menu event carries the item, not its position, the
     * row index is looked up by id.
     */
    private void removeRecent(LocationItem item) {
	    if (item.isFavorite) {
			updateFavoriteState(item, false);
		}
		else {
	    	locationController.removeRecent(item.locationId);
	    	changed = true;

			int index = ListUtil.indexOf(searchView.getItems(), new ListUtil.Predicate<SearchItem>() {
				@Override
				protected boolean test() {
					Object candidate = element;
					if (candidate instanceof LocationItem) {
						return ((LocationItem) candidate).locationId.equals(item.locationId);
					}
					return false;
				}
			});
			Assert.assertFalse(index == -1, "Item is NOT present in the view " + item.locationId);
			searchView.removeItem(index);
		}
    }

    /**
     * Stops home loading and geolocation before showing the popup. A one-shot listener handles the
     * chosen entry.
     */
    private void onPropsPressed(PropsClickEvent e) {
        logInfo("onPropsPressed: %s", e.item);
		resetLoadingHome();
		cancelGeoRequest();

        LocationItem item = (LocationItem)e.item;
        itemPopup.show(fragment.getActivity(), e.anchor, item);
        itemPopup.itemClicks.once(event -> onMenuSelected(event));
    }

    private void onMenuSelected(LocationMenuEvent item) {
        onMenuItemSelected(item);
	}

    /**
     * The home row's icon button starts a geolocation lookup instead of toggling a favorite.
     */
    private void onFavoriteClicked(SearchItem item) {
        LocationItem recent = (LocationItem)item;
        if (recent.isHome) {
            onDetectHomeRequested();
            return;
        }
        updateFavoriteState(recent, !recent.isFavorite);
    }

    /**
     * A request that matches the current state is reported and ignored. Favoriting the current
     * selection rebuilds the list at once, because that id leaves its separate row near the top,
     * and then moves the new favorite to the top. Other cases let the manager's callback animate
     * the move through onRecentMoved. Unfavoriting drops the cached weather.
     */
    private void updateFavoriteState(LocationItem item, boolean value) {
        Logger.log("LocationSearchController", "updateFavoriteState: %s -> isFavorite=%b", item.locationId, value);
        if (item.isFavorite == value) {
			String message = String.format("Location %s already isFavorite=%b", item.locationId, value);
			if (DebugFlags.strict) Assert.assertFalse(item.isFavorite == value, message);
            ErrorReporter.report(new RuntimeException(message));
            return;
        }
        changed = true;
        item.isFavorite = value;
        item.iconId = favoriteIcon(value);
        String selectedId = this.locationController.getSelectedId();
        boolean selected = selectedId.equals(item.locationId);
        if (value && selected) {
            locationController.setFavorite(item.locationId, true, (v, targetPosition, recentId) -> onFavoriteUpdated(item, v, targetPosition, recentId));
            List<SearchItem> items = buildItemList();
            searchView.replaceItems(items, false);
            int i = ListUtil.indexOf(items, new ListUtil.Predicate<SearchItem>() {
                @Override
                protected boolean test() {
                    Object candidate = element;
                    if (candidate instanceof LocationItem) {
                        return ((LocationItem)candidate).locationId.equals(item.locationId);
                    }
                    return false;
                }
            });
            searchView.updateItem(i);
        }
        else {
			locationController.setFavorite(item.locationId, value, (v, targetPosition, recentId) -> onRecentMovedListener(v, targetPosition, recentId));
        }

        if (!value) recentsStore.invalidate(item.locationId);
    }

    /**
     * Second step for a newly favorited selection. It moves the favorite to the top, and
     * onFavoriteChanged then resyncs that row.
     */
    private void onFavoriteUpdated(LocationItem item, int position, int targetPosition, String recentId) {
		locationController.moveFavoriteToTop(item.locationId, (v, targetPosition2, recentId2) -> onFavoriteChanged(v, targetPosition2, recentId2));
    }

    private void onFavoriteChanged(int position, int targetPosition, String recentId) {
        onRecentMoved(0, 0, recentId);
    }

    /**
     * The home row sends the "#home" alias so that the properties screen edits home rather than
     * one fixed id. The request goes out as an ActionEvent on menuEvent for the host to handle. A
     * missing id throws.
     */
    private void openLocationProperties(LocationItem item) {
        String locationId = item.isHome ? "#home" : item.locationId;
        if (TextUtils.isEmpty(locationId)) throw new RuntimeException("locationId can't be null");
		Bundle data = new Bundle();
		data.putString("extra_location_id", locationId);
		data.putBoolean("extra_is_home", item.isHome);
		ActionEvent event = new ActionEvent(9, data);
		menuEvent.dispatch(event);
    }

	/**
	 * A home change makes home the selection and rebuilds the list. A rename only refreshes the
	 * item data and redraws the renamed row.
	 */
	public void onLocationPropertiesFinish(Intent data) {
		ThreadUtil.assertMainThread();
		String locationId = data.getStringExtra("extra_location_id");
		boolean changedHome = data.getBooleanExtra("exta_location_changed", false);
		boolean renamed = data.getBooleanExtra("extra_location_renamed", false);
		logInfo("onLocationPropertiesFinish: location=%s, homeChanged=%b, renamed=%b", locationId, changedHome, renamed);
		if (changedHome) {
			selectedHome = true;
		}

		if (changedHome) {
			updateHomeFlags();
		}

		if (changedHome) {
			refreshItems();
		}
		else if (renamed) {
			List<SearchItem> items = buildItemList();
			int i = ListUtil.indexOf(items, new ListUtil.Predicate<SearchItem>() {
				@Override
				protected boolean test() {
					Object candidate = element;
					if (candidate instanceof LocationItem) {
						return locationId.equals(((LocationItem)candidate).locationId);
					}
					return false;
				}
			});

			this.searchView.updateItems(items);
			this.searchView.updateItem(i);
		}
	}

    /**
     * Stores any found info in the manager first. If row 0 is no longer home, for example because
     * suggestions are showing, it only clears the task. Otherwise the home row takes the found
     * name and id, home is pinned to that id, and a "#home" selection is switched to the concrete
     * id. A network error shows a toast.
     */
    private EventListener geoLocationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            TaskEvent taskEvent = (TaskEvent)e;
            GeoLocationRequestTask task = (GeoLocationRequestTask)taskEvent.getTask();
            LocationInfo info = task.info;
            String locationId = info == null ? null : info.getId();
            logInfo("onGeoLocationRequestFinished: location=%s", locationId);

            if (info != null) {
                locationController.setGeoLocationInfo(info);
            }

            List<SearchItem> items = searchView.getItems();
            final LocationItem homeProxy = !items.isEmpty() && items.get(0).isHome ? (LocationItem) items.get(0) : null;
            if (homeProxy == null) {
                cancelGeoRequest();
                return;
            }

            if (info != null) {
                homeProxy.title = homePrefix() + info.getName();
                homeProxy.locationId = info.getId();
                locationController.setFixedHomeId(info.getId());
                if ("#home".equals(locationController.getSelectedId())) {
                    selectedId = homeProxy.locationId;
                    selectedHome = true;
                }
            } else  if (task.getError() != null) {
                Toast.makeText(fragment.getActivity(), RsLocale.get("Network error, location information is not accessible. Because of this, the location cannot be selected now."), Toast.LENGTH_LONG).show();
            }
            cancelGeoRequest();
            homeProxy.loading = false;
            searchView.updateItem(0);
        }
    };

    /**
     * Must match the prefix that filterLocal strips from the home title.
     */
    private String homePrefix() {
        return RsLocale.get("Home") + ": ";
    }

    private void detachTouch() {
        containerView.setOnTouchListener(null);
        LocationSearchView searchView = this.searchView;
        if (searchView != null) searchView.dispose();
    }

    /**
     * Uses cached info and formats the current time in that location's time zone.
     */
    private void updateRecentTime(final LocationItem recent) {
        LocationInfo info = LocationInfoCollection.get(recent.locationId);
        recent.time = TimeFormat.getInstance().formatTime(TimeUtil.toLocalTime(System.currentTimeMillis(), info.getTimeZone()), false, true);
    }

    private void refreshHomeItem() {
        LocationItem item = createHomeItem();
        searchView.setItem(0, item);
    }

    /**
     * "#home" is resolved first. It is replaced by the geolocation id when geolocation, the
     * permission and location services are all on, which also switches the icon and disables it.
     * Missing info gives the title "Home ?" with a null id. Example: geolocation on with services
     * off gives a non-geolocation row whose button reads "Change \"Home\"", or "Change" when
     * untranslated, with no icon.
     */
    private LocationItem createHomeItem() {
        LocationItem item = new LocationItem();
        item.iconId = R.drawable.ic_my_location_grey_24dp;
        item.subtitle = RsLocale.get("\"Home\" is opened on app launch");
        String locationId = locationController.resolveId("#home");
        boolean isGeoLocation;
        if (locationController.isGeoLocationEnabled()
                && PermissionUtil.isGranted(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                && AndroidUtil.isLocationEnabled(requireActivity())) {
            String geoLocationId = locationController.getGeoLocationId();
            if (geoLocationId != null) {
                locationId = geoLocationId;
            }
            item.iconId = R.drawable.ic_near_me_grey_24dp;
            isGeoLocation = true;
        } else {
            isGeoLocation = false;
        }
        LocationInfo info = locationId != null ? LocationInfoCollection.get(locationId) : null;
        String title = info != null ? homePrefix() + info.getName() : null;
        item.title = title == null ? RsLocale.get("Home") + " ?" : title;
        item.locationId = info != null ? info.getId() : null;
        item.showMenu = !simpleMode;
        item.isHome = true;
        item.iconEnabled = !isGeoLocation;
        if (!isGeoLocation && geoTask != null) {
            item.loading = true;
        }
        if (!isGeoLocation && showCurrentLocationHint) {
            item.showButton = true;
            item.buttonText = RsLocale.get("Use current location");
            item.buttonIconId = R.drawable.ic_near_me_white_24dp_v;
            if (!hasLocationPermission()) {
                item.buttonText = RsLocale.get(RsLocale.findTranslation("Change \"Home\"") == null ? "Change" : "Change \"Home\"");
                item.buttonIconId = 0;
            }
        }
        return item;
    }

    /**
     * The tick listener is added only while the ticker is stopped, so repeated refreshes never
     * register it twice.
     */
    private void refreshItems() {
		List<SearchItem> items = buildItemList();
		searchView.showItems(items, true);
		if (!simpleMode && !refreshTimer.isRunning()) {
			refreshTimer.onTick.add(timeTickListener);
			refreshTimer.start();
		}
	}

    /**
     * Home mode returns only the current home. Otherwise the order is the home row, then the
     * selection if it is a separate row, then recents in manager order. Recents without info, the
     * resolved home and a duplicate of the selection row are skipped. Favorites get a drag handle,
     * weather and a local time. Compact mode strips icons, swipes, menus and times, and the ad row
     * is inserted last.
     */
    private List<SearchItem> buildItemList() {
        if (isHomeMode) {
            List<SearchItem> result = new ArrayList<>();
            HomeLocation homeInfo = locationController.getHome();
            if (homeInfo != null) {
                LocationInfo info = LocationInfoCollection.get(homeInfo.getLocationId());
                LocationItem recent = new LocationItem();
                recent.title = info.getFormattedName();
                recent.locationId = info.getId();
                recent.showMenu = false;
                result.add(recent);
            }
            return result;
        }

        List<String> ids = locationController.getRecentIds();
        List<SearchItem> result = new ArrayList<>(ids.size());
        LocationItem homeItem = createHomeItem();
        if (simpleMode) {
			homeItem.iconEnabled = false;
			homeItem.showButton = false;
			homeItem.iconId = 0;
		}
        result.add(homeItem);

		int n = ids.size();

		LocationItem otherItem = null;
		// The selection gets its own non-draggable, swipeable row after home only if it is known,
		// differs from the home row, is not the "#home" alias and is not a favorite.
		if (locationController.getSelectedId() != null && !locationController.getSelectedId().equals(homeItem.locationId) && locationController.hasLocation(locationController.getSelectedId()) && !"#home".equals(locationController.getSelectedId()) && !locationController.isFavorite(locationController.getSelectedId())) {
            LocationInfo otherInfo = LocationInfoCollection.find(locationController.getSelectedId());
            otherItem = new LocationItem();
            otherItem.title = otherInfo.getFormattedName();
            otherItem.locationId = otherInfo.getId();
            otherItem.showMenu = true;
			otherItem.isFavorite = false;
			otherItem.draggable = false;
			otherItem.swipeable = true;
			otherItem.iconEnabled = true;
			otherItem.iconId = favoriteIcon(false);
            result.add(otherItem);
        }
        for (int i = 0; i < n; i++) {
            final String recentId = ids.get(i);
            LocationInfo info = LocationInfoCollection.find(recentId);
            if (info == null) {
                Logger.warn(String.format("collectRecents: info null for id %s", recentId));
                continue;
            }
            if (recentId.equals(locationController.getResolvedHomeId())) continue;

            if (otherItem != null && otherItem.locationId.equals(recentId)) continue;

            LocationItem recent = new LocationItem();
            recent.title = info.getFormattedName();
            recent.locationId = recentId;
            recent.showMenu = true;

            boolean isFavorite = locationController.isFavorite(recentId);

			if (isFavorite) {
				recent.iconId = R.drawable.ic_baseline_drag_handle_24_v;
			}
			else {
				recent.iconId = favoriteIcon(isFavorite);
			}
            recent.draggable = isFavorite && !simpleMode;
            recent.swipeable = true;
            recent.isFavorite = isFavorite;
            recent.iconEnabled = !isFavorite;

            // A time is shown only when the zone offset differs from home. With home at +1, a +1
            // favorite shows no time and a +9 favorite shows one, which the ticker then keeps
            // current.
            if (isFavorite) {
				Analytics.logEvent("favourite_location_weather_required", null);
				if (showWeather) updateRecentState(recent);
                float offset = info.getTimeZone();
				LocationInfo homeInfo = LocationInfoCollection.get(locationController.resolveId("#home"));
				if (!simpleMode && homeInfo.getTimeZone() != offset) {
					recent.time = TimeFormat.getInstance().formatTime(TimeUtil.toLocalTime(System.currentTimeMillis(), offset), false, true);
				}
            }
            else {
                recent.weather = null;
                recent.weatherLoading = false;
                recent.time = null;
            }

            if (simpleMode) {
				recent.iconId = 0;
				recent.iconEnabled = false;
				recent.swipeable = false;
				recent.showMenu = false;
				recent.time = null;
			}

            result.add(recent);
        }

		List<SearchItem> finalResult = withAdItem(result);

        // Debug builds assert that no location id appears twice in the final list.
        if (DebugFlags.debug) {
            // check for duplicates
            List<LocationItem> checkList = new ArrayList<>(finalResult.size());
            for (SearchItem checkItem : finalResult) {
				if (checkItem instanceof LocationItem) {
					final LocationItem item = (LocationItem) checkItem;
					Object found = ListUtil.find(checkList, new ListUtil.Predicate<LocationItem>() {
						@Override
						protected boolean test() {
							return element.locationId.equals(item.locationId);
						}
					});
					Assert.assertFalse(found != null, "Duplicate item " + item.title);
					checkList.add(item);
				}
            }
        }

		return finalResult;
    }

    private void onOpenAnimationEnd(Event e) {
        onShowAnimationFinished();
    }
    /**
     * Inserts ad item at 5th place if needed
     * @param srcList
     * @return new list, with the ad item if needed
     */
    private List<SearchItem> withAdItem(List<SearchItem> srcList) {
    	List<SearchItem> result = new ArrayList<>(srcList);
		AppOptions hostOptions = Host.geti().getModel().getOptions();
		// Needs ads allowed, no premium, a store other than the one excluded here, at least 50
		// launches (or a debug build) and more than 4 rows. Home plus four recents is 5 rows, so
		// the ad goes in at index 4, before the last recent. With 4 rows, no ad is added.
		if (hostOptions.isAdsAllowed() && !hostOptions.isPremium() && BuildInfo.store != StoreInfo.Store.HUAWEI && (UsageStats.getLaunchCount() >= 50L || DebugFlags.debug) && srcList.size() > 4) {
			result.add(4, new AdItem("ca-app-pub-0000000000000000/0000000000"));
		}
    	return result;
    }

    /**
     * Public entry that recomputes the home hint and rebuilds the list on the main thread.
     */
    public void refreshList() {
        ThreadUtil.assertMainThread();
        updateHomeFlags();
        refreshItems();
    }

    /**
     * Only updates the flag. Callers rebuild the list if they need it.
     */
    public void updateShowWeather() {
        boolean enabled = Host.geti().getRemoteConfig().getBoolean("show_weather_in_location_search");
        boolean show = enabled && !simpleMode;
        Logger.info("LocationSearchController", "updateShowWeather: showWeather=%b", enabled);
        if (showWeather == show) return;
        showWeather = show;
    }

    /**
     * Final step of close, run directly or after the close animation. It hides and resets the
     * view, fires closedEvent, detaches the ticker and weather listeners, and then removes the
     * view. open() depends on that removal, because it throws when a view is still attached.
     */
    private void resetAfterClose() {
        containerView.setVisibility(View.INVISIBLE);
        searchView.reset();
        SearchAnimator anim = closeAnimation;
        if (anim != null) {
            anim.dispose();
            closeAnimation = null;
        }

        closedEvent.fire();

        if (refreshTimer.isRunning()) refreshTimer.stop();
        refreshTimer.onTick.removeListener(timeTickListener);
        recentsStore.onLoadFinish.removeListener(weatherListener);
		hasQuery = false;
        releaseView();
    }

    private void onShowAnimationFinished() {
        logInfo("onShowAnimationFinished");

        SearchAnimator anim = openAnimation;
        if (anim != null) {
            anim.dispose();
            openAnimation = null;
        }

        openedEvent.dispatch(null);
    }

	private EventListener<ActivityResultController.Result> activityResultListener = result -> onAppSettingsResult(result);

	/**
	 * While the panel is shown, back is always consumed. It first leaves the permission prompt or
	 * clears the query; otherwise it closes with the current selection. It returns false when
	 * hidden so the host handles back.
	 */
	public boolean onBackPressed() {
        if (isShown) {
            if (permissionDenied) {
                hideSearchView();
                return true;
            }
			if (hasQuery) {
				hideSearchView();
				return true;
			}
            selectLocationAndClose(selectedId, selectedHome);
            return true;
        }
        return false;
    }

	/**
	 * On small screens, rotating to landscape narrows the panel to 420 dp. Rotating back to
	 * portrait closes it without animation and reopens it on a later loop pass, so a freshly
	 * inflated view gets full width. It throws if the panel is not shown.
	 */
	public void onConfigurationChanged() {
		logInfo("onConfigurationChanged");
		if (!isShown) throw new IllegalStateException("Window NOT shown");
		boolean largeScreen = fragment.getResources().getBoolean(R.bool.large_screen);
		int orientation = fragment.getResources().getConfiguration().orientation;
		if (!largeScreen && this.orientation != orientation) {
			if (orientation != Configuration.ORIENTATION_PORTRAIT) {
				ViewGroup.LayoutParams params = searchView.getLayoutParams();
				params.width = DisplayUtil.dpToPx(fragment.getContext(), 420);
				searchView.setLayoutParams(params);
			} else {
				close(true);
				logInfo("onConfigurationChanged: reopening search");
				handler.post(() -> reopenSearch());
			}
		}
		this.orientation = orientation;
	}

	/**
	 * Runs when returning from app settings, where the permission may have changed.
	 */
	private void onAppSettingsResult(ActivityResultController.Result result) {
    	if (isShown()) {
			refreshList();
		}
	}

    /**
     * Removes the inflated view only when the container has children, and nulls searchView so the
     * next open's check passes. The drag callback and popup are released in every case.
     */
    private void releaseView() {
        ViewGroup container = (ViewGroup)findViewByIdCompat(R.id.search_container);
        if (container != null && container.getChildCount() != 0) {
			LocationSearchView searchView = this.searchView;
			if (searchView != null) searchView.dispose();
			container.removeAllViews();
			this.searchView = null;
		}
        LocationItemTouchCallback dragCallback = this.dragCallback;
        if (dragCallback != null) {
            dragCallback.dispose();
        }
        itemPopup.reset();
    }

    /**
     * The container was made invisible in resetAfterClose, so it becomes visible when the open
     * animation starts.
     */
    private void onDialogShown(Event event) {
        containerView.setVisibility(View.VISIBLE);
    }

    private void onOpenAnimationStart(Event event) {
        containerView.setVisibility(View.VISIBLE);
    }

    /**
     * The controller cannot request permissions itself. The host listens to permissionRequestEvent
     * and calls the listener with the grant results.
     */
    private void requestLocationPermission(final PermissionCallback listener) {
        final String[] permissions = LocationPermissions.getPermissions();
        permissionRequestEvent.dispatch(new PermissionRequestEvent(permissions, listener));
    }


    /**
     * Clears the spinner only if row 0 is still the home row.
     */
    private void resetLoadingHome() {
        ThreadUtil.assertMainThread();

        List<SearchItem> items = searchView.getItems();
        final LocationItem homeProxy = !items.isEmpty() && items.get(0).isHome ? (LocationItem) items.get(0) : null;
        if (homeProxy == null) return;
        homeProxy.loading = false;
        searchView.updateItem(0);
    }

    /**
     * Example: "Par" needs 3 characters, while text that isPostcode accepts needs just 1.
     */
    public static int minSearchLength(String text) {
        boolean isPostcode = TextUtil.INSTANCE.isPostcode(text);
        return isPostcode ? 1 : 3;
    }

    /**
     * If the info is not cached and the item is not home, the info is downloaded first and
     * infoFinishListener finishes the selection. Otherwise the id is normalized and, in the
     * permission state, pinned as home before closing.
     */
    private void selectSuggestion(final LocationItem item) {
        logInfo("onSuggestionSelected: %s", item);
        String locationId = item.locationId;
        LocationInfo loc = LocationInfoCollection.find(locationId);
        if (loc == null && !item.isHome) {
            pendingItem = item;
            loadInfo(locationId);
            return;
        }
        locationId = LocationIdUtil.normalizeId(locationId);
        item.locationId = locationId;
		if (permissionDenied) {
			setHomeLocation(locationId);
			selectLocationAndClose(item.locationId, true);
			return;
		}
        selectItem(item);
    }

    private void reopenSearch() {
        open(false);
    }

	private void showProgress() {
		logInfo("showProgress");
		searchView.setState(LocationSearchView.STATE_PROGRESS);
	}

	private void hideProgress() {
		logInfo("hideProgress");
		searchView.setState(LocationSearchView.STATE_IDLE);
	}

	/**
	 * Every change cancels the previous SearchTask, so only the last text within 500 ms reaches
	 * the network. With no permission prompt, "" restores the full list, "Pa" filters locally and
	 * "Par" clears the rows and schedules a search. In the permission state, short text only
	 * clears the rows.
	 */
	private void onSearchTextChanged(String text) {
		if(!TextUtils.isEmpty(text)) {
			text = text.trim();
		}
		logInfo("onSearchTextChanged: %s", text);
		searchText = null;
		if (searchTask != null) {
			searchTask.cancelled = true;
		}

		int minLength = minSearchLength(text);
		boolean emptyQuery = text.length() == 0 && !permissionDenied;
		hasQuery = !emptyQuery;
		if (emptyQuery) {
			refreshItems();
		} else if (text.length() < minLength && !permissionDenied) {
			resetSuggestions();

			filterLocal(text);
		} else if (text.length() < minLength && permissionDenied) {

			resetSuggestions();
		} else {
			showEmptyList();
			searchText = text;
			searchTask = new SearchTask();
			if (suppressTextEvents) {
				handler.post(searchTask);
			} else {
				handler.postDelayed(searchTask, textDelayMs);
			}
		}
	}

    /**
     * Cancels any earlier download, builds the URL in the server language and skips the progress
     * state when earlier suggestions exist. The error listener stays attached, while the finish
     * listener fires once.
     */
    private void startSearch(String query) {
        logInfo("search: %s", query);

        cancelSearch();

        if (query == null) return;

        String sourceId = LocationSearchApi.DEFAULT_SOURCE;

		String lang = RsLocale.toServerLanguage(RsLocale.getLanguage());
        String url = LocationServer.geti().composeLocationSearchUrl(sourceId, query, lang, 30, "search");
		Assert.assertNotNull(url, "searchUrl null");

		if (url == null) return;

		boolean hasSuggestions = query.length() >= minSearchLength(query) && suggestions != null && !suggestions.isEmpty();
        if (!hasSuggestions) {
			showProgress();
        }

        JsonDownloadTask task = new JsonDownloadTask(url);
        task.setUserCanRetryAfterError(true);
        task.onErrorSignal.add(suggestionErrorListener);
        task.onFinishSignal.addOnce(suggestionFinishListener);
        suggestionsTask = task;
        task.start();
    }

    /**
     * Marks the event consumed, shows the message and keeps the failure for the retry button.
     */
    private EventListener infoErrorListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event e) {
            TaskEvent result = (TaskEvent)e;
            RsError error = infoTask.getError();
            result.consume();
            showError(error);
			lastResult = result;
            lastError = error;
        }
    };

    /**
     * A cancelled download just clears infoTask. Otherwise the selection finishes the same way as
     * the second half of selectSuggestion.
     */
    private EventListener infoFinishListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            logInfo("onInfoLoadFinish");
            LocationInfoDownloadTask task = infoTask;

            task.onErrorSignal.remove(infoErrorListener);
            if (task.isCancelled()) {
                infoTask = null;
                return;
            }
            hideProgress();
            infoTask = null;
            pendingItem.locationId = LocationIdUtil.normalizeId(pendingItem.locationId);
			if (permissionDenied) {
            	setHomeLocation(pendingItem.locationId);
            	selectLocationAndClose(pendingItem.locationId, true);
				return;
			}
            selectItem(pendingItem);
        }
    };

    /**
     * Results are posted to the handler before any view update.
     */
    private final EventListener<String> weatherListener = locationId -> postWeatherFinished(locationId);

	private void postWeatherFinished(String locationId) {
		handler.post(() -> onWeatherLoadingFinished(locationId));
	}

	/**
	 * Ignored when the panel has closed (no view) or the row is gone. Otherwise that row's weather
	 * fields are recomputed and the row is redrawn.
	 */
	private void onWeatherLoadingFinished(String locationId) {
        Logger.info("LocationSearchController", "onWeatherLoadingFinished: %s", locationId);
        LocationSearchView searchView = this.searchView;
        if (searchView == null) return;
        List<SearchItem> items = searchView.getItems();
        int index = ListUtil.indexOf(items, new ListUtil.Predicate<SearchItem>() {
            @Override
            protected boolean test() {
                Object candidate = element;
                if (!(candidate instanceof LocationItem)) return false;
                return locationId.equals(((LocationItem)candidate).locationId);
            }
        });
        if (index == -1) return;
        updateRecentState((LocationItem)items.get(index));
        searchView.updateItem(index);
    }

    private EventListener<Object> timeTickListener = o -> onTimeTick(o);

    private EventListener hideListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            resetAfterClose();
        }
    };

    private void onShowAnimationFinished(Event event) {
        onShowAnimationFinished();
    }

    private boolean isAnimating() {
		return openAnimation != null || closeAnimation != null;
	}

    /**
     * Listeners are removed before cancelling so that a late event cannot complete a stale
     * selection.
     */
    private void cancelInfoLoad() {
        LocationInfoDownloadTask task = infoTask;
        if (task != null) {
            logInfo("cancelInfoLoadTask: task cancelled");
            task.onErrorSignal.remove(infoErrorListener);
            task.onFinishSignal.remove(infoFinishListener);
            task.cancel();
            infoTask = null;
        }
    }

    /**
     * A null id throws in strict mode and is logged otherwise. Any earlier info download is
     * cancelled, so only one runs at a time.
     */
    private void loadInfo(String locationId) {
        logInfo("loadInfo: %s", locationId);

		if (locationId == null) {
			if (DebugFlags.strict) throw new RuntimeException("locationId is null, unexpected");
			Logger.error("LocationSearchController.loadInfo(), locationId=null", ThrowableUtil.currentStackTrace());
			return;
		}

		cancelInfoLoad();

        resetSuggestions();
        showProgress();

        LocationInfoRequest request = new LocationInfoRequest(locationId);
        request.source = "LocationSearchController";
        LocationInfoDownloadTask task = infoTask = new LocationInfoDownloadTask(request);
        task.setUserCanRetryAfterError(true);

        task.onErrorSignal.add(infoErrorListener);
        task.onFinishSignal.addOnce(infoFinishListener);
        task.manual = true;
        task.start();
    }

    /**
     * Keeps suggestionsTask and the failure so that refreshSearchState can retry the same
     * download.
     */
    private EventListener suggestionErrorListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			TaskEvent result = (TaskEvent)e;
			Task task = suggestionsTask;
			hideProgress();
			RsError error = task.getError();
			result.consume();
			showError(error);
			lastError = error;
			lastResult = result;
		}
	};

    private void showError(RsError error) {
    	logInfo("showError");
        searchView.showError(error.getUserMessage());
	}

    /**
     * On error it returns while keeping suggestionsTask, which is what retry checks. Each array
     * object yields geoname_id, value and feature_code, and "AIRP" rows get an airport icon. A
     * parse failure stops at that element but keeps the earlier rows. A result that is not an
     * array is reported and shown as nothing found.
     */
    private EventListener suggestionFinishListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            TaskEvent result = (TaskEvent)e;
            JsonDownloadTask task = suggestionsTask;
            hideProgress();

            suggestionsTask.onErrorSignal.remove(suggestionErrorListener);
			boolean success = task.getError() == null;

			logInfo("onSuggestionsLoadFinish: success=%b", success);
			if (!success) return;

			suggestionsTask = null;
			if (task.isCancelled()) return;
			JsonElement json = task.getJson();
			JsonArray array = json instanceof JsonArray ? (JsonArray)json : null;
			if (array == null) {
				ErrorReporter.setParam("debugData", task.getDebugData());
				ErrorReporter.setParam("url", task.getUrl());
				IllegalStateException ex = new IllegalStateException("Not JsonArray");
				if (DebugFlags.strict) throw ex;
				ErrorReporter.report(ex);
                String text = RsLocale.format("Nothing was found for \"{0}\"", searchText);
                searchView.showMessage(text);
				return;
			}
			logInfo("onSuggestionsLoadFinish: size=%d", array.size());
			if (array.size() != 0) {
                List<SearchItem> list = new ArrayList<>(array.size());
                int n = array.size();
                for (int i = 0; i < n; i++) {
                    try {
                        JsonObject obj = (JsonObject) array.get(i);
                        String locationId = JsonUtil.getString(obj, "geoname_id");
                        String title = JsonUtil.getString(obj, "value");
                        String featureCode = JsonUtil.getString(obj, "feature_code");
                        LocationItem item = new LocationItem();
                        item.title = title;
                        item.locationId = locationId;
                        item.showMenu = false;
                        item.iconEnabled = false;
                        if ("AIRP".equals(featureCode)) {
                            item.iconId = R.drawable.ic_airport_24px;
                        }
						item.isSuggestion = true;
                        list.add(item);
                    }
                    catch (Exception parseError) {
                        if (DebugFlags.strict) {
							RuntimeException ex = new RuntimeException("searchUrl=" + task.getUrl());
							ex.initCause(parseError);
							throw ex;
                        }
                        break;
                    }
                }
                suggestions = list;
                showSuggestions(list);
                return;
            }

            // An empty array shows "Nothing was found" only when a query was recorded.
            if (searchText != null) {
                String text = RsLocale.format("Nothing was found for \"{0}\"", searchText);
                searchView.showMessage(text);
            }
        }
    };

	private void showSuggestions(List<SearchItem> items) {
		logInfo("showSuggestions: count %d", items.size());
		searchView.setState(LocationSearchView.STATE_IDLE);
		searchView.showItems(items, true);
	}

    /**
     * Removes the listener before cancelling so that the task cannot touch the home row
     * afterwards.
     */
    private void cancelGeoRequest() {
        ThreadUtil.assertMainThread();
        GeoLocationRequestTask task = geoTask;
        if (task != null) {
            logInfo("cancelGeoRequest: task cancelled");
            task.onFinishSignal.remove(geoLocationListener);
            task.cancel();
            geoTask = null;
        }
    }

    /**
     * A null item closes without a selection.
     */
    private void selectItem(final LocationItem item) {
        if (item == null) {
            selectLocationAndClose(null, false);
            return;
        }
        String locationId = item.locationId;
        selectLocationAndClose(locationId, item.isHome);
    }

    /**
     * Ignored once the panel has closed. args[0] is the settingHome flag that launchSearch passed
     * in.
     */
    private void onSearchActivityResult(ActivityResultController.Result result) {
        if (!isShown()) return;
        onLocationSearchResult(result.ok, result.data);
        if (fragment instanceof MainFragment) {
        	MainFragment mainFragment = (MainFragment)fragment;
			boolean navigateHome = (Boolean)result.args[0];
			if (navigateHome) {
				mainFragment.afterLocationSearch();
			}
        }
    }

    /**
     * homeSearchStarted is consumed even when the activity was cancelled or returned no id. In the
     * permission state the id becomes home and the panel closes. A home search sets home and keeps
     * the panel open. Otherwise the panel closes with the id.
     */
    public void onLocationSearchResult(boolean resultOk, Intent data) {
        logInfo("onLocationSearchResult");

        ThreadUtil.assertMainThread();
        boolean forHome = homeSearchStarted;
        homeSearchStarted = false;
        if (!resultOk) return;
        String locationId = data.getStringExtra("extraLocationId");
        if (TextUtils.isEmpty(locationId)) return;
        logInfo("onLocationSearchResult: %s", locationId);
        if (permissionDenied) {
        	setHomeLocation(locationId);
            selectLocationAndClose(locationId, true);
            return;
        }
        if (forHome) {
			setHomeLocation(locationId);
			updateHomeFlags();
            locationController.apply();
            locationController.invalidate();
            refreshItems();
        }
        else selectLocationAndClose(locationId, false);
    }

    /**
     * Pending info downloads are cancelled first. A null id closes without animation. A real id
     * closes with animation and is forced to home in home mode. The listener then selectedEvent
     * receive the result, which includes the changed flag.
     */
    private void selectLocationAndClose(String id, boolean isHome) {
        logInfo("selectLocationAndClose: id=%s, home=%b", id, isHome);
        cancelInfoLoad();

        if (id == null) {
            close(true);
            selectedEvent.dispatch(new LocationSelection(null, isHome, changed));
        }
        else {
            if (isHomeMode) {
                isHome = true;
            }

            close(false);

            if(listener != null) {
                listener.onLocationSelected(id, isHome);
            }
            selectedEvent.dispatch(new LocationSelection(id, isHome, changed));
        }
    }

    private EventListener<Event> retryListener = e -> onRetryRequested(e);

	private EventListener<SearchItem> suggestionListener = item -> onSuggestionClicked(item);

	private EventListener<SearchItem> favoriteListener = item -> onFavoriteClicked(item);

    private EventListener<PropsClickEvent> propsListener = item -> onPropsRequested(item);

	/**
	 * Stops any geolocation lookup and its spinner first. Without the permission or location
	 * services it shows the permission prompt; otherwise it switches home to geolocation.
	 */
	private EventListener<SearchItem> useLocationListener = new EventListener<SearchItem>() {
		@Override
		public void onEvent(SearchItem item) {
			cancelGeoRequest();
			if (item.loading) {
				item.loading = false;
				searchView.updateItem(0);
			}

			if (!hasLocationPermission()) {
				showPermissionPrompt();
				return;
			}

			trackHome();
		}
	};

	/**
	 * Same decisions as onBackPressed.
	 */
	private EventListener<Object> closeListener = new EventListener<Object>() {
		@Override
		public void onEvent(Object o) {
			if (permissionDenied) {
				hideSearchView();
				return;
			}
			if (hasQuery) {
				hideSearchView();
				return;
			}
			selectLocationAndClose(selectedId, selectedHome);
		}
	};

	/**
	 * Ignored during animations. The first recognized phrase goes through setSearchText, so its
	 * search starts without the usual delay.
	 */
	private EventListener voiceListener = new EventListener<Event>() {
		private void onSpeechResult(ActivityResultController.Result result) {
			if (!result.ok) return;
			List<String> results = result.data.getStringArrayListExtra("android.speech.extra.RESULTS");
			if (results != null && !results.isEmpty()) {
				String text = results.get(0);
				setSearchText(text);
			}
		}

		@Override
		public void onEvent(Event e) {
			if (isAnimating()) return;
			Intent intent = SpeechUtil.createRecognizerIntent();
			resultLauncher.onResult.once(result -> onSpeechResult(result));
			resultLauncher.launch(fragment, intent);
		}
	};

    private EventListener<Object> clearListener = o -> onClearRequested(o);

    private EventListener<String> submitListener = t -> onSearchTextSubmitted(t);

    private void onPropsRequested(PropsClickEvent e) {
        onPropsPressed(e);
    }

	private void onClearRequested(Object o) {
		cancelSearch();
	}

	private EventListener<String> textListener = text -> onSearchTextChanged(text);

	/**
	 * Posted runnables are not removed from the handler, so the flag is what stops a superseded
	 * search.
	 */
	private class SearchTask implements Runnable {
        public boolean cancelled;

        @Override
        public void run() {
            if (cancelled) return;
            startSearch(searchText);
        }
    }

    /**
     * Retries whichever download failed last, checking suggestions before info. With no recorded
     * failure it only returns to idle.
     */
    private void refreshSearchState() {
        searchView.setState(LocationSearchView.STATE_IDLE);
        if (suggestionsTask != null && lastResult != null && lastError != null) {
			showProgress();
            lastResult.getTask().retry(true, true);
        }
        else if (infoTask != null && lastResult != null && lastError != null) {
			showProgress();
            lastResult.getTask().retry(true, true);
        }
    }

	/**
	 * Returns the view to the permission state if that prompt is active, and to idle otherwise.
	 */
	private void resetSuggestions() {
		suggestions = null;
		cancelSearch();
		searchView.clearItems();
		if (permissionDenied) {
			searchView.setState(LocationSearchView.STATE_PERMISSION);
		} else {
			searchView.setState(LocationSearchView.STATE_IDLE);
		}
	}

	/**
	 * Finish listeners are removed before cancelling so that a late finish cannot show stale
	 * suggestions.
	 */
	private void cancelSearch() {
		if (suggestionsTask != null) {
			logInfo("cancelSearch: task canceled");
			suggestionsTask.onFinishSignal.removeAll();
			suggestionsTask.cancel();
		}
		suggestionsTask = null;

		if (searchTask != null) {
			searchTask.cancelled = true;
		}
		searchTask = null;
	}

    /**
     * Searches the whole activity hierarchy, not just the panel.
     */
    private View findViewByIdCompat(int rid) {
        return fragment.getActivity().findViewById(rid);
    }

    private Activity requireActivity() {
        return fragment.getActivity();
    }

    private int favoriteIcon(boolean favorite) {
        return favorite ? R.drawable.ic_favorite_grey_24dp : R.drawable.ic_favorite_border_grey_24dp;
    }

    /**
     * A running load shows a spinner. With no weather and no error it starts a load. Cached but
     * outdated weather is shown while it reloads with a spinner. After an error no reload starts,
     * which prevents repeated loads.
     */
    private void updateRecentState(LocationItem recent) {
        String locationId = recent.locationId;
        boolean loading = recentsStore.isLoading(locationId);
        boolean error = recentsStore.hasError(locationId);
        RecentWeather weather = recentsStore.getWeather(locationId);
        Logger.info("LocationSearchController", "recent: %s loading=%b, error=%b, hasWeather=%b, isUpdated=%b", locationId, loading, error, weather != null, weather != null && weather.isUpToDate());

        recent.weather = null;
        recent.weatherLoading = false;

        if (loading) {
            recent.weatherLoading = true;
            return;
        }
        if (weather == null) {
            if (error) return;
            // weather not loaded yet, start loading
            recent.weatherLoading = true;
            recentsStore.load(locationId);
            return;
        }

        recent.weather = weather;
        if (!weather.isUpToDate()) {
            if (error) return;
            // weather is outdated, reload it
            recent.weatherLoading = true;
            recentsStore.invalidate(locationId);
            recentsStore.load(locationId);
        }
    }

    /**
     * While suppressTextEvents is true, onSearchTextChanged posts the search without the 500 ms
     * delay.
     */
    public void setSearchText(String text) {
        Assert.assertNotNull(searchView, "Search view NULL");
        LocationSearchView searchView = this.searchView;
        if (searchView == null) {
            Logger.severe("Search view NULL");
            return;
        }
        suppressTextEvents = true;
        searchView.setText(text);
        suppressTextEvents = false;
    }

    public void onRestoreInstanceState(Bundle bundle) {
        homeSearchStarted = bundle.getBoolean("KEY_HOME_SEARCH_STARTED");
        logInfo("onRestoreInstanceState: myIsHomeSearchStarted=%b", homeSearchStarted);
    }

    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("KEY_HOME_SEARCH_STARTED", homeSearchStarted);
    }

    /**
     * Reuses a view and container supplied by the caller instead of inflating. It always opens
     * outside home mode and sets no width. It does nothing while an animation runs, and focus
     * follows 200 ms later.
     */
    public void openWithView(LocationSearchView searchView, ViewGroup container) {
        ThreadUtil.assertMainThread();
        logInfo("open: myIsAnimating=%b, myIsVisible=%b", isAnimating(), isShown);
        if (closeAnimation != null) {
            logInfo("open: not fully closed yet");
            return;
        }

        if (openAnimation != null) {
            logInfo("open: opening ...");
            return;
        }

        isHomeMode = false;
        changed = false;

        this.searchView = searchView;

        Assert.assertTrue(!isShown, "illegal state");
        updateHomeFlags();
        isShown = true;
        attachViews(container);

        if (showWeather) {
            recentsStore.start();
            recentsStore.onLoadFinish.add(weatherListener);
        }
        refreshItems();

        View view = searchView.findViewById(R.id.suggestions_section);
        SearchAnimator anim = new SearchAnimator(containerView);
        anim.onStart.add(event -> onDialogShown(event));
        anim.onFinish.add(event -> onOpenAnimationEnd(event));
        openAnimation = anim;
        anim.open(view);

        containerView.postDelayed(() -> onDelayedOpen(), 200L);
    }

    /**
     * Inflates a new view into the search container. It throws if the panel is already shown or a
     * previous view is still attached. Large screens and landscape get a 420 dp width. Home mode
     * without geolocation starts in STATE_HOME.
     */
    public void open(boolean homeMode) {
        ThreadUtil.assertMainThread();
        logInfo("open: myIsAnimating=%b, myIsVisible=%b", isAnimating(), isShown);
        if (closeAnimation != null) {
            logInfo("open: not fully closed yet");
            return;
        }

        if (openAnimation != null) {
            logInfo("open: opening ...");
            return;
        }

        isHomeMode = homeMode;
        changed = false;

        ViewGroup container = (ViewGroup)findViewByIdCompat(R.id.search_container);

        if (isShown) throw new IllegalStateException("Already shown");
		if (searchView != null || container.getChildCount() > 0) {
            logInfo("open: searchView=%s, containerChildCount=%d", searchView, container.getChildCount());
			throw new IllegalStateException("SearchView already added");
		}

        LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchView = (LocationSearchView)inflater.inflate(R.layout.location_search_view, container, false);

		// narrower search view on large screens and in landscape orientation
		boolean largeScreen = fragment.getResources().getBoolean(R.bool.large_screen);
		orientation = fragment.getResources().getConfiguration().orientation;
		boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (largeScreen || isLandscape) {
			ViewGroup.LayoutParams params = searchView.getLayoutParams();
			params.width = DisplayUtil.dpToPx(fragment.getContext(), 420);
			searchView.setLayoutParams(params);
		}
        container.addView(searchView);

        updateShowWeather();
        updateHomeFlags();
        isShown = true;
        attachViews(findViewByIdCompat(R.id.search_container));


        if (showWeather) {
            recentsStore.start();
            recentsStore.onLoadFinish.add(weatherListener);
        }
        refreshItems();

        View view = searchView.findViewById(R.id.suggestions_section);
        SearchAnimator anim = new SearchAnimator(containerView);
        anim.onStart.add(event -> onOpenAnimationStart(event));
        anim.onFinish.add(event -> onShowAnimationFinished(event));
        openAnimation = anim;
        anim.open(view);

        animationsEnabled = SearchPrefs.isAnimationsEnabled();
        searchView.setSearchFocus(true);
        if (animationsEnabled) {
            searchView.showKeyboard();
        }

		// Home mode without geo starts in STATE_HOME.
		if (isHomeMode && !locationController.isGeoLocationEnabled()) {
			searchView.setState(LocationSearchView.STATE_HOME);
		}
    }

    /**
     * Saves the view's animation preference first and does nothing while a close is already
     * running. An unfinished open animation is stopped, every task is cancelled and the session
     * state is cleared. Without animation it resets at once; otherwise hideListener resets when
     * the animation ends.
     */
    public void close(boolean skipAnimation) {
		LocationSearchView searchView = this.searchView;
        if (searchView == null) throw new IllegalStateException("SearchView already removed");
        SearchPrefs.setAnimationsEnabled(animationsEnabled = searchView.getAnimationsEnabled());
        ThreadUtil.assertMainThread();
        logInfo("close: skipAnimation=%b, myIsAnimating=%b, myIsVisible=%b", skipAnimation, isAnimating(), isShown);
        if (closeAnimation != null) {
            return;
        }

        if (openAnimation != null) {
            stopOpenAnimation();
        }

        if (!isShown) throw new IllegalStateException("Closed already");
        isShown = false;

        detachTouch();
        cancelInfoLoad();
        cancelSearch();
        cancelGeoRequest();

        permissionDenied = false;
        homeSearchStarted = false;
        showCurrentLocationHint = false;
        selectedId = null;
        selectedHome = false;

        if (skipAnimation) {
            resetAfterClose();
            return;
        }

        SearchAnimator anim = new SearchAnimator(containerView);
        anim.onFinish.add(hideListener);
        closeAnimation = anim;
        anim.close();
    }

    /**
     * Clears onFinish so that an aborted open never fires openedEvent.
     */
    private void stopOpenAnimation() {
        logInfo("stopOpenAnimation");

        SearchAnimator anim = openAnimation;
        anim.onFinish.clear();

        anim.dispose();
        openAnimation = null;
    }

    /**
     * Request code 20 is the one openAppSettings uses. Returning from settings refreshes the
     * list if the panel is still shown.
     */
    public void setActivityResultLauncher(ActivityResultController launcher) {
        // launchSearch, voice input and openAppSettings all use this controller, so it must be set
        // before any of them runs.
        this.resultLauncher = launcher;
		resultLauncher.addListener(20, activityResultListener);
    }

    public void setListener(LocationSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Result of one search session. locationId may be null, and changed reports edits made during
     * the session.
     */
    public static class LocationSelection extends Event {

        public final boolean isHome;
        public final String locationId;
        public final boolean changed;

        public LocationSelection(String locationId, boolean isHome, boolean changed) {
            super(Event.Companion.getGenericType());

            this.isHome = isHome;
            this.locationId = locationId;
            this.changed = changed;
        }
    }

    /**
     * Cancels every task, disposes the view and weather store, and drops the permission and
     * selection listeners.
     */
    public void onDestroy() {
        ThreadUtil.assertMainThread();

        fragment = null;
        if(isShown) {
            detachTouch();
        }
        cancelInfoLoad();
        cancelGeoRequest();
        cancelSearch();

        LocationSearchView searchView = this.searchView;
        if (searchView != null) {
            searchView.dispose();
        }

        permissionRequestEvent.clear();

        listener = null;
        recentsStore.dispose();
        recentsStore.onLoadFinish.clear();
        if(refreshTimer.isRunning()) refreshTimer.stop();
    }

    /**
     * A tap on the container outside the panel closes it with the current selection.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        // A tap counts only when it is below the panel's visible bottom and at least 48 dp from
        // the left and right screen edges. At 3x density on a 1080 px wide screen, a tap at x=100
        // below the panel is ignored on API 29+. Below API 29, any tap below the panel counts.
        private boolean isOutsideArea(MotionEvent event) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				if (event.getRawY() > visibleRect.bottom) return true;
			}
			int margin = DisplayUtil.dpToPx(fragment.getContext(), 48);
			Point size = AndroidUtil.getScreenSize(fragment.getContext());
			boolean outsideX = event.getRawX() < margin || event.getRawX() > size.x - margin;
			boolean outsideBottom = event.getRawY() > visibleRect.bottom;
			return outsideBottom && !outsideX;
		}

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(isAnimating()) return false;
            if(!isShown()) return false;

            // Fills visibleRect with the panel's screen bounds and ignores the touch when the
            // panel is not visible.
            if(!searchView.getGlobalVisibleRect(visibleRect)) return false;

            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                orientation = fragment.getResources().getConfiguration().orientation;
                boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

                // On tablets in landscape and on desktop, any touch that reaches the container
                // closes the panel.
                boolean isOutsideArea = isOutsideArea(event) || (DeviceInfo.isTablet && isLandscape) || DeviceInfo.isDesktop;
                if(isOutsideArea) {
                    selectLocationAndClose(selectedId, selectedHome);
                    return true;
                }
            }
            return false;
        }
    };

}
