/*
 * Drives a Bluetooth LE relay device and manages the ad and purchase state around it. A tap in
 * onClickOpenClose arms an eight-second watchdog and binds GarageService. When gattReceiver hears
 * that services were discovered, onGattServicesDiscovered sends an on packet and waits the
 * device's pulse time; runDeviceCycle then sends off, and 200 ms later disconnectFromDevice
 * unbinds and hands over to showInterstitialOrReview. Separately, onCreate starts the billing
 * client, whose result flows through handlePurchases and requestConsentThenContinue into
 * updateLayout, which hides ads or rebuilds the AdMob and AppLovin banners and interstitials, each
 * network falling back to the other. The relay cycle shares connected, connectPending,
 * selectedDevice and timer, while the ad code shares AppUtils.removeAdsPurchased and the banner
 * views.
 */
package com.allario.garagedoor;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ProductDetails;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import model.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.FullScreenContentCallback;

import com.google.common.collect.ImmutableList;

/**
 * Also acts as the billing PurchasesUpdatedListener and as the AppLovin listener for both the
 * banner and the interstitial, so the ad callbacks below tell the two apart by comparing the ad
 * unit id with APPLOVIN_BANNER and APPLOVIN_INTERSTITIAL.
 */
public class MainActivity extends ListActivity implements PurchasesUpdatedListener, MaxAdViewAdListener, MaxAdListener {

    /**
     * Cleared by openSettingsOnFirstRun, so the settings screen with device scan opens by itself
     * at most once per activity instance when no device is selected; later calls only show the
     * no-device text.
     */
    boolean firstRun = true;
    private DeviceAdapter deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private String tag = "MainActivity";
    /**
     * Set in onServiceConnected and cleared in disconnectFromDevice; while it is null the relay
     * command methods skip the write without any message, and disconnectFromDevice skips the
     * unbind.
     */
    private GarageService garageService;
    /**
     * Reloaded from AppUtils on each onDeviceSelected call. Its relay value picks the controls and
     * the command: 1 drives relay 1 and 2 drives relay 2 through the single toggle, while any
     * other value goes by which relay button onClickOpenClose disabled.
     */
    BleDevice selectedDevice;
    /**
     * Connection watchdog created by onClickOpenClose; onGattServicesDiscovered cancels it once
     * the device answers, otherwise it fires onConnectTimeout.
     */
    Timer timer;
    /**
     * True only while runDeviceCycle waits for a reconnect before it can send the off command;
     * onGattServicesDiscovered reads it to choose between finishing that pending cycle and
     * starting a new one, and each tap resets it.
     */
    boolean connectPending = false;
    /**
     * Written only by gattReceiver: true on services discovered, false on disconnect.
     * disconnectFromDevice does not clear it, so it stays true until the disconnect broadcast
     * arrives, and both relay command methods refuse to send while it is false.
     */
    private boolean connected = false;
    private com.android.billingclient.api.BillingClient billingClient;
    private ConsentInformation consentInformation;
    /**
     * Makes the UMP consent request run once per activity instance; later calls to
     * requestConsentThenContinue go straight to updateLayout(true).
     */
    Boolean consentRequested = false;

    /**
     * Main-thread handler for the delayed retries and the remove-ads dialog; onDestroy removes all
     * its pending callbacks, which ends the one-second retry loops.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Only the first billing disconnect refreshes the layout
    boolean firstBillingAttempt = true;

    /**
     * Both ids are passed to the AppLovin views and also compared in the listener callbacks to
     * route an event to banner or interstitial handling, so the two must differ.
     */
    private static final String APPLOVIN_INTERSTITIAL = "YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID";
    private static final String APPLOVIN_BANNER = "YOUR_APPLOVIN_BANNER_AD_UNIT_ID";

    /**
     * Consecutive AppLovin interstitial load failures, raised in onAdLoadFailed and reset to 0 in
     * the interstitial branch of onAdLoaded; it sets the exponential retry delay.
     */
    private int adRetryCount;

    LinearLayout mainLayout;
    LinearLayout contentLayout;
    FrameLayout listFrame;
    Button bottomButton;
    TextView statusText;
    TextView messageText;
    Button toggleButton;
    ImageView toggleIcon;
    ProgressBar toggleProgress;
    LinearLayout deviceListLayout;
    /**
     * The primary frame holds the single toggle and the secondary frame the two relay buttons;
     * onDeviceSelected leaves exactly one of them visible.
     */
    FrameLayout primaryRelayFrame;
    FrameLayout secondaryRelayFrame;
    Button relay1Button;
    TextView relay1Label;
    ProgressBar relay1Progress;
    FrameLayout relay1Frame;
    Button relay2Button;
    TextView relay2Label;
    ProgressBar relay2Progress;
    FrameLayout relay2Frame;
    ImageButton listButton;
    ImageButton settingsButton;
    /**
     * Holds adMobBanner and, once createAppLovinBanner has run, bannerAdView; adjustAdHeight sets
     * its height. appLovinBannerContainer is the separate area that showFallbackBanner reveals.
     */
    RelativeLayout adContainer;
    AdView adMobBanner;
    RelativeLayout appLovinBannerContainer;
    ImageView logoImage;
    /**
     * Created once by createAppLovinBanner, kept hidden until onAdLoaded reports the banner unit,
     * and destroyed in onDestroy.
     */
    private com.applovin.mediation.ads.MaxAdView bannerAdView;

    /**
     * Non-null only from the AdMob load callback until the ad is shown or a load fails, so a
     * non-null value means an ad is ready to show.
     */
    private InterstitialAd interstitialAd;
    /**
     * Created once by createAppLovinInterstitial and reused for every later load.
     */
    private MaxInterstitialAd appLovinInterstitial;

    /**
     * Registered in onCreate for the not-exported VSNotificationCenter action and unregistered in
     * onDestroy. Only the message VSCheckIapStateNotification acts, refreshing the ad layout
     * without reloading ads; a broadcast without the extra gives a null message, and the exception
     * from equals is swallowed so that broadcast is ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String message = intent.getStringExtra("message");
                        Log.d("receiver", "Got message: " + message);
                        if (message.equals("VSCheckIapStateNotification")) {
                            updateLayout(false);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }
    };

    /**
     * Requests only BLUETOOTH_CONNECT and only when it is not yet granted, under request code 111,
     * which onRequestPermissionsResult matches; nothing is retried from the result, so the user
     * has to tap again after granting.
     */
    private void requestBluetoothPermission() {
        int bt1 = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);

        List<String> permissions = new ArrayList<String>();

