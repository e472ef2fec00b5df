/*
 * Shows an about screen with version, contact and license text, plus a banner area that holds an
 * AdMob banner, an AppLovin banner as fallback, or a fallback container, unless
 * AppUtils.removeAdsPurchased is set. onCreate fills the labels, binds the views, registers a
 * broadcast receiver and calls connectBilling. Billing setup and purchase updates go through
 * handlePurchases, which settles the flag and calls refreshAdViews, and that in turn rebuilds the
 * AdMob banner through loadAdMobBanner. A failed AdMob load starts loadBannerAd for the AppLovin
 * view, whose listener callbacks switch visibility. Delayed retries run on mainHandler, whose
 * queue onDestroy clears.
 */
package com.allario.garagedoor;

import com.google.android.gms.ads.initialization.InitializationStatus;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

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
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Calendar;
import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * The type About activity.
 */
public class AboutActivity extends AppCompatActivity implements PurchasesUpdatedListener, MaxAdViewAdListener {

    /**
     * The Billing client.
     */
    private BillingClient billingClient;
    /**
     * Main-looper handler for the one-second banner retries and the two-second billing reconnects;
     * onDestroy removes all of its pending callbacks, which ends both retry loops.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The First connect attempt.
     */
    boolean firstConnectAttempt = true;
    /**
     * The Ad mob banner.
     */
    AdView adMobBanner;
    /**
     * The Banner container.
     */
    RelativeLayout bannerContainer;
    /**
     * The Fallback container.
     */
    RelativeLayout fallbackContainer;
    /**
     * The Logo view.
     */
    ImageView logoView;
    /**
     * Created once by loadAppLovinBanner and added hidden to bannerContainer; it becomes visible
     * only in onAdLoaded, after its own load succeeds.
     */
    private MaxAdView appLovinBanner;
    /**
     * Privacy banner, hidden in onCreate and later shown by refreshAdViews only while ads are not
     * removed and privacy options are required.
     */
    private LinearLayout privateBannerLayout;
    /**
     * The Root layout.
     */
    RelativeLayout rootLayout;

