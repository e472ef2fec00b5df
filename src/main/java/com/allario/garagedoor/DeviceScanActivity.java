/*
 * Runs the screen that scans for Bluetooth LE devices and saves the one the user taps, and also
 * manages the ad banners, the remove-ads purchase and the ad consent form. At startup onCreate
 * binds GarageService, sets up the Bluetooth adapter and connects the billing client. The billing
 * result goes to handlePurchases, then gatherConsent, then refreshAdViews, which loads the
 * banners. The AdMob banner comes first; when it fails, a fallback banner is shown while an
 * AppLovin MAX banner is loaded, and a MAX load replaces the fallback. The `scanning` flag, the
 * shared `handler` and `deviceAdapter` tie the scan start, the 10-second timeout, the list clicks
 * and onDestroy together.
 */
package com.allario.garagedoor;

import com.google.android.gms.ads.initialization.InitializationStatus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowMetrics;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import model.BleDevice;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import com.google.common.collect.ImmutableList;

public class DeviceScanActivity extends ListActivity implements PurchasesUpdatedListener, MaxAdViewAdListener {

    /**
     * Static copy of the application package name, written in onCreate, so it is only valid after
     * this activity has been created at least once.
     */
    public static String packageName;
    ProgressBar progressBar;
    RelativeLayout bannerContainer;
    AdView adView;
    RelativeLayout fallbackBanner;
    ImageView logoImage;
    LinearLayout contentLayout;
    /**
     * True from the moment startLeScan is called until the timeout, a list click or onDestroy
     * stops the scan; each of those checks it first so stopLeScan runs once per scan.
     */
    private boolean scanning;
    private Button scanButton;
    /**
     * Created lazily by enableBluetooth or scanForDevices and then installed as the ListActivity
     * adapter; the scan callback and list clicks skip their work while it is still null.
     */
    private DeviceListAdapter deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private GarageService garageService;
    private BillingClient billingClient;
    AlertDialog locationDialog;
    private ConsentInformation consentInformation;

    private MaxAdView maxAdView;
    /**
     * Bound to the main looper, so the scan timeout, the MAX banner polling and the billing
     * reconnect all run on the UI thread; onDestroy clears every pending callback on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the timeout of the most recent scan so a new scan can cancel it before posting its
     * own.
     */
    private Runnable scanTimeout;

    private String logTag = "DeviceScanActivity";

    /**
     * Counts the resumes that triggered an automatic scan attempt; onResume stops doing this after
     * five.
     */
    int resumeCount = 0;
    /**
     * Set the first time gatherConsent runs with ads enabled, so the consent info request and form
     * happen at most once per activity instance.
     */
    Boolean consentRequested = false;

    /**
     * Lets only the first billing disconnect reset the purchase state and refresh the ads; later
     * disconnects just schedule another reconnect.
     */
    boolean billingRetryAllowed = true;