        if (bt1 != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);

        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), 111);
        }
    }

    /**
     * Posts to the UI thread because billing, consent and broadcast callbacks call it. With no
     * selected device it first runs openSettingsOnFirstRun. With the ad-free purchase every ad
     * view is hidden; otherwise the ad areas are shown, and bForceUpdate true also reinitialises
     * both ad SDKs and rebuilds the banner and both interstitials. The broadcast and
     * settings-result paths pass false; billing, consent and resize pass true.
     */
    private void updateLayout(boolean bForceUpdate) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (AppUtils.getSelectedDevice() == null)
                    openSettingsOnFirstRun();

                if (AppUtils.removeAdsPurchased) {
                    hideAds();
                } else {
                    if (adContainer != null) {
                        adContainer.setVisibility(View.VISIBLE);
                    }

                    if (adMobBanner != null) {
                        adMobBanner.setVisibility(View.VISIBLE);
                    }

                    if (bottomButton != null) {
                        bottomButton.setVisibility(View.VISIBLE);
                    }

                    // 当需要强制更新时，重新加载广告
                    if (bForceUpdate) {
                        // 重新初始化所有广告
                        AppUtils.initMobileAdsAsync();
                        AppUtils.initAppLovin();
                        recreateBannerAd();
                        loadInterstitialAd();
                        createAppLovinInterstitial();
                    }
                }
            }
        });
    }

    /**
     * Sends the relay off command and disconnects afterwards.
     * Connects first if there is no connection yet.
     */
    private void runDeviceCycle() {

        // With no connection and no reconnect pending, connectPending is set before connecting so
        // that onGattServicesDiscovered calls this method again once the link is up; that second
        // call finds connected true and goes on to send. If a reconnect is already pending, the
        // call falls through and the relay method reports the timeout error because connected is
        // still false.
        if (!connected && !connectPending) {

            Log.d(tag, "Not connected! Try to connect and repeat to close!###########################");
            connectPending = true;
            connectToDevice();
            return;
        }

        // Same relay choice as onGattServicesDiscovered: relay values 1 and 2 pick directly; for
        // other values the button that onClickOpenClose disabled marks the relay in use, relay 1
        // when its button is disabled and relay 2 otherwise.
        if (selectedDevice.getRelay() == 1)
            sendRelay1Command(false);
        else if (selectedDevice.getRelay() == 2)
            sendRelay2Command(false);
        else {
            if (!relay1Button.isEnabled())
                sendRelay1Command(false);
            else
                sendRelay2Command(false);
        }

        // Disconnect after 200 ms
        Timer delayTimer = new Timer();
        // The timer fires on its own thread, so the disconnect is posted to the UI thread, where
        // disconnectFromDevice updates the buttons. A new Timer is made on every call.
        delayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disconnectFromDevice();
                    }
                });
            }
        }, 200);
    }

    /**
     * On Android 12 and later, without BLUETOOTH_CONNECT it shows a toast, asks for the permission
     * and returns without binding, leaving the watchdog from onClickOpenClose to report the
     * timeout.
     */
    private void connectToDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, AppUtils.getStringResource(R.string.bluetooth_permission_required), Toast.LENGTH_SHORT).show();
                requestBluetoothPermission();
                return;
            }
        }
        // BIND_AUTO_CREATE starts the service when needed. On a first bind garageService is still
        // null here, so the connect happens in onServiceConnected; only when a service from an
        // earlier bind is still held is connect called directly below.
        final Intent gattServiceIntent = new Intent(this, GarageService.class);
        boolean bResult = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        Log.d(tag, "Try to bindService=" + bResult);
        if (garageService != null && selectedDevice != null) {
            bResult = garageService.connect(selectedDevice.getAddress());
            Log.d(tag, "Connect request result=" + bResult);
        }
    }

    /**
     * Called from a Timer thread; showError posts its view work to the UI thread. The message
     * tells an unset device apart from a device that did not answer in time.
     */
    private void onConnectTimeout() {
        if (selectedDevice == null)
            showError(AppUtils.getStringResource(R.string.no_device));
        else
            showError(AppUtils.getStringResource(R.string.device_connect_timeout));
    }

    /**
     * Loads an AdMob interstitial only without the ad-free purchase and when UMP reports that ads
     * may be requested. The loaded ad gets a callback that starts a new load after it is dismissed
     * or fails to show, so the next cycle has a fresh load under way, and a random roll may then
     * offer the remove-ads purchase.
     */
    private void loadInterstitialAd() {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        boolean bCanRequestAds = consentInformation.canRequestAds();

        if (!AppUtils.removeAdsPurchased && bCanRequestAds) {
            // Check Admob interstitial
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            InterstitialAd.load(this, AppUtils.getStringResource(R.string.interstitial_id), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                            // Handle the error
                            Log.i("", loadAdError.getMessage());
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            Log.i("", "onAdLoaded");

                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    Log.d("TAG", "The ad was dismissed.");
                                    loadInterstitialAd();
                                    // Occasionally offer to remove ads
                                    if ( AppUtils.rollRandomChance() )
                                    {
                                        // Posted through mainHandler, so the dialog comes 500 ms
                                        // after the callback and is dropped if the activity is
                                        // destroyed first.
                                        mainHandler.postDelayed( new Runnable() {
                                            @Override
                                            public void run() {
                                                showRemoveAdsDialog();
                                            }
                                        }, 500 );
                                    }
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                    // Called when fullscreen content failed to show.
                                    Log.d("TAG", "The ad failed to show.");
                                    loadInterstitialAd();
                                    // Occasionally offer to remove ads
                                    if ( AppUtils.rollRandomChance() )
                                    {
                                        mainHandler.postDelayed( new Runnable() {
                                            @Override
                                            public void run() {
                                                showRemoveAdsDialog();
                                            }
                                        }, 500 );
                                    }
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    interstitialAd = null;
                                    Log.d("TAG", "The ad was shown.");
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Builds the AppLovin interstitial only once and then, on every call, asks for a load;
     * loadInterstitialWithRetry waits until the SDK reports it is initialised.
     */
    private void createAppLovinInterstitial() {
        if (appLovinInterstitial == null) {
            // 创建新的广告实例
            appLovinInterstitial = new MaxInterstitialAd(APPLOVIN_INTERSTITIAL, MainActivity.this);
            appLovinInterstitial.setListener(MainActivity.this);
        }
        loadInterstitialWithRetry();
    }

    /**
     * Ends a relay cycle, whether it finished normally or failed through showError. The service is
     * unbound only if one is held, and an unbind error is only logged. The buttons are then reset
     * and the interstitial-or-review step runs. connected is left alone here; only the GATT
     * disconnect broadcast clears it.
     */
    private void disconnectFromDevice() {
        // 清理GarageService连接
        if (garageService != null) {
            try {
                unbindService(serviceConnection);
            } catch (Exception ex) {
                Log.d("e", "e:" + ex);
            }
            garageService = null;
        }

        Log.d(tag, "We are in disconnectFromDevice");
        updateRelayButtons();
        showInterstitialOrReview();
    }

    /**
     * Writes one 11-byte packet for relay 1, switching it on when bOpen is true and off otherwise.
     * It needs a live connection and a selected device; without a connection it reports the
     * timeout error, which also disconnects.
     */
    private void sendRelay1Command(boolean bOpen) {
        if (!connected) {
            showError(AppUtils.getStringResource(R.string.device_connect_timeout));
            return;
        }

        if (selectedDevice == null)
            return;

        // The open and close literals differ only in byte 1; bytes 2 to 9 are overwritten below
        // with the password, so only bytes 0, 1 and 10 reach the device as written here.
        byte[] valueOpen = {-59, 4, -103, -103, -103, -103, -103, -103, -103, -103, -86};
        byte[] valueClose = {-59, 6, -103, -103, -103, -103, -103, -103, -103, -103, -86};

        // Only the first eight characters are used, each cast to a byte that keeps its low eight
        // bits: the password 12345678 fills bytes 2 to 9 with 49 to 56. Longer passwords are cut
        // to eight characters.
        String password = selectedDevice.getPassword();
        // A password shorter than eight characters sends nothing and only shows a toast; unlike
        // sendRelay2Command this does not go through showError, so no disconnect is triggered
        // here.
        if (password.length() < 8)
            runOnUiThread(() -> Toast.makeText(this, R.string.switch_id_too_short, Toast.LENGTH_SHORT).show());
        else {
            if (bOpen) {
                valueOpen[2] = (byte) password.charAt(0);
                valueOpen[3] = (byte) password.charAt(1);
                valueOpen[4] = (byte) password.charAt(2);
                valueOpen[5] = (byte) password.charAt(3);
                valueOpen[6] = (byte) password.charAt(4);
                valueOpen[7] = (byte) password.charAt(5);
                valueOpen[8] = (byte) password.charAt(6);
                valueOpen[9] = (byte) password.charAt(7);
                try {
                    if (garageService != null)
                        garageService.writeData(valueOpen);
                } catch (Exception ex) {
                    Log.d("e", "e:" + ex);
                }
                Log.d(tag, "First relay on!");
            } else {
                valueClose[2] = (byte) password.charAt(0);
                valueClose[3] = (byte) password.charAt(1);
                valueClose[4] = (byte) password.charAt(2);
                valueClose[5] = (byte) password.charAt(3);
                valueClose[6] = (byte) password.charAt(4);
                valueClose[7] = (byte) password.charAt(5);
                valueClose[8] = (byte) password.charAt(6);
                valueClose[9] = (byte) password.charAt(7);
                try {
                    if (garageService != null)
                        garageService.writeData(valueClose);
                } catch (Exception ex) {
                    Log.d("e", "e:" + ex);
                }
            }
        }
    }


    /**
     * Returns the anchored adaptive banner size for the window width in dp. From Android 11 the
     * width is the window bounds minus the left and right system bar insets; earlier versions use
     * the display width. For example 1080 px at density 2.75 gives 392.7, cut to 392 dp by the int
     * cast.
     */
    private com.google.android.gms.ads.AdSize getAdSize() {
        // Determine the screen width (in pixels)
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();

        float density = outMetrics.density;

        float adWidthPixels = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            int insetsWidth = insets.left + insets.right;
            adWidthPixels = windowMetrics.getBounds().width() - insetsWidth;

        } else {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * INVISIBLE keeps the message's space in the layout; the bottom button comes back only without
     * the ad-free purchase. Posted to the UI thread because the timer in showError calls it.
     */
    private void hideStatusMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setVisibility(View.INVISIBLE);
                if ( !AppUtils.removeAdsPurchased )
                    bottomButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sizes adContainer to the adaptive banner height, rounding dp to pixels: a 50 dp banner at
     * density 2.75 gives 137.5 + 0.5, cast to 138 px. adContainer's layout params must be
     * LinearLayout.LayoutParams, so its parent has to be a LinearLayout.
     */
    private void adjustAdHeight() {
        com.google.android.gms.ads.AdSize adSize = getAdSize();

        float density = getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
        int height = (int) (adSize.getHeight() * density + 0.5f);
        params.height = height;
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        adContainer.setLayoutParams(params);
    }

    /**
     * Relay 2 counterpart of sendRelay1Command with a different byte 1; here a short password goes
     * through showError with the password in parentheses, which also disconnects.
     */
    private void sendRelay2Command(boolean bOpen) {
        if (!connected) {
            showError(AppUtils.getStringResource(R.string.device_connect_timeout));
            return;
        }

        if (selectedDevice == null)
            return;

        byte[] valueOpen = {-59, 5, -103, -103, -103, -103, -103, -103, -103, -103, -86};
        byte[] valueClose = {-59, 7, -103, -103, -103, -103, -103, -103, -103, -103, -86};

        String password = selectedDevice.getPassword();
        if (password.length() < 8)
            showError(AppUtils.getStringResource(R.string.wrong_switch_id) + "(" + password + ")");
        else {
            if (bOpen) {
                valueOpen[2] = (byte) password.charAt(0);
                valueOpen[3] = (byte) password.charAt(1);
                valueOpen[4] = (byte) password.charAt(2);
                valueOpen[5] = (byte) password.charAt(3);
                valueOpen[6] = (byte) password.charAt(4);
                valueOpen[7] = (byte) password.charAt(5);
                valueOpen[8] = (byte) password.charAt(6);
                valueOpen[9] = (byte) password.charAt(7);
                try {
                    if (garageService != null)
                        garageService.writeData(valueOpen);
                } catch (Exception ex) {
                    Log.d("e", "e:" + ex);
                }
                Log.d(tag, "Second relay on!");
            } else {
                valueClose[2] = (byte) password.charAt(0);
                valueClose[3] = (byte) password.charAt(1);
                valueClose[4] = (byte) password.charAt(2);
                valueClose[5] = (byte) password.charAt(3);
                valueClose[6] = (byte) password.charAt(4);
                valueClose[7] = (byte) password.charAt(5);
                valueClose[8] = (byte) password.charAt(6);
                valueClose[9] = (byte) password.charAt(7);
                try {
                    if (garageService != null)
                        garageService.writeData(valueClose);
                } catch (Exception ex) {
                    Log.d("e", "e:" + ex);
                }
            }
        }
    }

    /**
     * Swaps in a new AdView sized for the current width, reusing the old view's layout params,
     * parent and id so the container's layout is kept. It wires AdMob load results to the AppLovin
     * fallback, makes sure the AppLovin banner exists, and loads AdMob only with consent. Any
     * exception, such as a parent that is not a RelativeLayout, ends the rebuild without a
     * message.
     */
    private void recreateBannerAd() {

        try {
            // 确保AdMob广告视图存在且不为空
            if (adMobBanner == null) {
                return;
            }

            // 检查用户是否已经购买了移除广告功能
            if (!AppUtils.removeAdsPurchased) {
                // 调整广告高度以适应当前屏幕尺寸
                adjustAdHeight();

                // 获取广告尺寸配置
                com.google.android.gms.ads.AdSize adSize = getAdSize();

                // 保存旧的AdMob视图和其布局参数
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) adMobBanner.getLayoutParams();
                RelativeLayout oldAdContainer = (RelativeLayout) adMobBanner.getParent();

                // 移除并销毁旧的AdMob广告视图
                oldAdContainer.removeView(adMobBanner);
                adMobBanner.destroy();
                adMobBanner = null;

                // 创建新的AdMob广告视图
                adMobBanner = new AdView(this);
                adMobBanner.setAdSize(adSize);
                adMobBanner.setAdUnitId(getString(R.string.admob_banner_id));
                // Keeping the old view id lets findViewById and any RelativeLayout rules that
                // refer to adMobBanner resolve to the new view.
                adMobBanner.setId(R.id.adMobBanner);
                adMobBanner.setLayoutParams(layoutParams);
                oldAdContainer.addView(adMobBanner);

                // 设置广告监听器
                adMobBanner.setAdListener(new AdListener() {
                    // 广告加载失败时的回调
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                        // 检查AppLovin广告是否已加载
                        if (bannerAdView != null) {
                            // 如果AppLovin也加载失败，显示备用横幅
                            if (bannerAdView.getVisibility() != View.VISIBLE) {
                                // Reached when AdMob fails while the AppLovin banner exists but is
                                // not showing: the fallback area is shown and an AppLovin load is
                                // retried. If the AppLovin banner is already visible nothing
                                // changes; with no AppLovin view only the fallback is shown.
                                showFallbackBanner();
                                loadBannerWithRetry();
                            }
                        } else {
                            // 显示备用横幅
                            showFallbackBanner();
                        }
                    }

                    // 广告加载成功时的回调
                    @Override
                    public void onAdLoaded() {
                        // 显示AdMob广告，隐藏AppLovin广告
                        adMobBanner.setVisibility(View.VISIBLE);
                        // Together with the AppLovin onAdLoaded further down, whichever network
                        // reports a load last becomes the visible banner.
                        appLovinBannerContainer.setVisibility(View.GONE);

                        // 如果AppLovin广告存在，停止其自动刷新并隐藏
                        if (bannerAdView != null) {
                            bannerAdView.stopAutoRefresh();
                            bannerAdView.setVisibility(View.GONE);
                        }
                    }

                    // 其他必需实现的回调方法
                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdOpened() {
                    }
                });

                // 创建新的AppLovin广告视图
                createAppLovinBanner();

                // 检查用户是否可以请求广告
                ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
                // Without consent no request is sent and neither listener callback fires, so the
                // banner area keeps whatever visibility it had.
                if (consentInformation.canRequestAds()) {
                    // 配置并加载广告请求
                    com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                    adMobBanner.loadAd(adRequest);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Creates the AppLovin banner view once, hidden, inside adContainer, and on later calls only
     * copies adMobBanner's current layout params to it, which matters because recreateBannerAd
     * replaces the AdMob view. adMobBanner must already exist, since both branches read its
     * params.
     */
    private void createAppLovinBanner() {

        try {
            // 首先检查是否需要重新创建bannerAdView
            if (bannerAdView == null && !AppUtils.removeAdsPurchased) {
                // 创建新的AppLovin横幅广告视图，指定广告单元ID和上下文
                bannerAdView = new MaxAdView(APPLOVIN_BANNER, this);
                bannerAdView.setListener(MainActivity.this); // 设置广告监听器
                bannerAdView.setBackgroundColor(ContextCompat.getColor(this, R.color.purple_200)); // 设置背景色

                // 获取AdMob广告视图的布局参数，用于保持一致的大小和位置
                RelativeLayout.LayoutParams adMobbannerParams =
                        (RelativeLayout.LayoutParams) adMobBanner.getLayoutParams();
                bannerAdView.setLayoutParams(adMobbannerParams); // 设置布局参数

                // 初始时隐藏广告，等待加载完成后再显示
                bannerAdView.setVisibility(View.GONE);

                // 将广告视图添加到广告容器中
                adContainer.addView(bannerAdView);
            } else {
                // 如果bannerAdView已存在，则只更新其布局参数
                RelativeLayout.LayoutParams adMobbannerParams =
                        (RelativeLayout.LayoutParams) adMobBanner.getLayoutParams();
                bannerAdView.setLayoutParams(adMobbannerParams);
            }
        } catch ( Exception ex ) {
        }
    }

    /**
     * Moves to the UI thread. Response code 0 is BillingResponseCode.OK: purchases passed in go to
     * AppUtils.handlePurchases, and with none the in-app purchases are queried. A non-OK code, a
     * missing client or an exception marks ads as not removed. The branches end in
     * requestConsentThenContinue, so the ad layout is settled after ownership is known.
     */
    private void handlePurchases(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    if (billingClient != null) {
                        if (billingResult.getResponseCode() == 0) {
                            // onBillingSetupFinished passes null purchases, so startup goes
                            // through the purchase query below; onPurchasesUpdated passes the
                            // library's list.
                            if ((purchases != null) && (purchases.size() > 0)) {
                                AppUtils.handlePurchases( purchases, billingClient );
                                requestConsentThenContinue();
                            } else {

                                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new com.android.billingclient.api.PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchasesList) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // An empty query result means no owned in-app
                                                // product, so the ad-free flag is set to false
                                                // before consent and layout continue.
                                                if (purchasesList.size() > 0) {
                                                    AppUtils.handlePurchases( purchasesList, billingClient );
                                                    requestConsentThenContinue();
                                                } else {
                                                    Log.d("init Iap", "Purchase list is empty (1)");
                                                    AppUtils.removeAdsPurchased = false;
                                                    requestConsentThenContinue();
                                                }
                                            }
                                        });
                                    }
                                } );
                            }
                        } else {
                            // Reached for any non-zero response code, for example a failed setup
                            // or a cancelled purchase flow; ads stay enabled.
                            Log.d("init Iap", "billingClient == null (1)");
                            AppUtils.removeAdsPurchased = false;
                            requestConsentThenContinue();
                        }

                    } else {
                        // No billing client exists yet, so ads stay enabled.
                        AppUtils.removeAdsPurchased = false;
                        requestConsentThenContinue();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppUtils.removeAdsPurchased = false;
                    requestConsentThenContinue();
                }
            }
        });
    }

    /**
     * Looks up the single in-app product com.allario.garagedoor.removeads and launches the
     * purchase for the first product returned. An empty result launches nothing.
     */
    private void launchPurchaseFlow() {

        ImmutableList productList = ImmutableList.of( com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder().setProductId( "com.allario.garagedoor.removeads" ).setProductType("inapp").build() );
        com.android.billingclient.api.QueryProductDetailsParams queryProductDetailsParams = com.android.billingclient.api.QueryProductDetailsParams.newBuilder().setProductList( productList ).build();
        billingClient.queryProductDetailsAsync( queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<ProductDetails> productDetailsList)
            {
                if (productDetailsList.size() > 0) {
                    ProductDetails prod = productDetailsList.get(0);
                    if ( prod != null ) {
                        ImmutableList productParamsList = ImmutableList.of( com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails( prod ).build() );
                        com.android.billingclient.api.BillingFlowParams flowParams = com.android.billingclient.api.BillingFlowParams.newBuilder().setProductDetailsParamsList( productParamsList ).build();
                        // The result of the billing screen comes back through onPurchasesUpdated,
                        // which runs handlePurchases with the new purchase list.
                        billingClient.launchBillingFlow( MainActivity.this, flowParams );
                    }
                }
            }
        });
    }

    /**
     * Loads the AppLovin banner once the SDK reports it is initialised and the view exists.
     * Otherwise it reinitialises the SDK and tries again every second while either condition
     * fails, until onDestroy clears mainHandler.
     */
    private void loadBannerWithRetry() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 首先检查AppLovin是否已初始化，然后尝试加载广告
                if (AppUtils.appLovinInitialized && bannerAdView != null) {
                    bannerAdView.loadAd();
                } else {
                    // 如果未初始化，就重新初始化
                    AppUtils.initAppLovin();

                    // 延迟重试
                    mainHandler.postDelayed(() -> {
                        loadBannerWithRetry(); // 递归重试
                    }, 1000); // 1秒后重试
                }
            }
        });
    }

    /**
     * Checks isReady before asking for product details; when the client is not ready or any
     * exception occurs, such as a client not built yet, the same not-initialised dialog is shown
     * instead.
     */
    private void purchaseRemoveAds() {
        try {
            if ( billingClient.isReady() ) {
                launchPurchaseFlow();
            } else {
                AppUtils.showAlertDialog(MainActivity.this, AppUtils.getStringResource(R.string.messageDialog), AppUtils.getStringResource(R.string.iap_not_initialized));
            }
        } catch ( Exception ex) {
            AppUtils.showAlertDialog(MainActivity.this, AppUtils.getStringResource(R.string.messageDialog), AppUtils.getStringResource(R.string.iap_not_initialized));
            ex.printStackTrace();
        }
    }

    /**
     * Runs from gattReceiver on the main thread right after connected was set. It cancels the
     * watchdog and, with a device selected, either finishes a pending cycle through runDeviceCycle
     * or starts a new one: the on packet is sent now and runDeviceCycle is scheduled after the
     * device's pulse time.
     */
    private void onGattServicesDiscovered() {

        Log.d(tag, "Successfully connected to the device");
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        if (selectedDevice == null)
            return;

        if (connectPending)
            runDeviceCycle();     // Executes open/close sequence
        else {
            // The relay choice matches runDeviceCycle, so the off command goes to the same relay
            // as this on command as long as the button states do not change in between.
            if (selectedDevice.getRelay() == 1)
                sendRelay1Command(true);
            else if (selectedDevice.getRelay() == 2)
                sendRelay2Command(true);
            else {
                if (!relay1Button.isEnabled())
                    sendRelay1Command(true);
                else
                    sendRelay2Command(true);
            }

            // Send relay off command after the device delay
            Timer delayTimer = new Timer();
            // getPulseTime is in seconds: 1.5 becomes 1500 ms, and the int cast drops any fraction of
            // a millisecond.
            int delay = (int) (selectedDevice.getPulseTime() * 1000.0f);
            // The task runs on the Timer's thread; while connected is still true, runDeviceCycle
            // sends the off packet from there and posts the disconnect 200 ms later.
            delayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runDeviceCycle();
                }
            }, delay);
        }
    }

    /**
     * Shows the separate fallback area and hides both network banners, stopping the AppLovin auto
     * refresh while it is hidden.
     */
    private void showFallbackBanner() {

        // 显示备用横幅广告容器
        if (appLovinBannerContainer != null)
            appLovinBannerContainer.setVisibility(View.VISIBLE);

        // 隐藏AdMob广告
        if (adMobBanner != null)
            adMobBanner.setVisibility( View.GONE);

        // 如果AppLovin广告存在但未正确显示，也隐藏它
        if (bannerAdView != null) {
            bannerAdView.stopAutoRefresh();
            bannerAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the device list and controls from AppUtils: the adapter is cleared and refilled
     * from loadDevices, the list button appears only with two or more saved devices, and relay
     * values of 3 or more switch to the two-button frame. Called from onResume and after a list
     * item is picked, and ends by returning the buttons to their idle look.
     */
    private void onDeviceSelected() {

        deviceAdapter.clearDevices();
        deviceAdapter.notifyDataSetChanged();
        listButton.setVisibility(View.INVISIBLE);

        // Get selected device
        selectedDevice = AppUtils.getSelectedDevice();
        primaryRelayFrame.setVisibility(View.VISIBLE);
        secondaryRelayFrame.setVisibility(View.INVISIBLE);

        if (selectedDevice != null) {
            statusText.setText(selectedDevice.getName());

            // If this is dual device - show related controls
            if (selectedDevice.getRelay() >= 3) {
                primaryRelayFrame.setVisibility(View.INVISIBLE);
                secondaryRelayFrame.setVisibility(View.VISIBLE);
            }

            List<BleDevice> deviceList = AppUtils.loadDevices();

            if ((deviceList != null) && (deviceList.size() >= 2))
                listButton.setVisibility(View.VISIBLE);

            if (deviceList != null) {
                // addDevice skips devices equal to one already listed, so list positions line up
                // with loadDevices only while it has no duplicates; onListItemClick saves the
                // position as the selection index.
                for (BleDevice device : deviceList)
                    deviceAdapter.addDevice(device);
            }

            deviceAdapter.notifyDataSetChanged();
            updateRelayButtons();
        } else
            statusText.setText(R.string.no_device);
    }

    /**
     * When failedToInitialize() returns true, the timeout error is shown and no connect is made. Otherwise
     * the selected device, if any, is connected. This is the path taken on the first bind from
     * connectToDevice.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The binder is cast to GarageService.LocalBinder to reach the service object directly.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            garageService = ((GarageService.LocalBinder) service).getService();
            if (garageService != null) {
                if (garageService.failedToInitialize()) {
                    Log.e(tag, "Unable to initialize Bluetooth");
                    showError(AppUtils.getStringResource(R.string.device_connect_timeout));
                } else {
                    if (selectedDevice != null) {
                        garageService.connect(selectedDevice.getAddress());
                        Log.d(tag, "mGarageService is okay");
                    }
                }
            }
        }

        // Nothing is reset here; garageService and connected keep their values until
        // disconnectFromDevice and the GATT disconnect broadcast change them.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so GATT events are not received while the
     * activity is stopped.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            try {
                action = intent.getAction();
                // A GATT connection alone does not enable commands; they wait for the
                // services-discovered broadcast.
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d(tag, "Only gatt, just wait");
                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    connected = false;
                    Log.d(tag, "Disconnected from the device");
                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Set before onGattServicesDiscovered because the relay command methods check
                    // it and report an error while it is false.
                    connected = true;
                    Log.d(tag, "Connected to the device");
                    onGattServicesDiscovered();
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    Log.d(tag, "Receive data");
                    String txt = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

                    String data = "";

                    // Decode the payload as UTF-16LE
                    try {
                        // Each char of the extra becomes one byte through ISO-8859-1, and byte
                        // pairs are then read as little-endian UTF-16: the two chars A and U+0000
                        // become the bytes 0x41 0x00 and decode to A. An absent extra throws here,
                        // is logged, and data stays empty.
                        data = new String(txt.getBytes("ISO8859_1"), "UTF-16LE");
                    } catch (Exception ex) {
                        Log.d("e", "e:" + ex);
                    }

                    if (txt != null)
                        Log.d(tag, "Receive data: " + data);

                    // The reply counts as a wrong switch id when it is non-empty and occurs
                    // anywhere inside the fixed string, so a reply equal to any part of it, even a
                    // single character, triggers the error, which also disconnects.
                    if (!data.isEmpty() && "\u3f3f\u3f0e,\u013f\ufffd".contains(data)) {
                        showError(AppUtils.getStringResource(R.string.wrong_switch_id));
                    }
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * The action strings must be identical to those compared in gattReceiver. ACTION_UUID is also
     * accepted, but the receiver has no branch for it, so it is ignored.
     */
    private static IntentFilter createGattFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        return intentFilter;
    }

    /**
     * Loads the AppLovin interstitial once the SDK reports it is initialised, polling every second
     * until then; unlike loadBannerWithRetry it does not reinitialise the SDK, and nothing happens
     * while no interstitial instance exists.
     */
    private void loadInterstitialWithRetry() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appLovinInterstitial != null) {
                    if(AppUtils.appLovinInitialized) {
                        appLovinInterstitial.loadAd();
                    } else {
                        // AppLovin未初始化，延迟重试
                        mainHandler.postDelayed(() -> {
                            loadInterstitialWithRetry();
                        }, 1000);
                    }
                }
            }
        });
    }

    /**
     * firstRun is cleared before openSettings, so the updateLayout that follows the settings
     * result, which calls back here while no device is set, only shows the no-device text.
     */
    private void openSettingsOnFirstRun() {

        if (firstRun) {
            firstRun = false;
            openSettings(true);
        } else
            statusText.setText(R.string.no_device);
    }

    /**
     * Applies the ad-free state: hides every ad area and the bottom button, and stops the AppLovin
     * banner's auto refresh.
     */
    private void hideAds() {

        if (adContainer != null)
            adContainer.setVisibility(View.GONE);

        if (adMobBanner != null)
            adMobBanner.setVisibility(View.GONE);

        if (bottomButton != null)
            bottomButton.setVisibility(View.GONE);

        if (appLovinBannerContainer != null)
            appLovinBannerContainer.setVisibility(View.GONE);

        if (bannerAdView != null) {
            bannerAdView.stopAutoRefresh();
            bannerAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts calls in the RequestReviewCount preference and asks for a review once the count
     * reaches 20. The counter is then stored as 19, so calls 1 to 19 only count, and call 20 and
     * every call after it start the review request. If the Play review request fails, the AppRater
     * dialog is shown instead.
     */
    private void requestAppReview() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int counter = AppUtils.getPrefInt("RequestReviewCount", 0);
                    counter += 1;
                    if (counter >= 20) {
                        com.google.android.play.core.review.ReviewManager manager = com.google.android.play.core.review.ReviewManagerFactory.create(MainActivity.this);
                        Task request = manager.requestReviewFlow();
                        request.addOnCompleteListener(task -> {
                            try {
                                if (task.isSuccessful()) {
                                    // We got the ReviewInfo object
                                    com.google.android.play.core.review.ReviewInfo reviewInfo = (com.google.android.play.core.review.ReviewInfo) task.getResult();
                                    Task flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                                    flow.addOnCompleteListener(task2 -> {
                                        // Nothing to do when the review flow finishes.
                                    });
                                } else {
                                    new im.delight.apprater.AppRater(MainActivity.this).show();
                                }
                            } catch (Exception ex) {
                            }
                        });
                        counter = 19;
                    }
                    AppUtils.putPrefInt("RequestReviewCount", counter);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Runs after each disconnect. On Android 8.0, API level 26 exactly, it only counts toward a
     * review. Otherwise, without the ad-free purchase and when the random roll succeeds, a ready
     * AdMob interstitial is shown; if AdMob has none, a new AdMob load starts and a ready AppLovin
     * interstitial is shown instead, and with neither ready it reloads and counts toward a review.
     * All other cases count toward a review.
     */
    private void showInterstitialOrReview() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    requestAppReview();
                } else {
                    try {
                        if (!AppUtils.removeAdsPurchased) {

                            if (AppUtils.rollRandomChance()) {
                                if (interstitialAd != null) {
                                    interstitialAd.show(MainActivity.this);
                                } else {
                                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                                    loadInterstitialAd();
                                    if (appLovinInterstitial != null) {
                                        if (appLovinInterstitial.isReady()) {
                                            appLovinInterstitial.showAd(MainActivity.this);
                                        } else {
                                            Log.d("TAG", "AppLovin Interstitial Ad wasn't ready");
                                            loadInterstitialWithRetry();
                                            requestAppReview();
                                        }
                                    } else {
                                        requestAppReview();
                                    }
                                }
                            } else
                                requestAppReview();
                        } else
                            requestAppReview();
                    } catch (Exception ex) {
                        Log.d("e", "e:" + ex);
                        requestAppReview();
                    }
                }
            }
        });
    }

    /**
     * Returns the controls to idle after a cycle: relay values 1 and 2 restore the toggle, any
     * other value restores both relay buttons at full opacity, and with no device the toggle is
     * restored, undoing the busy look set by onClickOpenClose.
     */
    private void updateRelayButtons() {
        if ( selectedDevice != null ) {

            if ((selectedDevice.getRelay() == 1) ||
                    (selectedDevice.getRelay() == 2)) {

                toggleButton.setEnabled(true);
                toggleButton.setBackgroundResource(R.drawable.redbutton);
                toggleIcon.setVisibility(View.VISIBLE);
                toggleProgress.setVisibility(View.INVISIBLE);
            } else {

                relay1Button.setEnabled(true);
                relay1Label.setVisibility(View.VISIBLE);
                relay1Button.setBackgroundResource(R.drawable.redbutton);
                relay1Progress.setVisibility(View.INVISIBLE);
                relay1Frame.setAlpha(1.0f);

                relay2Button.setEnabled(true);
                relay2Label.setVisibility(View.VISIBLE);
                relay2Button.setBackgroundResource(R.drawable.redbutton);
                relay2Progress.setVisibility(View.INVISIBLE);
                relay2Frame.setAlpha(1.0f);
            }
        }
        else {
            toggleButton.setEnabled(true);
            toggleButton.setBackgroundResource(R.drawable.redbutton);
            toggleIcon.setVisibility(View.VISIBLE);
            toggleProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * SHOW_DEVICE_SCAN is true only for the first-run call. Request code 1 routes the return to
     * onActivityResult, which refreshes the layout; the Bluetooth enable request in onResume uses
     * the same code, so its return refreshes the layout too.
     */
    private void openSettings(boolean bOpenedFirstTime)
    {
        try {
            Intent intent = new Intent(this, SettingsActivity.class);
            if ( bOpenedFirstTime ) {
                intent.putExtra("SHOW_DEVICE_SCAN", true);
            } else {
                intent.putExtra("SHOW_DEVICE_SCAN", false);
            }
            startActivityForResult(intent, 1);
        } catch (Exception ex) {

        }
    }

    /**
     * Shows the message in place of the bottom button and disconnects, so an error also ends the
     * cycle with the interstitial-or-review step. A separate timer hides the message 2.8 seconds
     * later; the view changes are posted to the UI thread, so callers on any thread work.
     */
    private void showError(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(msg);
                messageText.setVisibility(View.VISIBLE);
                bottomButton.setVisibility(View.INVISIBLE);
                disconnectFromDevice();
            }
        });

        Timer hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideStatusMessage();
            }
        }, 2800);
    }

    /**
     * Builds a fresh billing client on every call. A finished setup, successful or not, goes to
     * handlePurchases with no purchase list. On a lost connection, the first occurrence marks ads
     * as not removed and forces a full layout update; every occurrence rebuilds and reconnects
     * after two seconds through mainHandler, which onDestroy clears.
     */
    public void initBillingClient() {
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                Log.d("Iab","onBillingSetupFinished");
                handlePurchases(billingResult, null);
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("Iab","onBillingServiceDisconnected");

                if ( firstBillingAttempt ) {
                    firstBillingAttempt = false;
                    AppUtils.removeAdsPurchased = false;
                    updateLayout( true );
                }

                // Retry the billing connection after 2 seconds
                mainHandler.postDelayed(() -> {
                    initBillingClient();
                }, 2000);
            }
        });
    }

    /**
     * Moves to the UI thread. With the ad-free purchase, consent is skipped and the layout updates
     * at once. Otherwise the first call asks UMP for a consent update and shows the form if
     * required; success, form error and update failure all end in updateLayout(true), so ads load
     * only after the consent step. Later calls update the layout directly.
     */
    void requestConsentThenContinue() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( AppUtils.removeAdsPurchased ) {
                    updateLayout(true);
                } else {

                    try {
                        if ( !consentRequested ) {

                            consentRequested = true;
                            consentInformation = UserMessagingPlatform.getConsentInformation(MainActivity.this);
                            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(MainActivity.this)
                                    .build();
                            // The request is marked as not under the age of consent and carries
                            // debug settings built with no options set.
                            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                                    .setConsentDebugSettings(debugSettings)
                                    .setTagForUnderAgeOfConsent(false)
                                    .build();

                            consentInformation.requestConsentInfoUpdate(
                                    MainActivity.this,
                                    params,
                                    new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                        @Override
                                        public void onConsentInfoUpdateSuccess() {
                                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                                    MainActivity.this,
                                                    e2 -> {
                                                        // Consent has been gathered.
                                                        updateLayout(true);
                                                    }
                                            );
                                        }
                                    },
                                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                        @Override
                                        public void onConsentInfoUpdateFailure(FormError formError) {
                                            // Handle the error
                                            updateLayout(true);
                                        }
                                    });
                        } else
                            updateLayout(true);
                    } catch (Exception ex) {
                        updateLayout(true);
                    }
                }
            }
        });
    }

    /**
     * The billing library calls this after launchBillingFlow and for other purchase changes; it
     * shares handlePurchases with startup, so a cancelled or failed flow, which comes with a
     * non-zero response code, sets ads back to not removed.
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
        Log.d("Iab","onPurchasesUpdated");
        handlePurchases(billingResult, purchases);
    }

    /**
     * Public with a single View parameter, the form a layout onClick attribute calls.
     */
    public void buttonIapRemoveAdsClicked(View v) {
        purchaseRemoveAds();
    }

    /**
     * Only the positive button starts the purchase; the negative button just closes the dialog.
     * Posted to the UI thread because the interstitial callbacks call it; any error while building
     * the dialog is ignored.
     */
    void showRemoveAdsDialog() { // 显示广告移除提示对话框
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 创建点击监听器。当用户选择一个选项时被调用
                    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // 处理移除广告的购买流程
                            purchaseRemoveAds();
                        }
                    };

                    // 构建对话框
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(AppUtils.getStringResource(R.string.pro_iap_hint)) // 设置对话框消息
                            .setPositiveButton(AppUtils.getStringResource(R.string.alert_get_now), dialogClickListener) // 设置"立即获取"按钮
                            .setNegativeButton(AppUtils.getStringResource(R.string.alert_no_thanks), dialogClickListener); // 设置"不，谢谢"按钮
                    builder.show(); // 显示对话框
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            super.onActivityResult(requestCode, resultCode, intent);

            // Request code 1 comes from both the settings screen and the Bluetooth enable request;
            // either return refreshes the layout without reloading ads, and the result code is not
            // checked.
            if (requestCode == 1) {
                updateLayout(false);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {

    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {

    }

    /**
     * Only the interstitial unit is reloaded when display fails; a banner display failure is only
     * logged.
     */
    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        Log.d("Info:", "AppLovin: onAdDisplayFailed: " + maxError.getMessage());

        if ( maxAd.getAdUnitId().equals(APPLOVIN_INTERSTITIAL) ) {
            loadInterstitialWithRetry();
        }
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {

    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {

    }

    /**
     * Reloads after the interstitial is closed, so the next cycle can show a fresh one.
     */
    @Override
    public void onAdHidden(MaxAd maxAd) {
        if ( maxAd.getAdUnitId().equals(APPLOVIN_INTERSTITIAL) ) {
            loadInterstitialWithRetry();
        }
    }

    /**
     * Banner failures show the fallback area, or hide ads when the purchase is present.
     * Interstitial failures retry after 2 to the power of min(6, count) seconds, so failures 1, 2
     * and 3 wait 2, 4 and 8 s, and the sixth and later wait 64 s.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( adUnitId.equals(APPLOVIN_BANNER) ) {
                    Log.d("Info:", "AppLovin Banner: onAdLoadFailed: " + maxError.getMessage());
                    if ( AppUtils.removeAdsPurchased ) {
                        hideAds();
                    } else {
                        showFallbackBanner();
                    }
                } else if ( adUnitId.equals(APPLOVIN_INTERSTITIAL) ) {
                    Log.d("Info:", "AppLovin Interstitial: onAdLoadFailed: " + maxError.getMessage());
                    // 增加重试计数
                    adRetryCount++;
                    // 计算延迟
                    long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adRetryCount)));

                    // new Handler() is created on the UI thread here, so the retry runs on the
                    // main looper, but it is not mainHandler, so onDestroy does not remove it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadInterstitialWithRetry();
                        }
                    }, delayMillis);
                }
            }
        });
    }

    /**
     * The banner branch shows AppLovin and hides AdMob, or hides all ads with the purchase; the
     * interstitial branch resets the backoff count so the next failure waits 2 s again.
     */
    @Override
    public void onAdLoaded(MaxAd maxAd) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 判断是广告单位ID，以确保特定类型的广告（例如，横幅或插页式）正确处理
                if ( maxAd.getAdUnitId().equals(APPLOVIN_BANNER) ) {
                    Log.d("Info:", "AppLovin: didLoadAd Banner");
                    if ( AppUtils.removeAdsPurchased ) {
                        hideAds();
                    } else {
                        // 切换广告视图的可见性以确保最佳用户体验。
                        // 例如，只有在 AppLovin Max 广告加载成功时才显示它，避免内容跳跃。
                        if (adMobBanner != null)
                            adMobBanner.setVisibility(View.GONE);

                        if (appLovinBannerContainer != null)
                            appLovinBannerContainer.setVisibility(View.GONE);

                        if (bannerAdView != null) {
                            bannerAdView.startAutoRefresh();
                            bannerAdView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if ( maxAd.getAdUnitId().equals(APPLOVIN_INTERSTITIAL) ) {
                    Log.d("Info:", "AppLovin: didLoadAd Interstitial");
                    adRetryCount = 0;
                }
            }
        });
    }

    /**
     * An open device list is closed first; only a second back press leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (deviceListLayout.getVisibility() == View.VISIBLE)
            deviceListLayout.setVisibility(View.INVISIBLE);
        else
            super.onBackPressed();
    }

    /**
     * Toggles the saved-device list overlay.
     */
    public void onClickDeviceList(View v) {
        if (deviceListLayout.getVisibility() == View.VISIBLE)
            deviceListLayout.setVisibility(View.INVISIBLE);
        else
            deviceListLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a relay cycle. On Android 12 and later an ungranted BLUETOOTH_CONNECT stops it before
     * anything changes. connectPending is reset so the coming connection sends the on command. The
     * tapped control is shown busy, an 8-second watchdog is armed and the device is connected;
     * with no device selected only a 1.5-second timer runs, which shows the no-device error and,
     * through showError, restores the toggle.
     */
    public void onClickOpenClose(View v) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, AppUtils.getStringResource(R.string.bluetooth_permission_required), Toast.LENGTH_SHORT).show();
                requestBluetoothPermission();
                return;
            }
        }

        connectPending = false;
        messageText.setVisibility(View.INVISIBLE);

        // Without a selected device show an error after a short delay
        if (selectedDevice != null) {

            // Disable buttons during the relay activation
            if ((selectedDevice.getRelay() == 1) ||
                    (selectedDevice.getRelay() == 2)) {

                toggleButton.setEnabled(false);
                toggleButton.setBackgroundResource(R.drawable.graybutton);
                toggleIcon.setVisibility(View.INVISIBLE);
                toggleProgress.setVisibility(View.VISIBLE);
            } else {

                // In two-button mode a disabled button means a cycle is running, so further taps
                // are ignored until updateRelayButtons enables both again; in toggle mode the
                // disabled toggle itself receives no clicks.
                if (!relay1Button.isEnabled() || !relay2Button.isEnabled())
                    return;

                // Any view other than relay1Button counts as relay 2; the disabled button is what
                // runDeviceCycle and onGattServicesDiscovered later read to pick the relay.
                if (v.equals(relay1Button)) {
                    relay1Button.setEnabled(false);
                    relay1Button.setBackgroundResource(R.drawable.graybutton);
                    relay1Label.setVisibility(View.INVISIBLE);
                    relay1Progress.setVisibility(View.VISIBLE);
                    // The other relay is dimmed to 30 percent opacity; updateRelayButtons restores
                    // full opacity.
                    relay2Frame.setAlpha(0.3f);
                } else {
                    relay2Button.setEnabled(false);
                    relay2Button.setBackgroundResource(R.drawable.graybutton);
                    relay2Label.setVisibility(View.INVISIBLE);
                    relay2Progress.setVisibility(View.VISIBLE);
                    relay1Frame.setAlpha(0.3f);
                }
            }

            // Start timer
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            // A watchdog from an earlier tap is cancelled and purged first so only one can fire;
            // onGattServicesDiscovered cancels this one when the device answers within 8 s,
            // otherwise onConnectTimeout shows the timeout error and disconnects.
            timer = new Timer();

            // Watchdog in case the connection does not succeed
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onConnectTimeout();
                }
            }, 8000);

            connectToDevice();
        } else {

            toggleButton.setEnabled(false);
            toggleButton.setBackgroundResource(R.drawable.graybutton);
            toggleIcon.setVisibility(View.INVISIBLE);
            toggleProgress.setVisibility(View.VISIBLE);

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onConnectTimeout();
                }
            }, 1500);
        }
    }

    /**
     * Opens the link held in the banner_done_google string; an exception, such as no app able to
     * handle the view intent, is ignored.
     */
    public void onClickPrivateBanner(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getStringResource(R.string.banner_done_google))));
        } catch (Exception ex) {
        }
    }

    /**
     * Closes the device list and opens settings without the device scan.
     */
    public void onClickSettings(View v) {
        deviceListLayout.setVisibility(View.INVISIBLE );
        openSettings(false);
    }

    /**
     * Adds nothing to the default; size-dependent work happens in the layout-change listeners set
     * up in onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged( newConfig );
    }

    /**
     * The layout is inflated before any view lookup, and AppUtils gets the application context
     * before its string and preference helpers are first used below. Without a Bluetooth adapter
     * the method returns after a toast, so the listFrame size listener, the ad height, the IAP
     * broadcast receiver and billing are never set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_main );

        AppUtils.setAppContext( getApplicationContext() );

        // 初始化广告组件
        adContainer = (RelativeLayout) findViewById( R.id.adContainer );
        adMobBanner = (AdView) findViewById( R.id.adMobBanner );
        appLovinBannerContainer = (RelativeLayout) findViewById( R.id.appLovinBannerContainer );

        logoImage = (ImageView) findViewById(R.id.imageView2);

        // 配置广告容器的背景色
        adContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.purple_200));

        // 根据应用的购买状态设置广告容器的可见性
        if (AppUtils.removeAdsPurchased)
            adContainer.setVisibility( View.GONE );
        else
            adContainer.setVisibility( View.VISIBLE );

        // 获取并设置品牌图标
        Drawable brandIcon = getResources().getDrawable( getResources().getIdentifier(AppUtils.getStringResource(R.string.brand_icon),
                    "drawable", getPackageName() ));
        if ( brandIcon != null )
            logoImage.setImageDrawable( brandIcon );

        // Refresh the layout when the size of the main layout changes
        mainLayout = (LinearLayout) findViewById( R.id.mainLayout );
        // Compares the new size with the previous bounds and reloads ads only for a real resize:
        // the new size must exceed 20 px each way and the old one must be non-zero, so the first
        // layout from 0 by 0 is skipped, while rotating from 1080 by 2000 to 2000 by 1080 calls
        // updateLayout(true) and rebuilds the banner for the new width.
        mainLayout.addOnLayoutChangeListener( new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                int width = oldRight - oldLeft;
                int height = oldBottom - oldTop;
                if ((v.getWidth() != width) || (v.getHeight() != height)) {
                    if ((v.getWidth() > 20) && (v.getHeight() > 20)) {
                        if ( width > 0 && height > 0 )
                            updateLayout( true );
                    }
                }
            }
        } );

        contentLayout = (LinearLayout) findViewById( R.id.contentLayout );
        listFrame = (FrameLayout) findViewById( R.id.listFrame );
        settingsButton = (ImageButton) findViewById( R.id.settingsButton );
        statusText = (TextView) findViewById( R.id.statusText );
        messageText = (TextView) findViewById( R.id.messageText );
        toggleButton = (Button) findViewById( R.id.relayButton );
        toggleIcon = (ImageView) findViewById( R.id.relayButtonImage );
        toggleProgress = (ProgressBar) findViewById( R.id.relayProgress );
        toggleProgress.setVisibility( View.INVISIBLE );
        deviceListLayout = (LinearLayout) findViewById( R.id.deviceListLayout );
        deviceListLayout.setVisibility( View.INVISIBLE );
        primaryRelayFrame = (FrameLayout) findViewById( R.id.primaryControlLayout );
        secondaryRelayFrame = (FrameLayout) findViewById( R.id.secondaryControlLayout );
        secondaryRelayFrame.setVisibility( View.INVISIBLE );

        relay1Button = (Button) findViewById( R.id.relay1Button );
        relay1Label = (TextView) findViewById( R.id.relay1Label );
        relay1Progress = (ProgressBar) findViewById( R.id.relay1Progress );
        relay1Progress.setVisibility( View.INVISIBLE );
        relay1Frame = (FrameLayout) findViewById( R.id.relay1Frame );
        relay2Button = (Button) findViewById( R.id.relay2Button );
        relay2Label = (TextView) findViewById( R.id.relay2Label );
        relay2Progress = (ProgressBar) findViewById( R.id.relay2Progress );
        relay2Progress.setVisibility( View.INVISIBLE );
        relay2Frame = (FrameLayout) findViewById( R.id.relay2Frame );
        listButton = (ImageButton) findViewById( R.id.listButton );
        // The list button stays hidden until onDeviceSelected finds at least two saved devices.
        listButton.setVisibility( View.INVISIBLE );

        bottomButton = (Button)findViewById( R.id.buttonBottom );

        // Hidden at start; hideStatusMessage and updateLayout show it again unless ads are
        // removed.
        if ( bottomButton != null)
            bottomButton.setVisibility( View.GONE );

        deviceAdapter = new DeviceAdapter();
        setListAdapter( deviceAdapter );

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService( Context.BLUETOOTH_SERVICE );
        if ( bluetoothManager != null )
            bluetoothAdapter = bluetoothManager.getAdapter();

        if ( bluetoothAdapter == null ) {
            Toast.makeText( this, R.string.ble_not_supported, Toast.LENGTH_SHORT ).show();
            return;
        }
        hideStatusMessage();

        // Sizes the controls to the list frame's height in dp from AppUtils.pxToDp: up to 250 dp
        // uses 70 dp relay buttons, a 130 dp toggle and 5 dp margins; up to 400 dp uses 90, 150
        // and 20; taller uses 150, 220 and 40. A 300 dp frame lands in the middle tier. Unlike the
        // mainLayout listener, this one also runs on the first layout, since the old size need not
        // be non-zero.
        listFrame.addOnLayoutChangeListener( new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = oldRight - oldLeft;
                int height = oldBottom - oldTop;
                if ((v.getWidth() != width) || (v.getHeight() != height)) {
                    if ((v.getWidth() > 20) && (v.getHeight() > 20)) {
                        int dp = AppUtils.pxToDp(v.getHeight());
                        if (dp <= 250) {
                            try {
                                // Relay 1 gets a bottom margin and relay 2 an equal top margin, so
                                // the gap between the two buttons is twice the tier value: 10, 40
                                // or 80 dp.
                                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) relay1Frame.getLayoutParams();
                                param.setMargins(0, 0, 0, AppUtils.dpToPx(5));
                                relay1Frame.setLayoutParams(param);

                                param = (LinearLayout.LayoutParams) relay2Frame.getLayoutParams();
                                param.setMargins(0, AppUtils.dpToPx(5), 0, 0);
                                relay2Frame.setLayoutParams(param);

                                FrameLayout.LayoutParams param1 = (FrameLayout.LayoutParams) relay1Button.getLayoutParams();
                                param1.width = AppUtils.dpToPx(70);
                                param1.height = AppUtils.dpToPx(70);
                                relay1Button.setLayoutParams(param1);

                                param1 = (FrameLayout.LayoutParams) relay2Button.getLayoutParams();
                                param1.width = AppUtils.dpToPx(70);
                                param1.height = AppUtils.dpToPx(70);
                                relay2Button.setLayoutParams(param1);

                                param1 = (FrameLayout.LayoutParams) toggleButton.getLayoutParams();
                                param1.width = AppUtils.dpToPx(130);
                                param1.height = AppUtils.dpToPx(130);
                                toggleButton.setLayoutParams(param1);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (dp <= 400) {
                            try {
                                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) relay1Frame.getLayoutParams();
                                param.setMargins(0, 0, 0, AppUtils.dpToPx(20));
                                relay1Frame.setLayoutParams(param);

                                param = (LinearLayout.LayoutParams) relay2Frame.getLayoutParams();
                                param.setMargins(0, AppUtils.dpToPx(20), 0, 0);
                                relay2Frame.setLayoutParams(param);

                                FrameLayout.LayoutParams param1 = (FrameLayout.LayoutParams) relay1Button.getLayoutParams();
                                param1.width = AppUtils.dpToPx(90);
                                param1.height = AppUtils.dpToPx(90);
                                relay1Button.setLayoutParams(param1);

                                param1 = (FrameLayout.LayoutParams) relay2Button.getLayoutParams();
                                param1.width = AppUtils.dpToPx(90);
                                param1.height = AppUtils.dpToPx(90);
                                relay2Button.setLayoutParams(param1);

                                param1 = (FrameLayout.LayoutParams) toggleButton.getLayoutParams();
                                param1.width = AppUtils.dpToPx(150);
                                param1.height = AppUtils.dpToPx(150);
                                toggleButton.setLayoutParams(param1);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) relay1Frame.getLayoutParams();
                                param.setMargins(0, 0, 0, AppUtils.dpToPx(40));
                                relay1Frame.setLayoutParams(param);

                                param = (LinearLayout.LayoutParams) relay2Frame.getLayoutParams();
                                param.setMargins(0, AppUtils.dpToPx(40), 0, 0);
                                relay2Frame.setLayoutParams(param);

                                FrameLayout.LayoutParams param1 = (FrameLayout.LayoutParams) relay1Button.getLayoutParams();
                                param1.width = AppUtils.dpToPx(150);
                                param1.height = AppUtils.dpToPx(150);
                                relay1Button.setLayoutParams(param1);

                                param1 = (FrameLayout.LayoutParams) relay2Button.getLayoutParams();
                                param1.width = AppUtils.dpToPx(150);
                                param1.height = AppUtils.dpToPx(150);
                                relay2Button.setLayoutParams(param1);

                                param1 = (FrameLayout.LayoutParams) toggleButton.getLayoutParams();
                                param1.width = AppUtils.dpToPx(220);
                                param1.height = AppUtils.dpToPx(220);
                                toggleButton.setLayoutParams(param1);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        } );

        // Sizes the ad container before any banner loads, using the current window width.
        adjustAdHeight();

        // 注册消息接收器 messageReceiver，用于接收来自其他组件的消息。
        ContextCompat.registerReceiver( this, messageReceiver, new IntentFilter("VSNotificationCenter"), ContextCompat.RECEIVER_NOT_EXPORTED );

        // Starts the chain of billing, then consent, then updateLayout(true), which is what first
        // loads the ads.
        initBillingClient();
    }

    /**
     * Unregisters the IAP broadcast receiver, drops every pending mainHandler task, which ends the
     * retry loops and any queued remove-ads dialog, and destroys both banner views; an exception
     * here is only logged, so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy()
    {
        try {
            // 注销广播接收器
            unregisterReceiver(messageReceiver);

            // 清理Handler中的待处理任务
            if (mainHandler != null)
                mainHandler.removeCallbacksAndMessages(null);

            if (adMobBanner != null)
                adMobBanner.destroy();
            if (bannerAdView != null)
                bannerAdView.destroy();

        } catch ( Exception ex) {
            Log.d("e", "e:" + ex);
        }

        super.onDestroy();
    }

    /**
     * Stores the tapped position as SelectedBleDeviceIndex and reloads the screen through
     * onDeviceSelected, which reads the selection back from AppUtils.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // 检查选中项是否为null
        BleDevice device = deviceAdapter.getDevice( position );
        if (device == null) return;

        // 更新SharedPreferences中保存的选中设备信息
        AppUtils.putPrefInt( "SelectedBleDeviceIndex", position );

        // 隐藏设备列表布局
        deviceListLayout.setVisibility(View.INVISIBLE);

        // 执行选中设备后的操作
        onDeviceSelected();
    }

    /**
     * Both outcomes end without further action: a denied permission returns early and a grant only
     * breaks out, so the user has to tap again to start a cycle.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        switch ( requestCode )
        {
            case 111: {
                if ( grantResults.length > 0 ) {
                    for (int granted : grantResults) {
                        if ( granted != PackageManager.PERMISSION_GRANTED ) {
                            return;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * When Bluetooth is off it shows the system enable request under request code 1 and, when the
     * permission allows, also calls enable. Without BLUETOOTH_CONNECT on Android 12 and later it
     * returns before onDeviceSelected, so the screen is not refreshed on that resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // If BT is not enabled, open enable activity
        if ( bluetoothAdapter != null && ! bluetoothAdapter.isEnabled() ) {
            try {
                Intent enableBtIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
                startActivityForResult( enableBtIntent, 1 );
            } catch ( Exception ex ) {

            }

            // Also try to enable by code
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, AppUtils.getStringResource(R.string.bluetooth_permission_required), Toast.LENGTH_SHORT).show();
                        requestBluetoothPermission();
                        return;
                    }
                }
                bluetoothAdapter.enable();
            } catch ( Exception ex) {
                ex.printStackTrace();
            }
        }

        // 调用函数获取选中设备，更新UI布局
        onDeviceSelected();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registered on every start and paired with the unregister in onStop.
        ContextCompat.registerReceiver( this, gattReceiver, createGattFilter(), ContextCompat.RECEIVER_NOT_EXPORTED );
    }

    /**
     * Pairs with the registration in onStart; an unregister error is only logged, so super.onStop
     * still runs.
     */
    @Override
    protected void onStop()
    {
        try {
            unregisterReceiver(gattReceiver);
        } catch ( Exception ex ) {
            Log.d("e", "e:"+ex );
        }

        super.onStop();
    }

    /**
     * Backs the activity's ListView with the saved devices and reuses
     * DeviceScanActivity.ViewHolder for the rows.
     */
    private class DeviceAdapter extends BaseAdapter {

        private ArrayList<BleDevice> devices = new ArrayList<BleDevice>();
        private LayoutInflater inflater;

        public DeviceAdapter() {
            super();
            inflater = MainActivity.this.getLayoutInflater();
        }

        /**
         * Skips a device equal to one already in the list, so positions follow first occurrences.
         */
        private void addDevice(BleDevice device) {
            if (!devices.contains( device )) {
                devices.add( device );
            }
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list; the null check in
         * onListItemClick only covers null entries.
         */
        private BleDevice getDevice(int position) {
            return devices.get( position );
        }

        void clearDevices() {
            devices.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get( i );
        }

        /**
         * The row id is the position itself.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses a recycled row and its holder when one is passed in, inflating a new row only
         * when the view is null. A null or empty name falls back to getDefaultName.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            DeviceScanActivity.ViewHolder viewHolder;
            // General ListView optimization code with ViewHolder
            if ( view == null ) {
                view = inflater.inflate( R.layout.listitem_device, null );
                viewHolder = new DeviceScanActivity.ViewHolder();
                viewHolder.addressView = (TextView) view.findViewById( R.id.device_address );
                viewHolder.nameView = (TextView) view.findViewById( R.id.device_name );
                view.setTag( viewHolder );
            } else {
                viewHolder = (DeviceScanActivity.ViewHolder) view.getTag();
            }

            BleDevice device = devices.get( i );
            String deviceName = device.getName();
            if ( deviceName != null && deviceName.length() > 0 )
                viewHolder.nameView.setText( deviceName );
            else
                viewHolder.nameView.setText( device.getDefaultName() );
            viewHolder.addressView.setText( device.getAddress() );

            return view;
        }
    }
}