    /**
     * Queries the details of the single remove-ads in-app product, then launches the purchase flow
     * with the first returned entry. The purchase result does not come back here; it arrives
     * through onPurchasesUpdated. startRemoveAdsFlow calls this only after checking that
     * billingClient is ready.
     */
    private void launchRemoveAdsPurchase() {
        ImmutableList productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.allario.garagedoor.removeads")
                .setProductType("inapp")
                .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // An empty list ends the callback with no message to the user, and the response
                // code is not checked.
                if (productDetailsList.size() > 0) {
                    ProductDetails productDetails = productDetailsList.get(0);
                    if (productDetails != null) {
                        ImmutableList productParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productParamsList).build();
                        // The activity hosts the purchase screen, and the listener set in
                        // connectBilling receives the outcome.
                        billingClient.launchBillingFlow(AboutActivity.this, billingFlowParams);
                    }
                }
            }
        });
    }

    /**
     * Callback for MobileAds.initialize that does nothing; banner loading does not wait for it.
     */
    private static void onAdsInitialized(InitializationStatus initStatus) {
        // Called when the AdMob SDK has been initialized.
    }

    // Loads the AppLovin banner once the AppLovin SDK is ready, retrying every second until then.
    private void loadBannerAd() {
        // Checks on the UI thread that the AppLovin SDK flag is set and the banner exists. If
        // either is missing, it re-posts itself after 1000 ms and keeps looping until both hold or
        // onDestroy clears mainHandler.
        runOnUiThread(new Runnable() {
            private void retryLoadBanner() {
                loadBannerAd();
            }

            @Override
            public void run() {
                if (AppUtils.appLovinInitialized && appLovinBanner != null) {
                    appLovinBanner.loadAd();
                } else {
                    // SDK not ready or banner not created yet
                    Runnable self = this;
                    // The retry calls loadBannerAd again, so each attempt posts a fresh Runnable
                    // and reads both conditions anew.
                    mainHandler.postDelayed(() -> retryLoadBanner(), 1000);
                }
            }
        });
    }

    private void hideAllAds() {
        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.GONE);
        }
        if (adMobBanner != null) {
            adMobBanner.setVisibility(View.GONE);
        }
        if (fallbackContainer != null) {
            fallbackContainer.setVisibility(View.GONE);
        }
        if (appLovinBanner != null) {
            // Auto-refresh is stopped as well as the view hidden, so the AppLovin banner does not
            // keep loading ads while it is gone.
            appLovinBanner.stopAutoRefresh();
            appLovinBanner.setVisibility(View.GONE);
        }
        if (privateBannerLayout != null) {
            privateBannerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Converts the adaptive banner height from dp to pixels with rounding. For example, 50 dp at
     * density 2.75 gives 50 × 2.75 + 0.5 = 138.0, which becomes 138 px. The cast requires
     * bannerContainer's parent to be a LinearLayout; any exception surfaces in loadAdMobBanner's
     * catch.
     */
    private void setBannerHeight() {
        AdSize adSize = getAdSize();
        float density = getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bannerContainer.getLayoutParams();
        params.height = (int) ((float) adSize.getHeight() * density + 0.5f);
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        bannerContainer.setLayoutParams(params);
    }

    /**
     * Leaves bannerContainer's own visibility untouched and swaps only what is shown inside the
     * banner area.
     */
    private void showFallbackBanner() {
        if (fallbackContainer != null) {
            fallbackContainer.setVisibility(View.VISIBLE);
        }
        if (adMobBanner != null) {
            adMobBanner.setVisibility(View.GONE);
        }
        if (appLovinBanner != null) {
            appLovinBanner.stopAutoRefresh();
            appLovinBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Reapplies visibility from AppUtils.removeAdsPurchased. With refresh true it also rebuilds and
     * reloads the AdMob banner. It is posted to the UI thread because billing and broadcast
     * callbacks call it.
     */
    private void refreshAdViews(boolean refresh) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.removeAdsPurchased) {
                    hideAllAds();
                } else {
                    if (bannerContainer != null) {
                        bannerContainer.setVisibility(View.VISIBLE);
                    }
                    if (adMobBanner != null) {
                        adMobBanner.setVisibility(View.VISIBLE);
                    }
                    // The privacy banner follows the consent requirement, which is checked again
                    // on every refresh.
                    if (AppUtils.isPrivacyOptionsRequired(AboutActivity.this)) {
                        if (privateBannerLayout != null) {
                            privateBannerLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (privateBannerLayout != null) {
                            privateBannerLayout.setVisibility(View.GONE);
                        }
                    }

                    // With refresh true, AppLovin is re-initialised and the AdMob banner is
                    // rebuilt at the current width. With refresh false, used by the broadcast
                    // receiver, only visibility is reapplied.
                    if (refresh) {
                        AppUtils.initAppLovin();
                        loadAdMobBanner();
                    }
                }
            }
        });
    }

    /**
     * Measures the usable width in dp for the anchored adaptive banner. From API 30 it uses the
     * window bounds minus the system-bar insets; earlier versions use the full display width. For
     * example, 1080 px wide with no insets at density 2.625 gives 1080 / 2.625 = 411.4, so 411 dp
     * is requested.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int adWidthPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            adWidthPixels = windowMetrics.getBounds().width() - insets.left - insets.right;
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidthPixels / density));

        } else {
            return (AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (displayMetrics.widthPixels / density)));

        }
    }

    /**
     * Replaces the AdView with a fresh one at the same place in its parent, so the new banner
     * carries the adaptive size computed for the current width. It then makes sure the AppLovin
     * view exists and requests an AdMob ad if consent allows. All exceptions are swallowed,
     * leaving the views as they were at the point of failure.
     */
    private void loadAdMobBanner() {
        try {
            if (adMobBanner != null && !AppUtils.removeAdsPurchased) {
                setBannerHeight();
                AdSize adSize = getAdSize();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adMobBanner.getLayoutParams();
                RelativeLayout parent = (RelativeLayout) adMobBanner.getParent();
                // The old view is removed and destroyed before the new one is added; the new one
                // reuses the same id and layout params, so it takes the old position.
                parent.removeView(adMobBanner);
                adMobBanner.destroy();
                adMobBanner = null;

                adMobBanner = new AdView(this);
                adMobBanner.setAdSize(adSize);
                adMobBanner.setAdUnitId(getString(R.string.mobileBannerAdId));
                adMobBanner.setId(R.id.adMobBanner);
                adMobBanner.setLayoutParams(params);
                parent.addView(adMobBanner);

                adMobBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                    }

                    // If the AppLovin banner exists but is not showing, the fallback is shown and
                    // an AppLovin load starts. If it is already visible, nothing changes. If it
                    // does not exist, only the fallback is shown.
                    public void onAdFailedToLoad(LoadAdError loadError) {
                        if (appLovinBanner != null) {
                            if (appLovinBanner.getVisibility() != View.VISIBLE) {
                                showFallbackBanner();
                                loadBannerAd(); /* Load Applovin ad */
                            }
                        } else {
                            /* Can't load Applovin ad */
                            showFallbackBanner();
                        }
                    }

                    // A loaded AdMob ad wins over the other two: the fallback is hidden and the
                    // AppLovin banner is hidden with its auto-refresh stopped.
                    public void onAdLoaded() {
                        adMobBanner.setVisibility(View.VISIBLE);
                        fallbackContainer.setVisibility(View.GONE);
                        if (appLovinBanner != null) {
                            appLovinBanner.stopAutoRefresh();
                            appLovinBanner.setVisibility(View.GONE);
                        }
                    }

                    public void onAdClicked() {
                    }

                    public void onAdOpened() {
                    }
                });

                // Runs before the AdMob request, so the AppLovin view already exists when
                // onAdFailedToLoad checks it.
                loadAppLovinBanner();
                // Without UMP consent no request is made, and the rebuilt banner stays empty.
                if (UserMessagingPlatform.getConsentInformation(this).canRequestAds()) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adMobBanner.loadAd(adRequest);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The first call creates the AppLovin view hidden, with this activity as its listener, and
     * adds it to bannerContainer. Later calls only copy the current AdMob layout params, so the
     * view matches the rebuilt banner's placement. Both branches read adMobBanner's params, so it
     * must be non-null; exceptions are swallowed.
     */
    private void loadAppLovinBanner() {
        try {
            if (appLovinBanner == null && !AppUtils.removeAdsPurchased) {
                appLovinBanner = new MaxAdView("3ce57449d08c010c", this);
                appLovinBanner.setListener(this);

                // Set background or background color for banners to be fully functional
                appLovinBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.adToolbarColor));

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adMobBanner.getLayoutParams();

                appLovinBanner.setLayoutParams(layoutParams);
                // Kept hidden until onAdLoaded reports a successful load.
                appLovinBanner.setVisibility(View.GONE);

                // Add banner view to container
                bannerContainer.addView(appLovinBanner);

            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adMobBanner.getLayoutParams();
                appLovinBanner.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Settles AppUtils.removeAdsPurchased from a billing result. A non-OK result, a null client or any
     * exception resets it to false and shows ads. An OK result with no purchases falls back to
     * querying the in-app purchases already owned.
     */
    private void handlePurchases(BillingResult billingResult, List<Purchase> purchases) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (billingClient != null) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (purchases != null && purchases.size() > 0) {
                                // Purchases delivered directly are passed to AppUtils together
                                // with the client, and the banners are then refreshed and rebuilt
                                // from the resulting flag.
                                AppUtils.handlePurchases(purchases, billingClient);
                                refreshAdViews(true);
                            } else {
                                // No purchases delivered, so query the already owned in-app purchases
                                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult info, List<Purchase> purchaseList) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // An empty owned-purchase list clears the flag, so
                                                // ads come back.
                                                if (purchaseList.size() > 0) {
                                                    AppUtils.handlePurchases(purchaseList, billingClient);
                                                    refreshAdViews(true);
                                                } else {
                                                    Log.d("init Iap", "Purchase list is empty (1)");
                                                    AppUtils.removeAdsPurchased = Boolean.FALSE;
                                                    refreshAdViews(true);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            Log.d("init Iap", "billingClient == null (1)");
                            AppUtils.removeAdsPurchased = Boolean.FALSE;
                            refreshAdViews(true);
                        }
                    } else {
                        AppUtils.removeAdsPurchased = Boolean.FALSE;
                        refreshAdViews(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.removeAdsPurchased = Boolean.FALSE;
                    refreshAdViews(true);
                }
            }
        });
    }

    /**
     * Purchase listener registered in connectBilling. runOnUiThread runs at once when already on
     * the UI thread, so the nested post in handlePurchases adds no delay.
     */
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
     * Button 'GDPR Consent' click.
     *
     * @param view the view
     */
    public void buttonChangeOrRevokeConsentClicked(View view) {
        // Shows the UMP privacy options form only when privacy options are required. When the form
        // is dismissed, refreshAdViews(true) rebuilds the banners so the changed consent is
        // applied. Exceptions appear in an alert whose title ends with " (1)".
        runOnUiThread(new Runnable() {
            private void onFormDismissed(FormError formError) {
                refreshAdViews(true);
            }

            @Override
            public void run() {
                try {
                    if (AppUtils.isPrivacyOptionsRequired(AboutActivity.this)) {
                        UserMessagingPlatform.showPrivacyOptionsForm(AboutActivity.this, formError -> onFormDismissed(formError));
                    }
                } catch (Exception e) {
                    AppUtils.showAlertDialog(AboutActivity.this, AppUtils.getStringResource(R.string.action_ads) + " (1)", e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Button 'Remove ads' click.
     *
     * @param view the view
     */
    public void buttonIapRemoveAdsClicked(View view) {
        startRemoveAdsFlow();
    }

    /**
     * Start remove ads flow purchase.
     */
    void startRemoveAdsFlow() {
        try {
            // A client that is not ready, for example while waiting for the two-second reconnect,
            // gets the problems dialog instead of a purchase flow. The catch below shows the same
            // dialog.
            if (billingClient.isReady()) {
                launchRemoveAdsPurchase();
            } else /* Billing client not ready */ {
                AppUtils.showAlertDialog(this, AppUtils.getStringResource(R.string.action_ads), AppUtils.getStringResource(R.string.iapExperiencingProblems));
            }
        } catch (Exception e) {
            AppUtils.showAlertDialog(this, AppUtils.getStringResource(R.string.action_ads), AppUtils.getStringResource(R.string.iapExperiencingProblems));
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Exceptions from the superclass are printed and not passed on.
            super.onActivityResult(requestCode, resultCode, data);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * This and the other empty MaxAdView callbacks take no action; only load success and load
     * failure change what is shown.
     */
    @Override
    public void onAdClicked(MaxAd maxAd) {

    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // A display failure is only logged and leaves visibility as it is.
        Log.d("Info:", "AppLovin: onAdDisplayFailed: " + maxError.getMessage());
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {

    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {

    }

    @Override
    public void onAdHidden(MaxAd maxAd) {

    }

    /**
     * Reacts only to the banner's own ad unit id. With ads removed everything is hidden; otherwise
     * the fallback container replaces both banners.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adUnitId.equals("3ce57449d08c010c")) {
                    Log.d("Info:", "AppLovin Banner: onAdLoadFailed: " + maxError.getMessage());
                    if (AppUtils.removeAdsPurchased) {
                        hideAllAds();
                    } else {
                        showFallbackBanner();
                    }
                }
            }
        });
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A successful AppLovin load hides AdMob and the fallback, then restarts the
                // auto-refresh that hideAllAds and showFallbackBanner stop.
                if (ad.getAdUnitId().equals("3ce57449d08c010c")) {
                    Log.d("Info:", "AppLovin: didLoadAd Banner");
                    if (AppUtils.removeAdsPurchased) {
                        hideAllAds();
                    } else {
                        if (adMobBanner != null) {
                            adMobBanner.setVisibility(View.GONE);
                        }
                        if (fallbackContainer != null) {
                            fallbackContainer.setVisibility(View.GONE);
                        }
                        if (appLovinBanner != null) {
                            appLovinBanner.startAutoRefresh();
                            appLovinBanner.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * On click go back.
     *
     * @param view the view
     */
    public void onClickGoBack(View view) {
        finish();
    }

    /**
     * Opens the developer store link defined in the string resources.
     *
     * @param view The clicked button view
     */
    public void onClickPrivateBanner(View view) {
        try {
            // Opens the store link with ACTION_VIEW. If no app can handle it, the exception is
            // swallowed and the click does nothing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getStringResource(R.string.googlePlayDeveloperStoreLink)));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates; resizing is handled by the layout-change listener registered in
        // onCreate.
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before any findViewById call, and AppUtils.setAppContext runs before
        // the labels below are filled from AppUtils.getStringResource.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        AppUtils.setAppContext(getApplicationContext());

        String versionName = "";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // If the lookup fails, versionName stays empty and the label ends in " v".
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView versionLabel = (TextView) findViewById(R.id.aboutVersionLabel2);
        if (versionLabel != null) {
            versionLabel.setSingleLine(false);
            versionLabel.setText(AppUtils.getDefaultString() + " v" + versionName);
        }

        TextView supportLabel = (TextView) findViewById(R.id.aboutSupportEmailAddress);
        if (supportLabel != null) {
            supportLabel.setSingleLine(false);
            supportLabel.setText(AppUtils.getStringResource(R.string.contactEmailAddress));
        }

        TextView namedetailsLabel = (TextView) findViewById(R.id.aboutAppName);
        if (namedetailsLabel != null) {
            namedetailsLabel.setSingleLine(false);
            namedetailsLabel.setText(AppUtils.getStringResource(R.string.googlePlayTitleUndressed));
        }

        TextView rightsLabel = (TextView) findViewById(R.id.aboutAllRightsReserved);
        if (rightsLabel != null) {
            rightsLabel.setSingleLine(false);
            int presentYear = Calendar.getInstance().get(Calendar.YEAR);
            // A device clock reporting a year below the floor shows the floor year instead.
            if (presentYear < 2023) {
                presentYear = 2023;
            }
            rightsLabel.setText(" © 2017 - " + String.valueOf(presentYear) + " www.appmaker.example");
        }

        TextView infoSettings = (TextView) findViewById(R.id.informationSettings);
        if (infoSettings != null) {
            infoSettings.setSingleLine(false);
            infoSettings.setText(AppUtils.getStringResource(R.string.rateplease) + "\nhttps://github.com/delight-im/AppRater");
        }

        TextView infoOpenSource = (TextView) findViewById(R.id.informationOpenSource);

        if (infoOpenSource != null) {
            infoOpenSource.setSingleLine(false);
            infoOpenSource.setText(AppUtils.getStringResource(R.string.licenseInfo) + "\nhttps://www.apache.org/licenses/LICENSE-2.0");
        }

        // MobileAds is initialised under the same consent check that guards each AdMob loadAd
        // call.
        if (UserMessagingPlatform.getConsentInformation(this).canRequestAds()) {
            MobileAds.initialize(this, initStatus -> onAdsInitialized(initStatus));
        }
        bannerContainer = this.findViewById(R.id.bannerContainer);
        adMobBanner = this.findViewById(R.id.adMobBanner);
        fallbackContainer = this.findViewById(R.id.fallbackContainer);
        logoView = this.findViewById(R.id.logoView);
        bannerContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.adToolbarColor));

        // The initial visibility comes from the flag as it stands before billing answers;
        // handlePurchases corrects it once billing reports.
        if (AppUtils.removeAdsPurchased) {
            bannerContainer.setVisibility(View.GONE);
        } else {
            bannerContainer.setVisibility(View.VISIBLE);
        }

        Drawable drawable = getResources().getDrawable(getResources().getIdentifier(AppUtils.getStringResource(R.string.bannerIconFile), "drawable", getPackageName()));
        if (drawable != null) {
            logoView.setImageDrawable(drawable);
        }

        /* Layout Change Listener */
        rootLayout = findViewById(R.id.activityRootLayout);
        // Refreshes the banners only when the root size really changes.
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int oldWidth = oldRight - oldLeft;
                int oldHeight = oldBottom - oldTop;
                // Both new sides must exceed 20 px and the old size must be non-zero, so the first
                // layout (old size 0 × 0) is skipped. A rotation from 1080×2200 to 2200×1080
                // passes and rebuilds the banner at the new width.
                if ((view.getWidth() != oldWidth || view.getHeight() != oldHeight) && view.getWidth() > 20 && view.getHeight() > 20 && oldWidth > 0 && oldHeight > 0) {
                    refreshAdViews(true);
                }
            }
        });

        privateBannerLayout = this.findViewById(R.id.privateBannerLayout);
        if (privateBannerLayout != null) {
            // Kept hidden until refreshAdViews decides from the consent state.
            privateBannerLayout.setVisibility(View.GONE);
        }
        // Non-exported receiver for the "VSNotificationCenter" action; it is registered here and
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, messageReceiver, new IntentFilter("VSNotificationCenter"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Billing connects last, after every view field is bound, because its callbacks reach
        // refreshAdViews and the banner views.
        connectBilling();
    }

    /**
     * The Message receiver.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only the message VSCheckIapStateNotification has an effect, and it
                        // reapplies visibility from the flag without rebuilding banners. Any other
                        // or missing message does nothing, because the exception is swallowed.
                        String message = intent.getStringExtra("message");
                        Log.d("receiver", "Got message: " + message);
                        if (message.equals("VSCheckIapStateNotification")) {
                            refreshAdViews(false);

                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        // Unregisters the receiver, clears mainHandler so the banner and billing retry loops stop,
        // and destroys both banners. An exception here is logged and super.onDestroy still runs.
        try {
            unregisterReceiver(messageReceiver);

            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
            if (adMobBanner != null) adMobBanner.destroy();
            if (appLovinBanner != null) appLovinBanner.destroy();

        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Connect billing.
     */
    public void connectBilling() {
        // Every call builds a new client with this activity as the purchases listener; the
        // reconnect path calls this again.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            private void retryConnect() {
                connectBilling();
            }

            // Passes null purchases, so an OK setup makes handlePurchases query the in-app
            // purchases already owned, while a failed setup clears the flag.
            public void onBillingSetupFinished(BillingResult billingResult) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Iab", "onBillingSetupFinished");
                        handlePurchases(billingResult, null);
                    }
                });
            }

            public void onBillingServiceDisconnected() {
                // Retry the connection after a short delay.
                Log.d("Iab", "onBillingServiceDisconnected");
                // Only the first disconnect clears the flag and rebuilds the banners; each
                // disconnect, the first included, schedules a reconnect.
                if (firstConnectAttempt) {
                    firstConnectAttempt = false;
                    AppUtils.removeAdsPurchased = Boolean.FALSE;
                    refreshAdViews(true);
                }
                // Reconnects after 2000 ms through connectBilling, which creates a new client
                // rather than reusing this one.
                mainHandler.postDelayed(() -> retryConnect(), 2000);
            }
        });
    }
}
