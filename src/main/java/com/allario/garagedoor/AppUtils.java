/*
 * Static helpers shared across the app, nearly all of which read the Context stored by
 * setAppContext, so that must run before them. handlePurchases derives the static
 * removeAdsPurchased flag from billing purchase states and announces each settled state through
 * sendNotification, a broadcast limited to this package. Devices are kept as one JSON list in a
 * private preferences file, and the stored SelectedBleDeviceIndex picks the entry that
 * getSelectedDevice, updateSelectedDevice and removeSelectedDevice work on. Other helpers start
 * the ad SDKs in the background, convert between dp and px, format numbers, read settings and show
 * dialogs.
 */
package com.allario.garagedoor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;

import model.BleDevice;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppUtils {
    public static Context appContext;
    /**
     * These flags turn true only inside the SDK completion callbacks, not when initialization is
     * requested.
     */
    static Boolean appLovinInitialized = false;
    static Boolean mobileAdsInitialized = false;
    /**
     * Starts true, so anything reading it before handlePurchases runs treats ads as removed.
     */
    static Boolean removeAdsPurchased = true;
    private static Random random;

    /**
     * The flag is cleared first, so an empty list leaves ads not removed and sends no
     * notification. Only the first product id of each purchase is checked. An acknowledgement
     * completes asynchronously and can set the flag true after this loop has returned.
     */
    static void handlePurchases(List<Purchase> purchases, BillingClient billingClient) {
        try {
            removeAdsPurchased = false;

            for(Purchase purchase : purchases) {
                List<String> productIds = purchase.getProducts();
                String productId = productIds.get(0);

                // Values of getPurchaseState() other than 1, 2 and 0 change nothing and send no notification.
                if (purchase.getPurchaseState() == 1) {
                    // A failed signature check clears the flag but still notifies, so listeners
                    // can refresh their state.
                    if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                        Log.d("checkIapState", "Error : Invalid Purchase");
                        if ("com.allario.garagedoor.removeads".equals(productId)) {
                            removeAdsPurchased = false;
                        }

                        sendNotification("VSCheckIapStateNotification", 0);
                    } else {
                        if (purchase.isAcknowledged()) {
                            Log.d("checkIapState", "Item is purchased and also acknowledged");
                            // item is purchased and acknowledged
                            if ("com.allario.garagedoor.removeads".equals(productId)) {
                                removeAdsPurchased = true;
                            }

                            sendNotification("VSCheckIapStateNotification", 0);
                        } else {
                            // Acknowledge purchase
                            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == 0) {
                                        Log.d("checkIapState", "Item Purchased");
                                        // item purchase acknowledged
                                        if ("com.allario.garagedoor.removeads".equals(productId)) {
                                            removeAdsPurchased = true;
                                        }

                                        sendNotification("VSCheckIapStateNotification", 0);
                                    }

                                }
                            };
                            // The acknowledgement is keyed by the purchase token.
                            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                        }
                    }
                } else if (purchase.getPurchaseState() == 2) {
                    Log.d("checkIapState", "Purchase is Pending");
                    // purchase is pending
                    if ("com.allario.garagedoor.removeads".equals(productId)) {
                        removeAdsPurchased = false;
                    }

                    sendNotification("VSCheckIapStateNotification", 0);
                } else if (purchase.getPurchaseState() == 0) {
                    Log.d("checkIapState", "Purchase Status Unknown");
                    // purchase is unspecified
                    if ("com.allario.garagedoor.removeads".equals(productId)) {
                        removeAdsPurchased = false;
                    }

                    sendNotification("VSCheckIapStateNotification", 0);
                }
            }

        } catch (Exception e) {
            // Any exception, such as get(0) on a purchase with an empty product list, clears the
            // flag and sends one notification.
            removeAdsPurchased = false;
            sendNotification("VSCheckIapStateNotification", 0);
        }
    }

    /**
     * Delegates to SignatureVerifier.verify with a fixed public key string. An IOException yields
     * false. Other exceptions reach the catch in handlePurchases.
     */
    private static boolean verifySignature(String signedData, String signature) {
        try {
            String base64Key = "YOUR_BASE64_PUBLIC_KEY";
            return verification.SignatureVerifier.verify(base64Key, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a pattern such as "%.2f" and then trims it, e.g. 1.5f with 2 decimals gives "1.50",
     * then "1.5". 3f gives "3.00", "3.", then "3". A negative decimals count makes the pattern
     * invalid, and the fallback is Float.toString.
     */
    static String formatFloat(float value, int decimals) {
        try {
            String format = "%." + decimals + "f";

            String result = String.format(Locale.US, format, value);
            // With Locale.US the separator is already a dot, so this only guards against a comma.
            result = result.replace(",", ".");
            // Strip trailing zeros of the fraction and a trailing decimal point
            if (result.contains(".")) {
                // The dot stops this loop, e.g. "0.00" becomes "0." and then "0".
                while (result.substring(result.length() - 1, result.length()).equals("0")) {
                    result = result.substring(0, result.length() - 1);
                }

                if (result.substring(result.length() - 1, result.length()).equals(".")) {
                    result = result.substring(0, result.length() - 1);
                }
            }

            return result;
        } catch (Exception e) {
            try {
                return Float.toString(value);
            } catch (Exception ef) {

            }

            return "";
        }
    }

    public static String getDefaultString() {
        return getStringResource(R.string.default_value_string);
    }

    /**
     * Runs on a one-thread executor. Do-not-sell is set before the SDK is initialized with its key
     * and mediation provider.
     */
    public static void initAppLovin() {
        if (!appLovinInitialized) {
            ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
            backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    AppLovinPrivacySettings.setDoNotSell(true, AppUtils.appContext);

                    AppLovinSdkInitializationConfiguration initConfig =
                            AppLovinSdkInitializationConfiguration.builder( "YOUR_APPLOVIN_SDK_KEY", AppUtils.appContext )
                                    .setMediationProvider( "admob" )
                                    .build();

                    AppLovinSdk.getInstance( AppUtils.appContext ).initialize( initConfig, new AppLovinSdk.SdkInitializationListener() {
                        @Override
                        public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                            // AppLovin SDK is initialized
                            appLovinInitialized = true;
                        }
                    } );
                }
            });
            // Shutdown lets the queued task finish and then releases the thread. It cancels
            // nothing.
            backgroundExecutor.shutdown();
        }
    }

    /**
     * Multiplies by display density and truncates, e.g. 10 dp at density 2.5 gives 25 px. If there
     * is no context, dp comes back unchanged.
     */
    public static int dpToPx(int dp) {
        try {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, appContext.getResources().getDisplayMetrics());
        } catch (Exception e) {
            return dp;
        }
    }

    /**
     * A null context shows nothing. The neutral OK button has no listener and simply dismisses the
     * dialog. Failures are logged and swallowed.
     */
    static void showAlertDialog(Context context, String title, String message) {
        if (context != null) {
            try {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNeutralButton(android.R.string.ok, null);
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            } catch (Exception e) {
                Log.d("e", "e:" + e);
            }

        }
    }

    public static String getStringResource(int resId) {
        return appContext.getString(resId);
    }

    /**
     * Any nonzero value of the secure "location_mode" setting counts as enabled. A missing setting
     * or any other failure gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), "location_mode");
                return locationMode != 0;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return false;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * nextInt(4) yields 0 to 3 and only 0 returns false, so about three calls in four return true.
     * The Random is created lazily on first use.
     */
    static boolean rollRandomChance() {
        if (random == null) {
            random = new Random();
        }

        int result = random.nextInt(4);
        if (result == 0) {
            Log.d("Random", "NO ----");
            return false;
        } else {
            Log.d("Random", "YES ++++");
            return true;
        }
    }

    /**
     * Each call starts a new thread for as long as the flag is still false.
     */
    public static void initMobileAdsAsync() {
        if (!mobileAdsInitialized) {
            new Thread(() -> {
                requestMobileAds();
            }).start();
        }
    }

    private static void onMobileAdsInitialized(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
        mobileAdsInitialized = true;
    }

    /**
     * When consent does not yet allow ads, nothing is started and the flag stays false, so a later
     * initMobileAdsAsync call tries again.
     */
    private static void requestMobileAds() {
        // Check the current consent status
        boolean adsAreAllowed = UserMessagingPlatform.getConsentInformation(appContext).canRequestAds();

        if (adsAreAllowed) {
            // Initialize the Google Mobile Ads SDK on a background thread.
            MobileAds.initialize(appContext, initializationStatus -> onMobileAdsInitialized(initializationStatus));
        }
    }

    /**
     * True only for the REQUIRED status. Unknown and not-required both give false.
     */
    public static boolean isPrivacyOptionsRequired(Context context) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);

        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * All preference helpers share one private file. On an exception this returns 0, not
     * defaultValue.
     */
    static int getPrefInt(String key, int defaultValue) {
        try {
            SharedPreferences sharedPrefs = appContext.getSharedPreferences("com.allario.garagedoor.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            return sharedPrefs.getInt(key, defaultValue);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * apply() writes to disk asynchronously, but getPrefInt sees the new value at once.
     */
    static void putPrefInt(String key, int value) {
        try {
            SharedPreferences sharedPrefs = appContext.getSharedPreferences("com.allario.garagedoor.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
    }

    /**
     * A missing key yields "", which Gson parses to null, so null means either no saved devices or
     * a read failure.
     */
    static List<BleDevice> loadDevices() {
        try {
            SharedPreferences prefs = appContext.getSharedPreferences("com.allario.garagedoor.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            String devicesJson = prefs.getString("BleDevices", "");

            Gson gson = new Gson();
            // The parameterized type makes Gson build BleDevice elements instead of generic maps.
            Type type = TypeToken.getParameterized(List.class, BleDevice.class).getType();
            return gson.fromJson(devicesJson, type);

        } catch (Exception e) {
            Log.d("e", "e:" + e);
            return null;
        }
    }

    /**
     * Serializes the whole list and replaces the stored one.
     */
    static void saveDevices(List<BleDevice> devices) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(devices);

            SharedPreferences sharedPrefs = appContext.getSharedPreferences("com.allario.garagedoor.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("BleDevices", json);
            editor.apply();
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
    }

    /**
     * Returns null for a missing or empty list, or for an index outside its range.
     */
    static BleDevice getSelectedDevice() {
        List<BleDevice> devices = loadDevices();
        if (devices != null && devices.size() > 0) {
            int index = getPrefInt("SelectedBleDeviceIndex", 0);
            if (index >= 0 && index < devices.size()) {
                return devices.get(index);
            }
        }

        return null;
    }

    /**
     * Replaces the entry at the selected index and rewrites the whole list. An out-of-range index
     * writes nothing.
     */
    static void updateSelectedDevice(BleDevice updatedDevice) {
        try {
            //put changed devices back
            List<BleDevice> devices = loadDevices();
            if (devices != null && devices.size() > 0) {
                int index = getPrefInt("SelectedBleDeviceIndex", 0);
                if (index >= 0 && index < devices.size()) {
                    devices.set(index, updatedDevice);
                    saveDevices(devices);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Divides by the display density, as dpToPx multiplies by it, for example 100 px at density 2
     * gives 50.
     */
    public static int pxToDp(int px) {
        try {
            DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
            return Math.round((float) px / displayMetrics.density);
        } catch (Exception e) {
            return px;
        }
    }

    /**
     * Afterwards the last remaining device becomes selected: with 3 devices, removing index 0
     * leaves 2 and stores index 1. Removing the only device stores -1, which the range checks
     * reject, so getSelectedDevice then returns null.
     */
    static void removeSelectedDevice() {
        List<BleDevice> devices = loadDevices();
        if (devices != null && devices.size() > 0) {
            int index = getPrefInt("SelectedBleDeviceIndex", 0);
            if (index >= 0 && index < devices.size()) {
                devices.remove(index);
                saveDevices(devices);
                putPrefInt("SelectedBleDeviceIndex", devices.size() - 1);
            }
        }
    }

    /**
     * Stores the given context as is. Call it before any helper that uses appContext.
     */
    static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * setPackage keeps the broadcast inside this app. Receivers tell events apart by the "message"
     * extra and read "value" as an integer payload.
     */
    public static void sendNotification(String eventNotification, int value) {
        Intent intent = new Intent("VSNotificationCenter");
        intent.setPackage(AppUtils.appContext.getPackageName());
        intent.putExtra("message", eventNotification);
        intent.putExtra("value", value);
        AppUtils.appContext.sendBroadcast(intent);

    }

}
