/*
 * Settings screen for one selected Bluetooth garage-door device. It edits the alias, password,
 * relay choice and pulse time, and writes each change back through AppUtils.updateSelectedDevice.
 * It can also send a new device id and password to the hardware: a bound GarageService connects by
 * address, gattReceiver waits for service discovery, sendCredentialsAndDisconnect writes an
 * 18-byte frame and unbinds a second later, and reply codes drive status messages. A Play Billing
 * client decides whether ads show; when they do, a Google banner is tried first, an AppLovin MAX
 * banner takes over when it fails, and a local fallback banner covers both failing. Timer and
 * billing callbacks reach views through runOnUiThread, and statusText and removeAdsButton take
 * turns in one spot.
 */
package com.allario.garagedoor;

import com.google.android.gms.ads.initialization.InitializationStatus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import model.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own billing purchase listener and MAX banner listener, so this instance is
 * passed to BillingClient.setListener and MaxAdView.setListener; the fields hold views found in
 * onCreate plus the connection and ad state the callbacks below share.
 */
public class SettingsActivity extends AppCompatActivity implements PurchasesUpdatedListener , MaxAdViewAdListener {
    /**
     * Created once by createAppLovinBanner and reused across reloads; it stays null until the
     * first reload, which is why every callback checks it before use.
     */
    private MaxAdView maxAdView;
    CustomEditText aliasInput;
    CustomEditText passwordInput;
    LinearLayout deviceInfoLayout;
    TextView deviceNameLabel;
    TextView addressLabel;
    Button relayFirstButton;
    Button relaySecondButton;
    Button relayBothButton;
    SeekBar pulseSeekBar;
    TextView progressLabel;
    TextView statusText;
    /**
     * Device id and password typed in the change dialog, kept until services are discovered so
     * sendCredentialsAndDisconnect can build the frame; pendingPassword is also copied into
     * settings when the device answers with the acceptance code.
     */
    String pendingDeviceId;
    String pendingPassword;
    /**
     * The selected device as returned by AppUtils.getSelectedDevice and reloaded in
     * refreshDeviceUi; null means no device is selected, which hides the info panel and stops
     * connectWithCredentials from binding.
     */
    BleDevice settings;
    /**
     * Set from the binder in onServiceConnected and cleared in disconnectGarageService; non-null
     * means this activity holds a binding.
     */
    private GarageService garageService;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The single pending connect timeout; connectWithCredentials replaces it and
     * sendCredentialsAndDisconnect cancels it once services are discovered.
     */
    Timer timeoutTimer;
    RelativeLayout adContainer;
    /**
     * Replaced by a new AdView on each reloadAdView call, so any reference taken earlier points to
     * a view that is no longer in the layout.
     */
    AdView adView;
    RelativeLayout contentLayout;
    RelativeLayout fallbackBanner;
    ImageView logoImage;
    private Button removeAdsButton;
    private BillingClient billingClient;
    private String logTag = "SettingsActivity";
    /**
     * Written only by gattReceiver: true after services are discovered, false after a disconnect;
     * sendCredentialsAndDisconnect refuses to write unless it is true.
     */
    private boolean isConnected = false;
    /**
     * Main-looper handler used for the billing reconnect and for MAX load polling; onDestroy
     * removes all pending callbacks on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets only the first billing disconnect clear the purchase flag and show ads; nothing in this
     * class sets it back to true, while reconnect attempts keep being scheduled.
     */
    boolean billingRetryAllowed = true;

    /**
     * Asks only for BLUETOOTH_CONNECT, and only when it is not granted yet, with request code 222
     * that onRequestPermissionsResult matches; when nothing is missing no dialog appears.
     */
    private void requestBluetoothConnectPermission() {
        int permissionState = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
        ArrayList<String> permissions = new ArrayList<>();
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        String[] permissionArray = new String[permissions.size()];
        if (!permissions.isEmpty()) {
            requestPermissions(
                    permissions.toArray(permissionArray),
                    222);
        }
    }