    /**
     * Asks for BLUETOOTH_SCAN only when it is not yet granted; the result comes back in
     * onRequestPermissionsResult under request code 333, which all three permission helpers share.
     */
    private void requestBluetoothScanPermission() {
        int permissionCheck = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
        List<String> listPermissionsNeeded = new ArrayList();
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 333);
        }
    }

    /**
     * Same pattern as the scan helper, for ACCESS_FINE_LOCATION, with the same request code 333.
     */
    private void requestLocationPermission() {
        int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList();
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 333);
        }
    }

    /**
     * Applies the current purchase state to the banner views on the UI thread: everything is
     * hidden when remove-ads is owned, otherwise the container and AdMob view are made visible.
     */
    private void refreshAdViews(boolean initIfNeeded) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.removeAdsPurchased) {
                    hideAllAds();
                } else {
                    if (bannerContainer != null) {
                        bannerContainer.setVisibility(View.VISIBLE);
                    }
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    // With initIfNeeded set, AppLovin is initialised and the AdMob banner is
                    // rebuilt and reloaded; every caller in this class passes true.
                    if (initIfNeeded) {
                        AppUtils.initAppLovin();
                        loadAdMobBanner();
                    }
                }
            }
        });
    }

    /**
     * Asks the system to turn Bluetooth on when the adapter exists but is off, then makes sure the
     * device list adapter exists.
     */
    private void enableBluetooth() {
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
        {
            try {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                // On Android 12 and newer the enable request needs BLUETOOTH_CONNECT, so the
                // permission is requested instead and the method returns early, leaving the list
                // adapter to be created later by scanForDevices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    requestBluetoothConnectPermission();
                    return;
                } else {
                    // Request code 1; the result only passes through onActivityResult, which does
                    // nothing with it.
                    startActivityForResult(enableBtIntent, 1);
                }
            } catch (Exception e) {
            }
        }
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceListAdapter();
            setListAdapter(deviceAdapter);
        }
    }

    /**
     * Turns a billing result into the remove-ads state and then always continues into
     * gatherConsent, whichever branch is taken, so ad loading goes ahead even when billing fails.
     */
    private void handlePurchases(BillingResult result, List<Purchase> purchases) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (billingClient != null) {

                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            // Purchases arrive directly from onPurchasesUpdated; setup completion
                            // passes null, which falls through to querying the owned in-app
                            // purchases.
                            if (purchases != null && purchases.size() > 0) {
                                AppUtils.handlePurchases(purchases, billingClient);
                                gatherConsent();
                            } else {

                                // Asks Play Billing for already owned in-app items; the listener
                                // hops back to the UI thread before touching the shared state.
                                billingClient.queryPurchasesAsync(QueryPurchasesParams
                                        .newBuilder()
                                        .setProductType("inapp")
                                        .build(), new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A non-empty list goes to AppUtils.handlePurchases,
                                                // which decides removeAdsPurchased; an empty list
                                                // means nothing owned, so ads stay enabled.
                                                if (purchaseList.size() > 0) {
                                                    AppUtils.handlePurchases(purchaseList, billingClient);
                                                    gatherConsent();
                                                } else {
                                                    Log.d("init Iap", "Purchase list is empty (1)");
                                                    AppUtils.removeAdsPurchased = false;
                                                    gatherConsent();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        } else {

                            // Any response code other than OK, including a failed setup, is
                            // treated as no purchase so ads are shown.
                            Log.d("init Iap", "billingClient == null (1)");
                            AppUtils.removeAdsPurchased = false;
                            gatherConsent();
                        }

                    } else {
                        // Without a client there is no way to check ownership, so ads are enabled.
                        AppUtils.removeAdsPurchased = false;
                        gatherConsent();
                    }
                } catch (Exception ex) {

                    // An exception anywhere in the billing checks also falls back to showing ads.
                    ex.printStackTrace();
                    AppUtils.removeAdsPurchased = false;
                    gatherConsent();
                }
            }
        });
    }

    /**
     * Looks up the single remove-ads in-app product and starts the Play purchase flow for it; the
     * outcome arrives later in onPurchasesUpdated.
     */
    private void launchRemoveAdsPurchase() {

        ImmutableList productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.allario.garagedoor.removeads")
                        .setProductType("inapp")
                        .build());

        QueryProductDetailsParams queryRequest = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(
                queryRequest,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        // Only the first returned product is used; an empty list ends the request
                        // without any message to the user.
                        if (list.size() > 0) {
                            ProductDetails productDetails = list.get(0);

                            if (productDetails != null) {

                                ImmutableList productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDetails)
                                                        .build());

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                                // Opens the Play purchase sheet over this activity; the completed
                                // or cancelled purchase is reported to onPurchasesUpdated.
                                billingClient.launchBillingFlow(DeviceScanActivity.this, billingFlowParams);
                            }
                        }
                    }
                });
    }

    private static void onMobileAdsInitialized(InitializationStatus initializationStatus) {
        // Optional: Log or handle initialization status
    }

    /**
     * Loads the MAX banner once AppLovin has finished initialising and the MAX view exists,
     * otherwise checks again every second until both are true.
     */
    private void loadMaxBannerWhenReady() {
        runOnUiThread(new Runnable() {
            private void retryLoad() {
                loadMaxBannerWhenReady(); // Retry logic
            }

            @Override
            public void run() {
                if (AppUtils.appLovinInitialized && maxAdView != null) {
                    maxAdView.loadAd();
                } else {
                    // Polls with no limit on attempts, one check per second, until the two
                    // conditions hold or onDestroy clears the handler.
                    handler.postDelayed(this::retryLoad, 1000);
                }
            }
        });
    }

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hides every banner variant and stops MAX auto-refresh, so no ad keeps loading behind a
     * hidden view.
     */
    private void hideAllAds() {
        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.GONE);
        }

        if (adView != null) {
            adView.setVisibility(View.GONE);
        }

        if (fallbackBanner != null) {
            fallbackBanner.setVisibility(View.GONE);
        }

        if (maxAdView != null) {
            maxAdView.stopAutoRefresh();
            maxAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Computes the adaptive anchored banner size from the usable window width in dp. On Android
     * 11+ the system bar insets on both sides are subtracted; e.g. a 1080 px wide window with no
     * side insets at density 2.75 gives 1080 / 2.75 = 392 dp.
     */
    private AdSize getAdSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        float adWidthPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            android.view.WindowInsets insets = windowMetrics.getWindowInsets();
            android.graphics.Insets systemBars = insets.getInsetsIgnoringVisibility(
                    android.view.WindowInsets.Type.systemBars()
            );
            adWidthPixels = windowMetrics.getBounds().width() - systemBars.left - systemBars.right;
        } else {
            adWidthPixels = displayMetrics.widthPixels;
        }

        // The cast truncates, so a width of 392.7 dp becomes 392.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Sizes the banner container to the adaptive ad height converted to pixels and rounded: a 60
     * dp ad at density 2.75 gives 60 * 2.75 + 0.5 = 165.5, stored as 165 px.
     */
    private void updateBannerHeight() {
        AdSize adSize = getAdSize();
        float density = getResources().getDisplayMetrics().density;

        // Get current layout parameters
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) bannerContainer.getLayoutParams();

        // Set the banner height in pixels
        layoutParams.height = (int) (adSize.getHeight() * density + 0.5f);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Apply the new parameters
        bannerContainer.setLayoutParams(layoutParams);
    }

    /**
     * Rebuilds the AdMob banner at the current adaptive size and loads it. Each call replaces the
     * previous view, prepares the MAX fallback, and only requests an ad when UMP reports that ads
     * may be requested.
     */
    private void loadAdMobBanner() {
        try {

            if(adView != null && !AppUtils.removeAdsPurchased) {

                // The container height is set before the new AdView is added, so the banner gets
                // its final slot before loading.
                updateBannerHeight();

                AdSize adSize = getAdSize();
                RelativeLayout.LayoutParams adParams =
                        (RelativeLayout.LayoutParams) adView.getLayoutParams();
                // The ad size of an existing AdView can't be changed after it is set, so the old
                // view is destroyed and a new one takes its place in the same parent with the same
                // layout params and id.
                RelativeLayout parent = (RelativeLayout) adView.getParent();

                // Remove the old AdView from the parent RelativeLayout
                parent.removeView(adView);
                adView.destroy();
                adView = null;

                // Create a new AdView instance
                adView = new AdView(this);
                // A fresh AdView at the width computed for the current window; the unit id comes
                // from the string resource.
                adView.setAdSize(adSize);
                adView.setAdUnitId(getString(R.string.admob_id));
                adView.setId(R.id.ad_view);
                adView.setLayoutParams(adParams); // Apply the layout parameters

                // Add the new AdView to the parent RelativeLayout
                parent.addView(adView);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                    }

                    // On an AdMob failure the fallback banner is shown, and a MAX load is started
                    // unless the MAX banner is already on screen.
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError adError) {
                        // When the adView has an error, then try to fall back to using the
                        // AppLovin Ads adapter for displaying the banner.
                        if (maxAdView != null) {
                            // Skips reloading when MAX is already visible, so a repeat AdMob
                            // failure doesn't stop the MAX banner that is showing.
                            if (maxAdView.getVisibility() != View.VISIBLE) {
                                showFallbackBanner();
                                loadMaxBannerWhenReady();
                            }
                        } else {
                            showFallbackBanner();
                        }
                    }

                    // A loaded AdMob ad wins over both alternatives: the fallback is hidden and
                    // MAX is stopped and hidden.
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                        fallbackBanner.setVisibility(View.GONE);
                        if (maxAdView != null) {
                            maxAdView.stopAutoRefresh();
                            maxAdView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClicked() {
                    }
                });

                // Prepare the AppLovin banner so it can take over when AdMob fails.
                loadAppLovinBanner();

                // Consent status gates the actual request; without it the new AdView stays empty
                // and no failure callback starts the MAX fallback.
                if (UserMessagingPlatform.getConsentInformation(this).canRequestAds()) {
                    com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }

            }
        } catch (Exception ex){

        }
    }

    /**
     * Creates the hidden MAX banner once and adds it to the banner container with the AdMob view's
     * layout params; later calls only copy the current AdView params onto it.
     */
    private void loadAppLovinBanner() {
        try {
            if (maxAdView == null && !AppUtils.removeAdsPurchased) {

                // Initialize AppLovin MAX AdView
                maxAdView = new MaxAdView("YOUR_MAX_BANNER_AD_UNIT_ID", this);
                maxAdView.setListener(this);
                maxAdView.setBackgroundColor(ContextCompat.getColor(this, R.color.banner_background_color));

                // Relies on adView having just been recreated by loadAdMobBanner, so MAX occupies
                // the same position in the container.
                RelativeLayout.LayoutParams adParams =
                        (RelativeLayout.LayoutParams) adView.getLayoutParams();

                maxAdView.setLayoutParams(adParams);
                maxAdView.setVisibility(View.GONE);

                // Add AppLovin MAX Banner to container
                bannerContainer.addView(maxAdView);

            } else {

                // Runs on every later rebuild, keeping the MAX view aligned with the newly created
                // AdView's params; any exception here is swallowed.
                RelativeLayout.LayoutParams adParams =
                        (RelativeLayout.LayoutParams) adView.getLayoutParams();

                maxAdView.setLayoutParams(adParams);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Shows the fallback banner and hides both network banners, stopping MAX refresh so it doesn't
     * load in the background.
     */
    private void showFallbackBanner() {
        // Show fallback banner
        if (fallbackBanner != null) {
            fallbackBanner.setVisibility(View.VISIBLE);
        }
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
        if (maxAdView != null) {
            maxAdView.stopAutoRefresh();
            maxAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as the scan helper, for BLUETOOTH_CONNECT, again with request code 333.
     */
    private void requestBluetoothConnectPermission() {
        int permissionCheck = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
        List<String> listPermissionsNeeded = new ArrayList();
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 333);
        }
    }

    /**
     * Builds a new billing client with this activity as purchase listener and connects it; a
     * disconnect schedules a new connection with a new client after two seconds.
     */
    public void connectBillingClient() {

        billingClient = BillingClient
                .newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {

            private void retryConnect()
            {
                connectBillingClient();
            }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A finished setup, whether OK or not, is passed to handlePurchases with null
                // purchases, which triggers the owned-purchase query or the no-purchase fallback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Iab", "onBillingSetupFinished");
                        handlePurchases(billingResult, null);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("Iab", "onBillingServiceDisconnected");
                // Only the first disconnect resets removeAdsPurchased and refreshes the ads; the
                // flag is never set back to true, so later disconnects leave the ad state alone.
                if(billingRetryAllowed) {
                    billingRetryAllowed = false;
                    AppUtils.removeAdsPurchased = false;
                    refreshAdViews(true);
                }

                // Reconnects every two seconds for as long as the service keeps disconnecting;
                // onDestroy removes a pending retry.
                handler.postDelayed(() -> retryConnect(), 2000);
            }
        });
    }

    /**
     * Gathers ad consent through the User Messaging Platform when ads are enabled, then refreshes
     * the ad views. Every path, including success, failure, an exception, an earlier request or an
     * owned purchase, ends in refreshAdViews(true).
     */
    void gatherConsent() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!AppUtils.removeAdsPurchased) {
                    try {
                        // The flag is set before the async request, so a second call during the
                        // request goes straight to refreshAdViews.
                        if (!consentRequested) {
                            consentRequested = true;
                            consentInformation =
                                    UserMessagingPlatform.getConsentInformation(DeviceScanActivity.this);

                            // Debug settings built with no test options, paired with a
                            // not-under-age flag.
                            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(DeviceScanActivity.this).build();

                            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                                    .setConsentDebugSettings(debugSettings)
                                    .setTagForUnderAgeOfConsent(false)
                                    .build();

                            consentInformation.requestConsentInfoUpdate(
                                    DeviceScanActivity.this,
                                    params,
                                    new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                        @Override
                                        public void onConsentInfoUpdateSuccess() {

                                            // Only show the consent form while no device has been selected yet.
                                            if(AppUtils.getSelectedDevice() == null) {
                                                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                                        DeviceScanActivity.this,
                                                        e2 -> {
                                                            // Consent form has been closed.
                                                            onConsentFormClosed(e2);
                                                        }
                                                );
                                            }
                                            else{
                                                // With a device already selected the form is skipped
                                                // and the ads are loaded straight away.
                                                refreshAdViews(true);
                                            }
                                        }

                                        private void onConsentFormClosed(FormError formError) {
                                            refreshAdViews(true);
                                        }
                                    },
                                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                        @Override
                                        public void onConsentInfoUpdateFailure(FormError formError) {
                                            // A failed consent update still loads the ads;
                                            // loadAdMobBanner then checks canRequestAds before
                                            // requesting.
                                            refreshAdViews(true);
                                        }
                                    }
                            );
                        } else {
                            refreshAdViews(true);
                        }
                    } catch (Exception ex) {
                        refreshAdViews(true);
                    }
                } else {
                    refreshAdViews(true);
                }
            }
        });


    }

    /**
     * Play Billing callback for purchase flow results; passes them to handlePurchases, which
     * marshals onto the UI thread again.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Iab", "onPurchasesUpdated");
                handlePurchases(billingResult, purchases);
            }
        });
    }

    /**
     * Button handler for the remove-ads purchase; starts the flow only when the billing client is
     * connected, otherwise shows a dialog saying Google Play services are unavailable.
     */
    public void buttonIapRemoveAdsClicked(View view) {

        try {
            // A null client throws here, and the catch shows the same unavailable dialog.
            if (billingClient.isReady()) {
                launchRemoveAdsPurchase();
            } else {

                AppUtils.showAlertDialog(this, AppUtils.getStringResource(R.string.information),  AppUtils.getStringResource(R.string.no_google_play_services));
            }

        } catch (Exception ex) {
            AppUtils.showAlertDialog(this, AppUtils.getStringResource(R.string.information),  AppUtils.getStringResource(R.string.no_google_play_services));
            ex.printStackTrace();
        }
    }

    /**
     * Forwards the result of the enable-Bluetooth request to the superclass and logs any exception
     * instead of crashing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            super.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The MAX listener callbacks for clicks, expand, collapse, display and hide take no action;
     * only the load results change the banner state.
     */
    public void onAdClicked(MaxAd ad) {
    }

    public void onAdCollapsed(MaxAd ad) {
    }

    /**
     * Only logs; the banner views are left as they are.
     */
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {

        Log.d("Info:", "AppLovin: onAdDisplayFailed: " + error.getMessage());
    }

    public void onAdDisplayed(MaxAd ad) {
    }

    public void onAdExpanded(MaxAd ad) {
    }

    public void onAdHidden(MaxAd ad) {
    }

    /**
     * A failed MAX load for this banner unit leaves the fallback banner showing, or hides
     * everything when remove-ads was bought in the meantime.
     */
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adUnitId.equals("YOUR_MAX_BANNER_AD_UNIT_ID")) {
                    Log.d("Info:", "AppLovin Banner: onAdLoadFailed: " + error.getMessage());
                    if (AppUtils.removeAdsPurchased) {
                        hideAllAds();
                    } else {
                        showFallbackBanner();
                    }
                }
            }
        });
    }

    /**
     * A loaded MAX banner replaces both the AdMob view and the fallback and starts auto-refresh,
     * unless remove-ads has been bought, in which case all ads are hidden.
     */
    public void onAdLoaded(final MaxAd ad) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ad.getAdUnitId().equals("YOUR_MAX_BANNER_AD_UNIT_ID")) {
                    Log.d("Info:", "AppLovin: didLoadAd Banner");
                    if (AppUtils.removeAdsPurchased) {
                        hideAllAds();
                    } else {
                        if (adView != null) {
                            adView.setVisibility(View.GONE);
                        }
                        if (fallbackBanner != null) {
                            fallbackBanner.setVisibility(View.GONE);
                        }
                        if (maxAdView != null) {
                            maxAdView.startAutoRefresh();
                            maxAdView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Layout click handler that closes the scanner without selecting a device.
     */
    public void onClickBack(View view) {
        finish();
    }

    /**
     * Opens the privacy policy URL from resources in a browser; failures such as a missing browser
     * are ignored.
     */
    public void onClickPrivateBanner(View view) {

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getStringResource(R.string.privacy_policy_url)));
            startActivity(browserIntent);
        }
        catch (Exception ex){

        }
    }

    /**
     * Checks the permissions needed to scan and either asks for the first missing one or starts
     * the scan. A null view marks the automatic call from onResume, which skips the reminder
     * toast.
     */
    public void onClickScan(View view) {

        // Remind the user to grant the Bluetooth connect permission.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, AppUtils.getStringResource(R.string.please_enable_bt_connect_permission), Toast.LENGTH_SHORT).show();
            }
        }

        // On Android 6.0 or newer, we require the location permission before we allow
        // the user to try to scan for Bluetooth devices.

        boolean locPerm = false;
        boolean scanPerm = false;
        boolean bleConnectPriv = false;

        // Before Android 6.0 runtime permissions don't exist, so location counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locPerm = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        else {
            locPerm = true;
        }

        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from Android 12; older versions count
        // them as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            scanPerm = hasPermission(Manifest.permission.BLUETOOTH_SCAN);
            bleConnectPriv = hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
        }
        else
        {
            scanPerm = true;
            bleConnectPriv = true;
        }

        // Missing permissions are handled one at a time in this order: location, then connect,
        // then scan; a scan starts only when nothing is missing.
        if (!locPerm)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // The dialog has only a positive button; on Android 12+ accepting also
                        // asks for the two Bluetooth permissions with the location request.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            requestLocationPermission();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            {
                                requestBluetoothScanPermission();
                                requestBluetoothConnectPermission();
                            }

                        }
                    }
                };

                AlertDialog.Builder locBuilder = new AlertDialog.Builder(this);
                locBuilder.setMessage(AppUtils.getStringResource(R.string.location_permission_required))
                        .setPositiveButton(AppUtils.getStringResource(R.string.yes), onClickListener).show();
            }
        }
        else if(!bleConnectPriv)
        {
            // A missing connect permission is requested together with the scan permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestBluetoothScanPermission();
                requestBluetoothConnectPermission();
            }
        }
        else if(!scanPerm)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestBluetoothScanPermission();
            }
        }
        else {
            // All permissions present; the grant results of earlier requests also reach
            // scanForDevices through onRequestPermissionsResult.
            scanForDevices();
        }
    }

    /**
     * The configuration is only passed to the superclass; banner resizing is handled by the
     * content layout listener instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the screen, binds the service, checks Bluetooth support and then starts the billing
     * connection, which leads on to consent and ad loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageName = getApplicationContext().getPackageName();
        AppUtils.setAppContext(getApplicationContext());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scanner);

        scanButton = (Button) findViewById(R.id.btn_scan);
        progressBar = (ProgressBar) findViewById(R.id.pb_scan);
        progressBar.setVisibility(View.INVISIBLE);
        Intent gattServiceIntent = new Intent(this, GarageService.class);
        // Binding starts before the BLE checks; the connection is released in onDestroy, including
        // when finish() is called below.
        boolean bound = bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(logTag, "Try to bindService=" + bound);

        // Without BLE hardware the screen closes at once, before any ad or billing setup.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Mobile Ads is only initialised here when consent already allows ad requests; otherwise
        // the later banner load, after consent, decides whether an ad is requested.
        if (UserMessagingPlatform.getConsentInformation(this).canRequestAds()) {

            MobileAds.initialize(
                    this,
                    status -> onMobileAdsInitialized(status));
        }

        bannerContainer = findViewById(R.id.banner_container);
        adView = findViewById(R.id.ad_view);
        fallbackBanner = findViewById(R.id.fallback_banner);
        logoImage = findViewById(R.id.logo_image);

        bannerContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.banner_background_color));
        // Uses the purchase state known at creation; handlePurchases and refreshAdViews correct it
        // once billing replies.
        if(AppUtils.removeAdsPurchased)
            bannerContainer.setVisibility(View.GONE);
        else
            bannerContainer.setVisibility(View.VISIBLE);

        // The logo drawable is looked up by the name stored in a string resource; getDrawable
        // throws if no drawable of that name exists.
        Drawable image = getResources().getDrawable(getResources().getIdentifier(AppUtils.getStringResource(R.string.logo_name) , "drawable", getPackageName()));
        if (image != null) {
            logoImage.setImageDrawable(image);
        }

        contentLayout = findViewById(R.id.content_layout);

        // Rebuilds the banners when the content area changes size, for example after rotation,
        // because the adaptive ad size depends on the width.
        contentLayout.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(
                            View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Reload the banner when the laid out size has changed.
                        int prevWidth = oldRight - oldLeft;
                        int prevHeight = oldBottom - oldTop;

                        // Reloads only when the size really changed, the new size is over 20 px in
                        // both dimensions, and the old size was non-zero; so the first layout from
                        // 0x0 to 1080x1920 is skipped, while a later change to 1920x1080 reloads.
                        if (view.getWidth() != prevWidth || view.getHeight() != prevHeight) {
                            if (view.getWidth() > 20 && view.getHeight() > 20) {
                                if (prevWidth > 0 && prevHeight > 0) {

                                    refreshAdViews(true);
                                }
                            }
                        }
                    }
                });


        // Runs before the billing connection, so the list adapter exists before any scan when the
        // connect permission is already granted.
        enableBluetooth();

        connectBillingClient();
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        // Keeps the bound GarageService and closes this screen when the service reports that it
        // could not initialise.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            garageService = ((GarageService.LocalBinder) service).getService();
            if (garageService != null) {

                if (garageService.failedToInitialize()) {
                    Log.e(logTag, "Unable to initialize Bluetooth");
                    finish();
                }

                Log.d(logTag, "mGarageService is okay");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Cleared when the service process goes away unexpectedly; the reference is not used
            // elsewhere in this class.
            garageService = null;
        }
    };

    /**
     * Releases the service binding, pending callbacks, any active scan and both ad views before
     * the superclass teardown.
     */
    @Override
    public void onDestroy() {

        try {
            unbindService(serviceConnection);
            // Removes the scan timeout, MAX polling and billing reconnect in one call, which is
            // why an active scan is stopped by hand next.
            handler.removeCallbacksAndMessages(null);
            // The timeout that stops the scan was just removed, so a running scan is stopped here.
            if (scanning) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                scanning = false;
            }
            if (adView != null) adView.destroy();
            if (maxAdView != null) maxAdView.destroy();
        }
        catch (Exception e)
        {
            Log.d("e", "e:" + e);
        }
        super.onDestroy();
    }

    /**
     * Saves the tapped device to the stored device list, marks it as selected and closes the
     * scanner.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (deviceAdapter == null) return;
        final BluetoothDevice device = deviceAdapter.getDevice(position);

        if (device == null) return;
        String addr = device.getAddress();//物理地址
            System.out.println("我们自己的设备的地址" + addr);

        String devName = AppUtils.getStringResource(R.string.unknown_device);

        // On Android 12+ the name is only read with BLUETOOTH_CONNECT granted; otherwise the
        // unknown-device text is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                devName = device.getName();
            }
        }
        else {
            devName = device.getName();
        }

        // The scan is stopped before saving so no results arrive while the screen finishes.
        if (scanning) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            scanning = false;
        }

        // A null or empty address ends the click without saving and keeps the screen open.
        if(addr != null){
            if(!addr.equals("")) {
                List<BleDevice> bleDevices = AppUtils.loadDevices();
                if (bleDevices == null) {
                    bleDevices = new ArrayList<BleDevice>();
                }
                // The same name is passed for both name fields, and the device is appended even
                // when its address is already saved.
                bleDevices.add(new BleDevice(devName, devName, addr));
                AppUtils.saveDevices(bleDevices);
                // The selected index points at the entry just added: with two devices saved, the
                // new one is at index 2.
                AppUtils.putPrefInt("SelectedBleDeviceIndex", bleDevices.size() - 1);

                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Handles the replies to the shared request code 333; any denied entry stops the handling
     * without scanning.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 333) {
            if (grantResults.length > 0) {
                // The loop calls scanForDevices after each granted entry and stops at the first
                // denied one; a two-entry reply with both granted starts the scan twice, the
                // second restart clearing the list.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    scanForDevices();
                }
            }
        }
    }

    /**
     * Tries to scan automatically on the first five resumes, which covers the return from a
     * permission dialog or from the location settings.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(resumeCount < 5) {
            onClickScan(null);
            resumeCount++;
        }
    }

    /**
     * Holds the devices found by the current scan and builds their list rows from name and
     * address.
     */
    private class DeviceListAdapter extends BaseAdapter {
        /**
         * These three lists are parallel: the same index refers to the same device, its signal
         * strength and its advertisement record.
         */
        private ArrayList<BluetoothDevice> devices;
        private ArrayList<Integer> rssiValues;
        private ArrayList<byte[]> scanRecords;
        private LayoutInflater inflater;

        public DeviceListAdapter() {
            super();
            devices = new ArrayList<BluetoothDevice>();
            rssiValues = new ArrayList<Integer>();
            scanRecords = new ArrayList<byte[]>();
            inflater = getLayoutInflater();
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list, so callers must pass a
         * valid list position.
         */
        private BluetoothDevice getDevice(int i) {
            return devices.get(i);
        }

        /**
         * Keeps only the first sighting of a device (compared with equals); later sightings don't
         * update its signal strength or record.
         */
        public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!devices.contains(device)) {
                devices.add(device);
                rssiValues.add(rssi);
                scanRecords.add(scanRecord);
            }
        }

        public void clear() {
            devices.clear();
            rssiValues.clear();
            scanRecords.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids change whenever the list is cleared or
            // reordered.
            return i;
        }

        /**
         * Reuses recycled row views through the ViewHolder stored in their tag, and fills in the
         * name and address.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // General ListView optimization code.
            if (view == null) {
                // Inflated without a parent, so the root layout params of the row layout are not
                // applied.
                view = inflater.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.addressView = (TextView) view.findViewById(R.id.device_address);
                viewHolder.nameView = (TextView) view.findViewById(R.id.device_name);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = devices.get(i);
            String devName = AppUtils.getStringResource(R.string.unknown_device);

            // Device names need BLUETOOTH_CONNECT on Android 12+; without it the row shows the
            // unknown-device text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                if (ContextCompat.checkSelfPermission(DeviceScanActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    devName = device.getName();
                }
            }
            else {
                devName = device.getName();
            }

            // A null or empty name also falls back to the unknown-device text.
            if (devName != null && devName.length() > 0) viewHolder.nameView.setText(devName);
            else viewHolder.nameView.setText(R.string.unknown_device);

            viewHolder.addressView.setText(device.getAddress());

            return view;
        }
    }

    /**
     * Caches the two text views of a row so getView doesn't have to search for them again.
     */
    static class ViewHolder {
        TextView nameView;
        TextView addressView;
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        // Called for every advertisement received during a scan.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Results are handed to the UI thread before touching the adapter, since its lists are
            // only read and changed there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (deviceAdapter != null) {
                        deviceAdapter.addDevice(device, rssi, scanRecord);
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Clears the list and starts a 10-second BLE scan once Location Services are on and every
     * needed permission is granted. If location is off, a dialog points to the location settings
     * instead.
     */
    private void scanForDevices() {

        if (deviceAdapter == null) {
            deviceAdapter = new DeviceListAdapter();
            setListAdapter(deviceAdapter);
        }

        if (bluetoothAdapter == null) {
            Log.e("DeviceScanActivity", "mBluetoothAdapter is null!");
            return;
        }

        // Removes any location dialog left from an earlier call so repeated scan attempts don't
        // stack dialogs.
        try {
            if (locationDialog != null) {
                if (locationDialog.isShowing()) {
                    locationDialog.dismiss();
                }
                locationDialog = null;
            }
        }
        catch (Exception ex){

        }

        // Each scan starts with an empty list; devices found by a previous scan are dropped.
        deviceAdapter.clear();
        deviceAdapter.notifyDataSetChanged();

        boolean locationNeeded = false;

        // From Android 6.0 the system location setting must be on for scan results, so it is
        // checked on those versions only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationNeeded = true;
        }

        if (!AppUtils.isLocationEnabled(this) && locationNeeded) {
            // Devices with Android 6.0 and later require certain permission to be able to scan for Bluetooth
            // devices. So we show a Dialog explaining that and direct the user to Settings if he chooses so.

            // Location Services are not enabled, we have to ask the user to enable them.

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
            {
                // Only the positive button opens the location settings; an exception while opening
                // them is ignored.
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        try {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
            };

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(AppUtils.getStringResource(R.string.location_required_message))
                    .setPositiveButton(AppUtils.getStringResource(R.string.yes), onClickListener);

            // Kept in locationDialog so the next call to scanForDevices can dismiss it.
            locationDialog = dialogBuilder.create();

            locationDialog.show();
        }
        else {

            // Permissions are checked again because this method is also reached from
            // onRequestPermissionsResult without going through onClickScan.
            boolean locPerm = false;
            boolean scanPerm = false;
            boolean bleConnectPriv = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                locPerm = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            else
            {
                locPerm = true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                scanPerm = hasPermission(Manifest.permission.BLUETOOTH_SCAN);
                bleConnectPriv = hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
            }
            else
            {
                scanPerm = true;
                bleConnectPriv = true;
            }

            // Missing any permission leaves the screen as it is with no scan and no message.
            if (locPerm && scanPerm && bleConnectPriv)
            {
                // Stops scanning after 10 seconds. An earlier scan's timeout is dropped first, so it
                // cannot end this scan early.
                handler.removeCallbacks(scanTimeout);
                // The timeout only acts while scanning is still true, so a scan already stopped by
                // a list click or onDestroy isn't stopped twice.
                handler.postDelayed(scanTimeout = new Runnable() {
                    @Override
                    public void run() {
                        if (scanning) {
                            scanning = false;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            {
                                // If the scan permission was revoked during the scan, it is
                                // requested again instead of calling stopLeScan; the flag has
                                // already been cleared.
                                if (ContextCompat.checkSelfPermission(DeviceScanActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                                    requestBluetoothScanPermission();
                                }
                                else {
                                    bluetoothAdapter.stopLeScan(leScanCallback);

                                    scanButton.setVisibility(View.VISIBLE);

                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                            else {
                                bluetoothAdapter.stopLeScan(leScanCallback);

                                scanButton.setVisibility(View.VISIBLE);

                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }, 10000);         // BLE scan timeout

                // Set before starting so the timeout, list click and onDestroy all see the scan as
                // running.
                scanning = true;

                if (scanButton != null) {
                    scanButton.setVisibility(View.INVISIBLE);
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // The deprecated LeScanCallback API delivers every result to leScanCallback until
                // stopLeScan is called with the same callback.
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        }
    }
}
