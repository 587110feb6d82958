/*
 * Lets the user pick a place and returns it to the caller as a result intent holding Latitude,
 * Longitude and NearbyName. A typed name is searched in GeoNames after an 800 ms pause in typing,
 * and the matches are listed for the user to pick. The location button asks for permission, and
 * then for location services, through request codes 10 and 12. It uses a last known fix if there
 * is one, or else waits for a network fix. A fix is turned into the nearest GeoNames place name
 * and returned at once. lastInputTime, lastQuery and the shared cities list tie the typing, the
 * delayed search and the list refresh together.
 */
package com.welrerio.wifi;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.Logger;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.adapter.GeoNameAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.geonames.FeatureClass;
import org.geonames.Style;

public class ActivityFindLocation extends ActivityBase {
    private TextView searchTips_tv;
    private GeoNameAdapter cityAdapter;
    private LocationManager locationManager;
    /**
     * Backing list shared with cityAdapter; it is cleared on each keystroke and refilled only by
     * name-search results.
     */
    private List<org.geonames.Toponym> cities = new ArrayList<>();
    /**
     * Time of the latest text change; scheduleSearch uses it to debounce, and searchByName uses it
     * to drop stale results.
     */
    long lastInputTime = 0;
    String lastQuery = "";
    /**
     * Created while the activity is constructed on the main thread, so the search starts on the UI
     * thread even though the debounce thread sends the message.
     */
    Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips the search when the screen is already closing.
            if (msg.what == 1 && !isFinishing()) {
                searchByName(lastQuery);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_location);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating a menu leaves the toolbar with no action items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean sys = false;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            sys = true;
        }
        if (!sys) {
            sys = super.onOptionsItemSelected(item);
        }

        return sys;
    }

    private void initViews() {
        AutoCompleteTextView search_edit = (AutoCompleteTextView) findViewById(R.id.a_find_location_etSearch);
        searchTips_tv = (TextView) findViewById(R.id.a_find_location_tvFruitless);
        // Drops focus so the field does not start in editing mode when the screen opens.
        search_edit.clearFocus();

        ListView listView = (ListView) findViewById(R.id.a_find_location_listView);
        cityAdapter = new GeoNameAdapter(activityContext, cities);
        listView.setAdapter(cityAdapter);

        search_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change resets the pause timer and clears the old results at once, so stale
                // matches never stay next to new text.
                lastInputTime = System.currentTimeMillis();
                cities.clear();
                cityAdapter.notifyDataSetChanged();
                // Text that is only whitespace counts as empty: no search is scheduled and the
                // status text is hidden.
                if (charSequence.toString().trim().length() > 0) {
                    scheduleSearch();
                    // lastQuery is set after the thread starts, but it is read only after the 800
                    // ms sleep, so the search still uses the newest text.
                    lastQuery = charSequence.toString().trim();
                } else {
                    searchTips_tv.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        findViewById(R.id.a_find_location_btnLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locateMe();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The area (first-level division) is appended in parentheses, or the country when
                // there is no area. For example, "Lyon" in "Rhone-Alpes" gives "Lyon(Rhone-Alpes)".
                org.geonames.Toponym city = cities.get(position);
                String areaName = null;
                try {
                    // getAdminName1 can throw InsufficientStyleException; in that case the area is
                    // left null and the country is used instead.
                    areaName = city.getAdminName1();
                } catch (org.geonames.InsufficientStyleException ex) {
                    ex.printStackTrace();
                }
                String countryName = city.getCountryName();
                String cityName = city.getName();

                if (areaName != null) {
                    cityName = cityName + "(" + areaName + ")";
                } else if (countryName != null) {
                    cityName = cityName + "(" + countryName + ")";
                }

                Intent returnIntent = new Intent();
                returnIntent.putExtra("Latitude", city.getLatitude());
                returnIntent.putExtra("Longitude", city.getLongitude());
                returnIntent.putExtra("NearbyName", cityName);
                Logger.logDebug("获得坐标：Latitude=" + city.getLatitude() + ",Longitude=" + city.getLongitude());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });


    }

    /**
     * Debounces typing. Each keystroke starts a thread that sleeps 800 ms and fires the search
     * only if no newer input came in. With keys at 0 ms and 500 ms, the first thread sees 300 ms
     * since input and stays quiet, while the second, waking at 1300 ms, sees 800 ms and searches.
     */
    private void scheduleSearch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (System.currentTimeMillis() - lastInputTime >= 800) {
                    searchHandler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Returns false only on Android 6.0 or later when both coarse and fine location are denied;
     * granting either one, or any older version, returns true.
     */
    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void locateMe() {
        if (hasLocationPermission()) {
            locateOrPrompt();
        } else {
            // Request code 10 is matched in onRequestPermissionsResult to continue the flow.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    10);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void locateWithLastKnown() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // getProviders(true) lists only enabled providers, and the first one with a cached fix
        // wins.
        List<String> providers = locationManager.getProviders(true);
        Location location = null;
        if (hasLocationPermission()) {
            for (String provider : providers) {
                location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    break;
                }
            }
            if (location != null) {
                searchByCoordinates(location.getLatitude(), location.getLongitude());
            } else {
                // No cached fix from any provider means waiting for a live network fix; without
                // permission nothing happens at all.
                requestNetworkLocation();
            }
        }
    }

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Stops after the first fix, so only one coordinate search runs per request.
                stopLocationUpdates();
                Logger.logDebug("获得坐标：" + "Latitude=" + location.getLatitude() + ",Longitude=" + location.getLongitude());
                searchByCoordinates(location.getLatitude(), location.getLongitude());
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Returns true only when updates are active but permission is now missing; in every other case
     * it returns false, and active updates are removed. Nulling the manager makes the next locate
     * call fetch it again.
     */
    private boolean stopLocationUpdates() {
        if (locationManager != null) {
            if (!hasLocationPermission()) {
                return true;
            }
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        return false;
    }

    /**
     * Shows the searching text while waiting for a fix.
     */
    private void requestNetworkLocation() {
        Logger.logTagged("aaa", "开始网络定位");
        searchTips_tv.setVisibility(View.VISIBLE);
        searchTips_tv.setText(R.string.find_location_searching);
        // Removes any earlier registration so the listener is never registered twice.
        stopLocationUpdates();
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (hasLocationPermission()) {
            // Asks for network fixes every 1000 ms with no minimum distance; the listener stops
            // them after the first one.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    1000, 0, locationListener);
        }
    }

    private void locateOrPrompt() {
        if (isLocationEnabled()) {
            locateWithLastKnown();
        } else {
            // When both network and GPS are off, the user may open location settings (request 12)
            // or go on anyway with whatever fix is cached.
            showConfirmDialog("", getString(R.string.open_location),
                    new ConfirmListener() {
                        @Override
                        public void onConfirm(boolean confirmed) {
                            if (confirmed) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 12);
                            } else {
                                locateWithLastKnown();
                            }
                        }
                    });
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager =
                (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from location settings, request 12, retries the lookup whatever the user
        // changed there.
        if (requestCode == 12) {
            locateWithLastKnown();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the first grant result is checked, matching the single coarse-location
                // permission requested.
                locateOrPrompt();
            } else {
                showConfirmDialog(getString(R.string.permission_apply),
                        getString(R.string.permission_location),
                        new ConfirmListener() {
                            @Override
                            public void onConfirm(boolean confirmed) {
                                if (confirmed) {
                                    // Opens this app's system settings page so the permission can
                                    // be granted by hand, and closes the screen.
                                    Uri packageURI = Uri.parse("package:" + App.getInstance().packageName);
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // Declining the settings page still continues to the location
                                    // step, where the permission checks decide what runs.
                                    locateOrPrompt();
                                }
                            }
                        });

            }
        }
    }

    /**
     * Turns coordinates into a place name and always finishes with RESULT_OK. If the lookup fails
     * or finds nothing, NearbyName is the unknown-place string and the coordinates are still
     * returned.
     */
    private void searchByCoordinates(final double Latitude, final double Longitude) {
        Logger.logTagged("aaa", "能过坐标搜索城市信息："
                + "Latitude=" + Latitude + ",Longitude=" + Longitude);
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Integer, List<org.geonames.Toponym>>() {

            protected List<org.geonames.Toponym> queryCities(Void... params) {
                org.geonames.WebService.setUserName("GEONAMES_USERNAME");
                // The server comes from SettingsStore's "GeoNamesServer" entry, falling back to
                // the library's current server.
                org.geonames.WebService.setGeoNamesServer(SettingsStore.getInstance().getString("GeoNamesServer", org.geonames.WebService.getGeoNamesServer()));
                // Username, server and style are static WebService settings, so they stay in place
                // for later searches as well.
                org.geonames.WebService.setDefaultStyle(Style.FULL);
                List<org.geonames.Toponym> findNearbyPlaceNameList1 = null;
                try {
                    // Asks for up to 10 nearby places but uses only the first; any exception
                    // leaves the list null.
                    findNearbyPlaceNameList1 = org.geonames.WebService.findNearbyPlaceName(Latitude, Longitude, 0.0, 10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return findNearbyPlaceNameList1;
            }

            protected void onCitiesLoaded(List<org.geonames.Toponym> findNearbyPlaceNameList) {
                dismissLoading();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Latitude", Latitude);
                returnIntent.putExtra("Longitude", Longitude);
                if (findNearbyPlaceNameList != null && findNearbyPlaceNameList.size() > 0) {
                    org.geonames.Toponym city = findNearbyPlaceNameList.get(0);
                    String provinceName = null;
                    try {
                        // Uses the same place-plus-area-or-country label as picking a city from
                        // the list.
                        provinceName = city.getAdminName1();
                    } catch (org.geonames.InsufficientStyleException ex) {
                        ex.printStackTrace();
                    }
                    String countryName = city.getCountryName();

                    String strPOI = city.getName();
                    if (provinceName != null) {
                        strPOI += "(" + provinceName + ")";
                    } else if (countryName != null) {
                        strPOI += "(" + countryName + ")";
                    }


                    returnIntent.putExtra("NearbyName", strPOI);
                } else {
                    returnIntent.putExtra("NearbyName", getString(R.string.str_unknown));
                }
                Logger.logTagged("aaa", "获得城市信息："
                        + "Latitude=" + Latitude + ",Longitude=" + Longitude);
                setResult(RESULT_OK, returnIntent);
                finish();
            }

            @Override
            protected List<org.geonames.Toponym> doInBackground(Void... params) {
                return queryCities(params);
            }

            @Override
            protected void onPostExecute(List<org.geonames.Toponym> searchResultList) {
                onCitiesLoaded(searchResultList);
            }
        }.execute();
    }

    /**
     * Runs one GeoNames name search and fills the city list with the results.
     */
    private void searchByName(String cityName) {
        Logger.logTagged("aaa", "根据城市名搜索坐标信息：" + cityName);

        // The search goes ahead only when stopLocationUpdates returns false, and that call also
        // cancels any pending location fix so it cannot finish the screen midway through typing.
        if (!stopLocationUpdates()) {
            searchTips_tv.setVisibility(View.VISIBLE);
            searchTips_tv.setText(R.string.find_location_searching);
            // Snapshot of the input time that started this search, compared again when the results
            // arrive.
            final long searchInputTime = lastInputTime;
            new AsyncTask<String, Integer, List<org.geonames.Toponym>>() {
                protected List<org.geonames.Toponym> queryByName(String... name) {
                    org.geonames.WebService.setUserName("GEONAMES_USERNAME");
                    org.geonames.WebService.setGeoNamesServer(SettingsStore.getInstance().getString("GeoNamesServer", org.geonames.WebService.getGeoNamesServer()));

                    // Place names are requested in the device's language.
                    String lang = Locale.getDefault().getLanguage();
                    org.geonames.ToponymSearchCriteria doSearchQuery = new org.geonames.ToponymSearchCriteria();
                    doSearchQuery.setName(name[0]);
                    doSearchQuery.setMaxRows(10);
                    doSearchQuery.setLanguage(lang);
                    // Feature class A limits matches to administrative areas in GeoNames, such as
                    // countries, states and regions.
                    doSearchQuery.setFeatureClass(FeatureClass.A);
                    org.geonames.ToponymSearchResult searchResult = null;
                    try {
                        searchResult = org.geonames.WebService.search(doSearchQuery);
                        if (searchResult != null)
                            return searchResult.getToponyms();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return null;
                }

                protected void onSearchResults(List<org.geonames.Toponym> searchResultList) {
                    Logger.logTagged("aaa", "根据城市名搜索坐标信息完成，列表刷新");
                    // Results are dropped when the text changed after this search started. A
                    // failed (null) search is shown like an empty result, which shows the
                    // no-results text.
                    if (searchInputTime != lastInputTime) {
                        return;
                    }
                    if (searchResultList == null) {
                        searchResultList = new ArrayList<>();
                    }
                    cities.clear();
                    cities.addAll(searchResultList);
                    cityAdapter.notifyDataSetChanged();
                    if (searchResultList.size() > 0) {
                        searchTips_tv.setVisibility(View.GONE);
                        searchTips_tv.setText("");
                    } else {
                        searchTips_tv.setVisibility(View.VISIBLE);
                        searchTips_tv.setText(R.string.find_location_no_results);
                    }
                }

                @Override
                protected List<org.geonames.Toponym> doInBackground(String... params) {
                    return queryByName(params);
                }

                @Override
                protected void onPostExecute(List<org.geonames.Toponym> searchResultList) {
                    onSearchResults(searchResultList);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cityName);
        }//end if()
    }

    @Override
    protected void onDestroy() {
        // Removes the location listener so no fix arrives after the screen is gone.
        stopLocationUpdates();
        super.onDestroy();
    }

}