    /**
     * Stores the credentials, arms an 8000 ms timeout and binds the service; the rest of the
     * exchange runs through gattReceiver. Without a selected device it only shows the not-found
     * message. The strings must hold at least 8 characters, because sendCredentialsAndDisconnect
     * reads indexes 0 to 7 of each.
     */
    private void connectWithCredentials(String deviceId, String password) {
        pendingDeviceId = deviceId;
        pendingPassword = password;
        hideStatusMessage();

        if (settings != null) {
            // Cancel any earlier timeout first, so a second attempt within 8 s is not cut short by
            // the first attempt's timer.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread; onConnectTimeout posts its view work to the main
                    // thread.
                    onConnectTimeout();
                }
            }, 8000);
            bindGarageService();
        } else {
            showStatusMessage(AppUtils.getStringResource(R.string.deviceNotFound));
        }
    }

    /**
     * With refresh true, AppLovin is also initialized and the AdView is rebuilt and reloaded. With
     * false, only visibility changes, which is what the in-app notification uses.
     */
    private void updateAdVisibility(final boolean refresh) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The purchase flag takes precedence over refresh: when it is set, ads are hidden
                // and nothing is reloaded.
                if (AppUtils.removeAdsPurchased) {
                    hideAds();
                } else {
                    if (adContainer != null) adContainer.setVisibility(View.VISIBLE);
                    if (adView != null) adView.setVisibility(View.VISIBLE);
                    if (removeAdsButton != null) removeAdsButton.setVisibility(View.VISIBLE);
                    if (refresh) {
                        // scheduleAdLoad polls AppUtils.appLovinInitialized before loading the MAX
                        // banner, so initialisation is started here, ahead of the reload that
                        // creates that banner.
                        AppUtils.initAppLovin();
                        reloadAdView();
                    }
                }
            }
        });
    }

    /**
     * On Android 12 and later a missing BLUETOOTH_CONNECT stops here with a toast and a permission
     * request, and the timeout already armed by connectWithCredentials later reports the failure.
     */
    private void bindGarageService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                android.widget.Toast.makeText(this, AppUtils.getStringResource(R.string.VS_permission_is_required), android.widget.Toast.LENGTH_SHORT).show();
                requestBluetoothConnectPermission();
                return;
            }
        }
        Intent intent = new Intent(this, GarageService.class);
        // bindService is asynchronous, so on a first bind garageService is still null and the
        // connect call comes from onServiceConnected instead of the block below.
        Log.d(logTag, "Try to bindService=" + bindService(intent, garageConnection, Context.BIND_AUTO_CREATE));
        // Connect is issued directly here only when a service is already bound from an earlier
        // attempt.
        if (garageService != null && settings != null) {
            boolean result = garageService.connect(settings.getAddress());
            Log.d(logTag, "Connect request result=" + result);
        }
    }

    /**
     * Picks the message by whether a device is selected, then unbinds on the main thread; it runs
     * only when sendCredentialsAndDisconnect did not cancel the timer first.
     */
    private void onConnectTimeout() {
        if (settings == null) showStatusMessage(AppUtils.getStringResource(R.string.notPairedTimeout));
        else showStatusMessage(AppUtils.getStringResource(R.string.deviceNotFound));
        runOnUiThread(() -> disconnectGarageService());
    }

    /**
     * Unbinds only while a service reference is held, so a second call does nothing; the reference
     * is cleared even if unbindService throws.
     */
    private void disconnectGarageService() {
        if (garageService != null) {
            try {
                unbindService(garageConnection);
            } catch (Exception e) {
                Log.d("e", "e:" + e);
            }
            garageService = null;
        }
        Log.d(logTag, "We are in disconnectFromDevice");
    }

    /**
     * Returns an anchored adaptive banner size for the current orientation, with the width given
     * in dp. On Android 11 and later the width is the window bounds minus the left and right
     * system bar insets; before that it is the display width. Example: 1080 px with no insets at
     * density 2.625 gives 411.43, which truncates to 411 dp.
     */
    private com.google.android.gms.ads.AdSize getBannerAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        android.util.DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        float adWidthPixels = displayMetrics.widthPixels;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.view.WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            adWidthPixels = windowMetrics.getBounds().width();
            android.graphics.Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(android.view.WindowInsets.Type.systemBars());
            int insetsWidth = (insets.left + insets.right);
            adWidthPixels -= insetsWidth;
        }
        int adWidth = (int) (adWidthPixels / density);
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Counterpart of showStatusMessage: hides the text and brings back the remove-ads button
     * unless the purchase flag is set, since both use the same area.
     */
    private void hideStatusMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setVisibility(View.INVISIBLE);
                if (!AppUtils.removeAdsPurchased) removeAdsButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Rebuilds the Google banner from scratch. The old view is removed and destroyed, and a new
     * one with the same layout params and id goes into the same parent, so the MAX banner can copy
     * those params next. Any exception is swallowed, including a parent that is not a
     * RelativeLayout.
     */
    private void reloadAdView() {
        try {
            if (adView != null) {
                if (!AppUtils.removeAdsPurchased) {
                    updateAdContainerHeight();
                    com.google.android.gms.ads.AdSize adSize = getBannerAdSize();

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                    RelativeLayout adParentContainer = (RelativeLayout) adView.getParent();
                    adParentContainer.removeView(adView);

                    adView.destroy();
                    adView = null;

                    adView = new AdView(SettingsActivity.this);
                    adView.setAdSize(adSize);
                    adView.setAdUnitId(
                            getString(R.string.adUnitTest));
                    adView.setId(R.id.adViewSpace);
                    adView.setLayoutParams(layoutParams);
                    adParentContainer.addView(adView);
                    // Listener for the Google banner: a successful load hides both the fallback
                    // and MAX, and a failure falls back and starts a MAX load.
                    adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdClosed() {

                        }

                        @Override
                        public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                            // A visible MAX banner already fills the slot, so nothing changes;
                            // otherwise the fallback is shown and a MAX load is polled for. With
                            // no MAX view at all, only the fallback appears.
                            if (maxAdView != null) {
                                if(maxAdView.getVisibility() != View.VISIBLE) {
                                    showFallbackBanner();
                                    scheduleAdLoad();
                                }
                            } else {
                                showFallbackBanner();
                            }

                        }

                        @Override
                        public void onAdClicked() {

                        }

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
                    });
                    // Called after the new AdView is in place, because it copies that view's
                    // layout params.
                    createAppLovinBanner();

                    ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
                    // No load is requested until the consent SDK allows ads; onCreate initialises
                    // MobileAds under the same check.
                    if (consentInformation.canRequestAds()) {
                        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Creates the MAX banner once, hidden, inside adContainer with the Google banner's layout
     * params; later calls only copy the current params across. Only the MAX onAdLoaded callback
     * makes it visible.
     */
    private void createAppLovinBanner() {
        try {


            if (maxAdView == null && !AppUtils.removeAdsPurchased) {
                // This unit id string must match the checks in onAdLoaded and onAdLoadFailed,
                // which ignore events for any other unit.
                maxAdView = new MaxAdView("YOUR_MAX_BANNER_AD_UNIT_ID", this);
                maxAdView.setListener(this);
                maxAdView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                maxAdView.setLayoutParams(layoutParams);
                maxAdView.setVisibility(View.GONE);
                adContainer.addView(maxAdView);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                maxAdView.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Looks up both inputs and wires the keyboard Done action to drop focus, hide the keyboard and
     * commit the field; the focus and text listeners do nothing.
     */
    private void setupEditTextListeners() {
        aliasInput = (CustomEditText) findViewById(R.id.deviceIpInput);
        aliasInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    aliasInput.clearFocus();
                    // Moving focus to the info panel means onBackPressed no longer treats the
                    // field as being edited.
                    deviceInfoLayout.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(aliasInput.getWindowToken(), 0);
                    }
                    commitAlias();
                    handled = true;
                }
                return handled;
            }
        });

        aliasInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        aliasInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordInput = (CustomEditText) findViewById(R.id.devicePasswordInput);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    passwordInput.clearFocus();
                    deviceInfoLayout.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                    }
                    commitPassword();
                    handled = true;
                }
                return handled;
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Sets AppUtils.removeAdsPurchased and refreshes the ads. With an OK result and purchases
     * given, they go to AppUtils.handlePurchases; with none, as on setup, the owned in-app
     * purchases are queried. Any other result, an empty owned list or an exception clears the
     * flag, so ads show.
     */
    private void handlePurchases(BillingResult billingResult, List<Purchase> purchases) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (billingClient != null) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (purchases != null && purchases.size() > 0) {
                                AppUtils.handlePurchases(purchases, billingClient);
                                updateAdVisibility(true);
                            } else {
                                // The query answers on a billing thread, hence the second hop to
                                // the UI thread.
                                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult queryResult, List<Purchase> list) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // An empty owned list clears the flag, so having no
                                                // owned purchase ends with ads shown.
                                                if (list.size() > 0) {
                                                    AppUtils.handlePurchases(list, billingClient);
                                                    updateAdVisibility(true);
                                                } else {
                                                    Log.d("init Iap", "Purchase list is empty (1)");
                                                    AppUtils.removeAdsPurchased = false;
                                                    updateAdVisibility(true);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            Log.d("init Iap", "billingClient == null (1)");
                            AppUtils.removeAdsPurchased = false;
                            updateAdVisibility(true);
                        }
                    } else {
                        AppUtils.removeAdsPurchased = false;
                        updateAdVisibility(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.removeAdsPurchased = false;
                    updateAdVisibility(true);
                }
            }
        });
    }

    /**
     * Maps slider progress to pulse seconds as (progress + 2) / 10, so progress 0 gives 0.2 and
     * progress 8 gives 1.0; refreshDeviceUi applies the inverse. Only moves made by the user
     * change settings, and the value is saved once, when the touch ends.
     */
    private void setupSeekBar() {
        pulseSeekBar = (SeekBar) findViewById(R.id.pulseSeekBar);
        pulseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (settings != null) {
                        settings.setPulseTime((progress + 2) / 10f);
                        updateProgressLabel();
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves on release rather than on every step; with no selected device it still
                // calls updateSelectedDevice with null.
                AppUtils.updateSelectedDevice(settings);
            }
        });
    }

    /**
     * Queries the single "com.allario.garagedoor.removeads" in-app product and starts the purchase
     * flow with the first result. An empty result does nothing. The outcome arrives through the
     * purchase callback onPurchasesUpdated(...).
     */
    private void launchRemoveAdsPurchase() {
        com.google.common.collect.ImmutableList productList = com.google.common.collect.ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId(
                        "com.allario.garagedoor.removeads").setProductType(BillingClient.ProductType.INAPP).build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams
                        .newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // Only the first product returned is used; an empty list starts no purchase flow.
                if (productDetailsList.size() > 0) {
                    ProductDetails productDetails = productDetailsList.get(0);
                    if (productDetails != null) {
                        com.google.common.collect.ImmutableList productDetailsParamsList =
                                com.google.common.collect.ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .build());
                        BillingFlowParams billingFlowParams =
                                BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                        // Launch the billing flow
                        billingClient.launchBillingFlow(SettingsActivity.this, billingFlowParams);
                    }
                }
            }
        });
    }

    private static void onMobileAdsInitialized(InitializationStatus mobileAdsInitializationStatus) {
    }

    /**
     * Loads the MAX banner once AppLovin is initialised and the view exists; until then it
     * re-posts itself every 1000 ms. Inside the lambda, this is the enclosing Runnable, so the
     * same check repeats. The polling ends through removeCallbacksAndMessages in onDestroy.
     */
    private void scheduleAdLoad() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.appLovinInitialized && maxAdView != null) {
                    maxAdView.loadAd();
                } else {
                    mainHandler.postDelayed(() -> this.run(), 1000);
                }
            }
        });
    }

    /**
     * Binding callback: once the service starts without error it connects to the selected device's
     * address, and a failed initialisation shows the not-found message. Unexpected disconnects are
     * ignored, so garageService keeps its last value.
     */
    private final ServiceConnection garageConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            garageService = ((GarageService.LocalBinder) service).getService();
            if (garageService != null) {
                if (!garageService.failedToInitialize()) {
                    // Automatically connects to the device upon successful start-up initialization.
                    if (settings != null) {
                        garageService.connect(settings.getAddress());
                        Log.d(logTag, "mGarageService is okay");
                    }
                } else {
                    Log.e(logTag, "Unable to initialize Bluetooth");
                    showStatusMessage(AppUtils.getStringResource(R.string.deviceNotFound));
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so GATT events are only handled while the
     * screen is visible. Any exception inside is swallowed.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                // The link is up but services are not discovered yet; the write waits for
                // discovery.
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    // only gatt, just wait
                    Log.d(logTag, "Only gatt, just wait");
                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    isConnected = false;
                    Log.d(logTag, "Disconnected from the device");
                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    isConnected = true;
                    Log.d(logTag, "Connected to the device");
                    // Discovery is the point where writing becomes possible, so the credentials
                    // are sent from here.
                    sendCredentialsAndDisconnect();
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    Log.d(logTag, "Receive data");
                    final String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                    String result = "";
                    try {
                        // Re-reads each char as one byte and pairs the bytes as little-endian
                        // UTF-16 units; for example, chars 0x41 and 0x00 become the single unit
                        // 0x0041. A null extra throws here, is logged, and leaves result empty.
                        result = new String(data.getBytes("ISO8859_1"), "UTF-16LE");
                    } catch(Exception ex){
                        Log.d("e", "e:" + ex);
                    }
                    if (data != null) {
                        Log.d(logTag, "Receive data: " + result);
                    }
                    // The check asks whether the reply holds the code, so an empty or short reply
                    // matches none of the three.
                    if (result.contains("\u3f3f\u3f0e")) {
                        // Correct password
                        showStatusMessage(AppUtils.getStringResource(R.string.VS_pw_is_correct));
                    }
                    // The checks are independent, so a reply holding more than one code runs every
                    // matching branch.
                    if (result.contains("\u3f3f\u3f0d")) {
                        // Incorrect password
                        showStatusMessage(AppUtils.getStringResource(R.string.VS_pw_is_incorrect));
                    }
                    // This reply makes the pending password the stored one: it is saved, the
                    // screen is reloaded, and a dialog shows the new value. A null settings throws
                    // here and is swallowed by the outer catch.
                    if (result.contains("\u3f3f\u3f0c")) {
                        settings.setPassword(pendingPassword);
                        AppUtils.updateSelectedDevice(settings);
                        refreshDeviceUi();
                        final AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
                        alertDialog.setTitle(AppUtils.getStringResource(R.string.VS_pw) + " " + settings.getPassword());
                        alertDialog.setMessage(AppUtils.getStringResource(R.string.VS_the_device_takes_over_the_password));
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, AppUtils.getStringResource(R.string.VS_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Receives results from the billing flow; handlePurchases does the work and posts to the UI
     * thread again itself.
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
     * Empty input restores the device's name, not its alias; non-empty input is trimmed and saved
     * as the alias. The save runs even when no device is selected, and exceptions are only logged.
     */
    private void commitAlias() {
        try {
            if (aliasInput.getText() != null) {

                if (aliasInput.getText().length() == 0) {
                    if (settings != null) {
                        aliasInput.setText(settings.getName().trim());
                    }
                } else if (settings != null) {
                    aliasInput.setText(aliasInput.getText().toString().trim());
                    settings.setAlias(aliasInput.getText().toString().trim());
                }
            }

            AppUtils.updateSelectedDevice(settings);

        } catch (Exception ex) {
            Log.d("e", "e:" + ex);
        }
    }

    /**
     * Accepts passwords of 8 or more characters and stores them untrimmed. Empty or shorter input
     * reverts to the stored password, or to the default string when no device is selected, and
     * shorter input also shows the error. Example: 1234567 has 7 characters, so it is rejected.
     * Focus then moves to the info panel.
     */
    private void commitPassword() {
        if (passwordInput.getText() != null) {

            if (passwordInput.getText().length() == 0) {
                if (settings != null) {
                    passwordInput.setText(settings.getPassword().trim());
                }
                else
                {
                    passwordInput.setText(AppUtils.getStringResource(R.string.defaultPwTesting));
                }
            }
            else if(passwordInput.getText().length() < 8)
            {
                showStatusMessage(AppUtils.getStringResource(R.string.InvalidPwError));
                if (settings != null) {
                    passwordInput.setText(settings.getPassword().trim());
                }
                else
                {
                    passwordInput.setText(AppUtils.getStringResource(R.string.defaultPwTesting));
                }
            } else {
                if (settings != null) {
                    settings.setPassword(passwordInput.getText().toString());
                }
            }
        }
        AppUtils.updateSelectedDevice(settings);

        aliasInput.clearFocus();
        passwordInput.clearFocus();
        deviceInfoLayout.requestFocus();
    }

    /**
     * Sizes adContainer to the adaptive banner height in pixels at full width; its layout params
     * must be LinearLayout params or the cast fails.
     */
    private void updateAdContainerHeight() {
        com.google.android.gms.ads.AdSize adSize = getBannerAdSize();
        float density = getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
        // Scales the value from getHeight() by density and rounds to the nearest pixel. For example, 50 at
        // density 2.625 gives 131.25 + 0.5, which becomes 131.
        layoutParams.height = (int) (adSize.getHeight() * density + 0.5f);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        adContainer.setLayoutParams(layoutParams);
    }

    /**
     * Actions posted by the service, plus the system UUID action; gattReceiver handles the four
     * GATT actions and has no branch for the UUID one.
     */
    private static IntentFilter createBluetoothIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("android.bluetooth.device.action.UUID");
        return intentFilter;
    }

    /**
     * Writes the frame with the new id and password, then unbinds after 1000 ms, which gives the
     * device's reply time to reach gattReceiver. The timeout is cancelled first so it cannot
     * report a failure during that second.
     */
    private void sendCredentialsAndDisconnect() {
        if (!isConnected) {
            showStatusMessage(AppUtils.getStringResource(R.string.deviceNotFound));
            return;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        if (settings != null) {
            // Only slots 1 to 16 are overwritten: slots 1 to 8 take the low byte of the first
            // eight id characters, slots 9 to 16 take those of the password, and the first and
            // last bytes stay as written. Shorter strings throw StringIndexOutOfBoundsException,
            // which gattReceiver's catch swallows.
            byte[] byteData = {(byte) 0xc5, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, (byte) 0xaa};
            String devId = pendingDeviceId;
            String pwd = pendingPassword;
            byteData[1] = (byte) devId.charAt(0);
            byteData[2] = (byte) devId.charAt(1);
            byteData[3] = (byte) devId.charAt(2);
            byteData[4] = (byte) devId.charAt(3);
            byteData[5] = (byte) devId.charAt(4);
            byteData[6] = (byte) devId.charAt(5);
            byteData[7] = (byte) devId.charAt(6);
            byteData[8] = (byte) devId.charAt(7);

            byteData[9] = (byte) pwd.charAt(0);
            byteData[10] = (byte) pwd.charAt(1);
            byteData[11] = (byte) pwd.charAt(2);
            byteData[12] = (byte) pwd.charAt(3);
            byteData[13] = (byte) pwd.charAt(4);
            byteData[14] = (byte) pwd.charAt(5);
            byteData[15] = (byte) pwd.charAt(6);
            byteData[16] = (byte) pwd.charAt(7);

            try {
                if (garageService != null) garageService.writeData(byteData);
            } catch (Exception ex) {
                Log.d("e", "e:" + ex);
            }
        }
        // The delayed unbind runs even when settings is null, so every call that passes the
        // isConnected check drops the binding.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        disconnectGarageService();
                    }
                });
            }
        }, 1000);
    }

    /**
     * Last fallback for the ad slot: the local banner replaces both networks, and MAX auto-refresh
     * is stopped so that banner does not come back on its own.
     */
    private void showFallbackBanner() {
        if (fallbackBanner != null) fallbackBanner.setVisibility(View.VISIBLE);
        if (adView != null) adView.setVisibility(View.GONE);
        if (maxAdView != null) {
            maxAdView.stopAutoRefresh();
            maxAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Request code 1 is also used for the Bluetooth enable request in onResume; after returning,
     * onResume reloads the selected device through refreshDeviceUi.
     */
    private void openDeviceScan() {
        try {
            Intent myIntent = new Intent(SettingsActivity.this, DeviceScanActivity.class);
            SettingsActivity.this.startActivityForResult(myIntent, 1);
        } catch (Exception ex) {

        }
    }

    /**
     * Reloads the selected device and copies it into the views; with none, only the info panel is
     * hidden. All three relay buttons are reset first, then relay 1 or 2 highlights its own button
     * and any other value highlights the both button. The slider uses the inverse of the seek bar
     * mapping, (int)(10 * pulse - 2), so 1.0 s gives 8, truncated toward zero.
     */
    private void refreshDeviceUi() {
        settings = AppUtils.getSelectedDevice();
        if (settings != null) {
            deviceInfoLayout.setVisibility(View.VISIBLE);
            deviceNameLabel.setText(settings.getName());
            aliasInput.setText(settings.getAlias());
            aliasInput.clearFocus();
            passwordInput.setText(settings.getPassword());
            passwordInput.clearFocus();
            addressLabel.setText(settings.getAddress());
            deviceInfoLayout.requestFocus();

            relayFirstButton.setBackgroundResource(R.color.rounded_button_second);
            relayFirstButton.setTextColor(ContextCompat.getColor(this, R.color.green));
            relaySecondButton.setBackgroundResource(R.color.rounded_button_second);
            relaySecondButton.setTextColor(ContextCompat.getColor(this, R.color.green));
            relayBothButton.setBackgroundResource(R.color.rounded_button_second);
            relayBothButton.setTextColor(ContextCompat.getColor(this, R.color.green));
            if (settings.getRelay() == 1) {
                relayFirstButton.setBackgroundResource(R.color.green);
                relayFirstButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else if (settings.getRelay() == 2) {
                relaySecondButton.setBackgroundResource(R.color.green);
                relaySecondButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                relayBothButton.setBackgroundResource(R.color.green);
                relayBothButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            }

            int sliderValue = (int) ((10.0f * settings.getPulseTime()) - 2.0f);
            pulseSeekBar.setProgress(sliderValue);

            // Keeps pendingPassword equal to the stored password until connectWithCredentials sets
            // a new one.
            pendingPassword = settings.getPassword();

            updateProgressLabel();
        } else {
            deviceInfoLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the text in place of the remove-ads button and hides it again 2800 ms later through
     * hideStatusMessage; each call starts its own Timer, which cancels itself after it fires.
     */
    private void showStatusMessage(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(message);
                statusText.setVisibility(View.VISIBLE);
                removeAdsButton.setVisibility(View.INVISIBLE);
            }
        });
        // Hide the message again after a short delay
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideStatusMessage();
                timer.cancel();
            }
        }, 2800);
    }

    @SuppressLint("SetTextI18n")
    private void updateProgressLabel() {
        float pulseTimeValue = settings.getPulseTime();
        String pulseTimeText = AppUtils.formatFloat(pulseTimeValue, 1);
        progressLabel.setText(AppUtils.getStringResource(R.string.pulse_time) + ": " + pulseTimeText);
    }

    /**
     * Builds a new client with this activity as the purchase listener and connects it. When setup
     * finishes, the result goes to handlePurchases with no purchases, which triggers the
     * owned-purchase query. Each disconnect schedules another initBillingClient after 2000 ms,
     * which replaces the client.
     */
    public void initBillingClient() {
        billingClient = BillingClient
                .newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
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
                if (billingRetryAllowed) {
                    billingRetryAllowed = false;
                    AppUtils.removeAdsPurchased = false;
                    updateAdVisibility(true);
                }
                // Inside the lambda, this is the state listener, whose retryBillingSetup just
                // rebuilds the client.
                mainHandler.postDelayed(() -> this.retryBillingSetup(), 2000);
            }

            private void retryBillingSetup() {
                initBillingClient();
            }
        });
    }

    /**
     * Starts the purchase only when the client is ready; otherwise, or on any exception such as a
     * client not built yet, it shows the noIapGoogle alert.
     */
    public void buttonIapRemoveAdsClicked(View v) {
        try {
            if (billingClient.isReady()) {
                launchRemoveAdsPurchase();
            } else {
                AppUtils.showAlertDialog(SettingsActivity.this, AppUtils.getStringResource(R.string.noIapGoogleFile), AppUtils.getStringResource(R.string.noIapGoogle));
            }
        } catch (Exception ex) {
            AppUtils.showAlertDialog(SettingsActivity.this, AppUtils.getStringResource(R.string.noIapGoogleFile), AppUtils.getStringResource(R.string.noIapGoogle));
            ex.printStackTrace();
        }
    }

    /**
     * Acts only for this banner's unit id. While ads are allowed, the MAX banner replaces the
     * Google one and the fallback and resumes auto-refresh; if the purchase flag was set in the
     * meantime, everything is hidden instead.
     */
    @Override
    public void onAdLoaded(MaxAd maxAd) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (maxAd.getAdUnitId().equals("YOUR_MAX_BANNER_AD_UNIT_ID")) {
                    Log.d("Info:", "AppLovin: didLoadAd Banner");
                    if (AppUtils.removeAdsPurchased == true) {
                        hideAds();

                    } else {
                        if (adView != null) adView.setVisibility(View.GONE);
                        if (fallbackBanner != null) fallbackBanner.setVisibility(View.GONE);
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
     * A failed MAX load for this unit shows the fallback, unless ads were removed in the meantime.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adUnitId.equals("YOUR_MAX_BANNER_AD_UNIT_ID")) {
                    Log.d("Info:", "AppLovin Banner: onAdLoadFailed: " + maxError.getMessage());
                    if (AppUtils.removeAdsPurchased == true) {
                        hideAds();

                    } else {
                        showFallbackBanner();
                    }
                }
            }
        });
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        Log.d("Info:", "AppLovin: onAdDisplayFailed: " + maxError.getMessage());
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {

    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {

    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {

    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {

    }

    @Override
    public void onAdHidden(MaxAd maxAd) {

    }

    /**
     * Hides every ad surface and the remove-ads button, and stops MAX refresh; the views stay in
     * place, so a later updateAdVisibility can show them again.
     */
    private void hideAds() {
        if (adContainer != null) adContainer.setVisibility(View.GONE);
        if (adView != null) adView.setVisibility(View.GONE);
        if (removeAdsButton != null) removeAdsButton.setVisibility(View.GONE);
        if (fallbackBanner != null) fallbackBanner.setVisibility(View.GONE);
        if (maxAdView != null) {
            maxAdView.stopAutoRefresh();
            maxAdView.setVisibility(View.GONE);
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Overrides

    @Override
    public void onBackPressed() {
        // While either field is being edited, back commits both and keeps the screen open; the
        // next press leaves normally.
        if (aliasInput.hasFocus() || passwordInput.hasFocus()) {
            aliasInput.clearFocus();
            passwordInput.clearFocus();
            deviceInfoLayout.requestFocus();
            commitAlias();
            commitPassword();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Binds the views, wires the inputs and the seek bar, opens the scan screen if asked,
     * initialises Mobile Ads when consent allows, and sets up the ad area and the logo. Without a
     * Bluetooth adapter it returns before registering messageReceiver and starting billing, so the
     * ad refresh that the billing result drives does not start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingsview);
        AppUtils.setAppContext(this.getApplicationContext());
        removeAdsButton = findViewById(R.id.removeAdsButtonMainView);
        if (removeAdsButton != null) removeAdsButton.setVisibility(View.GONE);
        deviceInfoLayout = (LinearLayout) findViewById(R.id.deviceInfoLayout);
        deviceNameLabel = (TextView) findViewById(R.id.deviceNameLabel);
        addressLabel = (TextView) findViewById(R.id.deviceIdLabel);
        relayFirstButton = findViewById(R.id.relayFirstButton);
        relaySecondButton = findViewById(R.id.relaySecondButton);
        relayBothButton = findViewById(R.id.relayBothButton);
        progressLabel = findViewById(R.id.progressLabel);

        statusText = (TextView) findViewById(R.id.statusText);
        statusText.setVisibility(View.INVISIBLE);
        setupSeekBar();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setupEditTextListeners();

        // Callers can have the scan screen open at once through the SHOW_DEVICE_SCAN extra.
        if (getIntent().getBooleanExtra("SHOW_DEVICE_SCAN", false)) {
            openDeviceScan();
        }
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        if (consentInformation.canRequestAds()) {
            MobileAds.initialize(this, initializationStatus -> onMobileAdsInitialized(initializationStatus));
        }
        adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        adView = (AdView) findViewById(R.id.adViewSpace);
        fallbackBanner = (RelativeLayout) findViewById(R.id.fallbackBanner);
        logoImage = (ImageView) findViewById(R.id.logoImage);

        adContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        if (AppUtils.removeAdsPurchased == true) {
            adContainer.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
        }
        Resources resources = this.getResources();
        // The logo is looked up by the drawable name held in the privImg string resource.
        int imageId = resources.getIdentifier(AppUtils.getStringResource(R.string.privImg), "drawable", this.getPackageName());
        Drawable drawable = resources.getDrawable(imageId);
        if (drawable != null) {
            logoImage.setImageDrawable(drawable);
        }
        contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        // Reloads the ads when the content area changes size after a first layout. The first
        // layout has an old size of zero and is skipped, and new sizes of 20 px or less are
        // ignored. Example: rotating from 1080x1920 to 1920x1080 triggers a reload.
        contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int oldWidth = oldRight - oldLeft;
                int oldHeight = oldBottom - oldTop;

                if (v.getWidth() != oldWidth || v.getHeight() != oldHeight) {
                    if (v.getWidth() > 20 && v.getHeight() > 20 && oldWidth > 0 && oldHeight > 0) {
                        updateAdVisibility(true);
                    }
                }
            }
        });
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        hideStatusMessage();
        // Listens for in-app broadcasts on the VSNotificationCenter action; onDestroy unregisters
        // it.
        ContextCompat.registerReceiver(this, messageReceiver, new IntentFilter("VSNotificationCenter"), ContextCompat.RECEIVER_NOT_EXPORTED);
        initBillingClient();
    }

    /**
     * Pairs with the registration in onStart; the catch covers unregistering a receiver that was
     * not registered.
     */
    @Override
    protected void onStop() {
        try {
            unregisterReceiver(gattReceiver);
        } catch (Exception ex) {
            Log.d("e", "e:" + ex);
        }

        super.onStop();
    }

    /**
     * Only the VSCheckIapStateNotification message does anything, and it updates visibility
     * without reloading; a missing message makes equals throw, which is swallowed.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String message = intent.getStringExtra("message");
                        android.util.Log.d("receiver", "Got message: " + message);
                        // Process the message here
                        if (message.equals("VSCheckIapStateNotification")) {
                            updateAdVisibility(false);
                        }

                    } catch (Exception ex) {

                    }
                }
            });
        }
    };

    /**
     * Cancels pending handler work, destroys both banners and unbinds; one try covers every step,
     * so an exception in an early step skips the ones after it.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(messageReceiver);
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
            if (adView != null) adView.destroy();
            if (maxAdView != null) maxAdView.destroy();
            disconnectGarageService();
        } catch (Exception ex) {
            Log.d("e", "e:" + ex);
        }
        super.onDestroy();
    }

    public void onClickScanDevice(View v) {
        openDeviceScan();
    }

    /**
     * After the user confirms, removes the selected device; refreshDeviceUi then finds none and
     * hides the info panel.
     */
    public void onClickDeleteDevice(View v) {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(R.string.areYouSureDeleteDevice)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.yesDeleteDevice, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppUtils.removeSelectedDevice();
                        refreshDeviceUi();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    public void onClickGoBack(View v) {
        this.finish();
    }

    public void onClickAbout(View v) {
        try {
            Intent myIntent = new Intent(SettingsActivity.this, AboutActivity.class);
            SettingsActivity.this.startActivityForResult(myIntent, 2);

        } catch (Exception ex) {

        }
    }

    /**
     * On Android 12 and later a missing BLUETOOTH_CONNECT stops before the dialog. Otherwise it
     * builds a dialog with numeric id and password fields, each capped at 8 characters by one
     * shared length filter. Saving needs exactly 8 characters in both, or the error message shows
     * and nothing is sent.
     */
    @SuppressLint("SetTextI18n")
    public void onClickChangePassword(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                android.widget.Toast.makeText(this, AppUtils.getStringResource(R.string.VS_permission_is_required), android.widget.Toast.LENGTH_SHORT).show();
                requestBluetoothConnectPermission();
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(AppUtils.getStringResource(R.string.InvalidPwError));

        final EditText deviceIdInputEdit = new EditText(SettingsActivity.this);
        final EditText passwordInputEdit = new EditText(SettingsActivity.this);
        deviceIdInputEdit.setMaxLines(1);
        passwordInputEdit.setMaxLines(1);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(8);
        deviceIdInputEdit.setFilters(filterArray);
        passwordInputEdit.setFilters(filterArray);
        deviceIdInputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordInputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        TextView deviceIdInputLabel = new TextView(SettingsActivity.this);
        deviceIdInputLabel.setText(AppUtils.getStringResource(R.string.deviceId) + " ");

        TextView passwordInputLabel = new TextView(SettingsActivity.this);
        passwordInputLabel.setText(AppUtils.getStringResource(R.string.VS_pw) + " ");

        LinearLayout layout = new LinearLayout(SettingsActivity.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AppUtils.dpToPx(20), AppUtils.dpToPx(20), AppUtils.dpToPx(20), 0);
        LinearLayout containerContent = new LinearLayout(SettingsActivity.this);
        LinearLayout containerSwitch = new LinearLayout(SettingsActivity.this);
        containerContent.setOrientation(LinearLayout.HORIZONTAL);
        containerSwitch.setOrientation(LinearLayout.HORIZONTAL);
        containerContent.addView(deviceIdInputLabel);
        containerContent.addView(deviceIdInputEdit);
        containerSwitch.addView(passwordInputLabel);
        containerSwitch.addView(passwordInputEdit);

        layout.addView(containerContent);
        layout.addView(containerSwitch);

        builder.setView(layout);
        deviceIdInputEdit.setMinimumWidth(200);
        passwordInputEdit.setMinimumWidth(200);

        builder.setPositiveButton(AppUtils.getStringResource(R.string.VS_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String idInputString = deviceIdInputEdit.getText().toString();
                String passwordInputString = passwordInputEdit.getText().toString();
                // Example: id 12345678 with password 87654321 passes, while 1234 fails. Exactly 8
                // matters because sendCredentialsAndDisconnect reads characters 0 to 7 of each.
                if (idInputString.length() == 8 && passwordInputString.length() == 8) {
                    connectWithCredentials(idInputString, passwordInputString);
                } else {
                    showStatusMessage(AppUtils.getStringResource(R.string.InvalidPwError));
                }
            }
        });
        builder.setNegativeButton(AppUtils.getStringResource(R.string.VS_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    /**
     * Opens the privUrl string through ACTION_VIEW; a failure to start an activity for it is
     * ignored.
     */
    public void onClickPrivateBanner(View v) {
        try {
            startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(AppUtils.getStringResource(R.string.privUrl))));
        } catch (Exception ex) {

        }
    }

    /**
     * Relay choices are stored as 1, 2 and 3; refreshDeviceUi treats any value other than 1 or 2
     * as both.
     */
    public void onClickRelayFirst(View v) {
        if (settings != null) {
            settings.setRelay(1);
            AppUtils.updateSelectedDevice(settings);
            refreshDeviceUi();
        }
    }

    public void onClickRelaySecond(View v) {
        if (settings != null) {
            settings.setRelay(2);
            AppUtils.updateSelectedDevice(settings);
            refreshDeviceUi();
        }
    }

    public void onClickRelayBoth(View v) {
        if (settings != null) {
            settings.setRelay(3);
            AppUtils.updateSelectedDevice(settings);
            refreshDeviceUi();
        }
    }

    /**
     * Only request code 222 is examined; the loop returns at the first denial, and nothing follows
     * a full grant either, so the user repeats the action that asked for the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 222) {
            if (grantResults.length > 0) {
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start and removed in onStop.
        ContextCompat.registerReceiver(this, gattReceiver, createBluetoothIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * When Bluetooth is off, it asks the user to enable it and also calls enable() directly, each
     * inside its own catch. On Android 12 and later a missing BLUETOOTH_CONNECT returns early,
     * which also skips refreshDeviceUi.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        android.widget.Toast.makeText(this, AppUtils.getStringResource(R.string.VS_permission_is_required), android.widget.Toast.LENGTH_SHORT).show();
                        requestBluetoothConnectPermission();
                        return;
                    }
                }
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            } catch (Exception ex) {

            }
            try {
                bluetoothAdapter.enable();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reloads the device on every resume, so changes made in the scan screen appear.
        refreshDeviceUi();
        aliasInput.clearFocus();
        passwordInput.clearFocus();
    }
}
