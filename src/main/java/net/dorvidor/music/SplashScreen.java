/*
 * Shows the intro layout, starts the Mobile Ads SDK and Firebase, and then decides how to reach
 * MainActivity. If either purchase flag in the "MyPref" preferences is set, it goes there at once.
 * Otherwise a six-second countdown runs and watches the app-open ad manager held by MyApplication.
 * When an ad is already showing, the countdown stops early and the Next button appears. When the
 * countdown runs out, MyApplication is asked to show an app-open ad, and MainActivity opens from
 * that ad's completion callback or directly. onDestroy cancels the timer and releases drawables
 * from the intro view tree.
 */
package net.dorvidor.music;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;

public class SplashScreen extends Activity {
    private static final String LOG_TAG = "SplashActivity";
    Application application;
    CountDownTimer countDownTimer;
    /**
     * Whole seconds left on the countdown, taken from millisUntilFinished / 1000 in onTick and set
     * to 0 when the countdown ends or is cut short.
     */
    private long secondsRemaining;

    /**
     * Mode 0 is Context.MODE_PRIVATE, so the store is private to this app.
     */
    private SharedPreferences getPreferenceObject() {
        return getApplicationContext().getSharedPreferences("MyPref", 0);
    }

    /**
     * Defaults to false when the key is absent, so a fresh install always runs the countdown.
     */
    private boolean getPurchaseValueFromPref() {
        return getPreferenceObject().getBoolean("INAPP", false);
    }

    private boolean getPurchaseVip() {
        return getPreferenceObject().getBoolean("INAPPVIP", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // setStatusBarColor and setNavigationBarColor exist only from API 21, hence the Lollipop
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        }

        application = getApplication();
        try {
            // Clears an error left by an earlier ad load so that onFinish does not take the
            // no-navigation branch. A failing cast or null access is swallowed.
            if (((MyApplication) this.application).appOpenAdManager != null) {
                ((MyApplication) this.application).appOpenAdManager.isErrorAd = false;
            }
        } catch (Exception exception) {
        }
        MobileAds.initialize(this, initializationStatus -> {
        });
        FirebaseApp.initializeApp(this);

        // Either flag skips the countdown; the timer runs only when neither VIP nor INAPP is true.
        if (getPurchaseVip()) {
            startMainActivity();
        } else if (!getPurchaseValueFromPref()) {
            createTimer();
        } else {
            startMainActivity();
        }
    }

    private void createTimer() {
        LinearLayout linLoading = findViewById(R.id.linLoading);
        linLoading.setVisibility(View.VISIBLE);
        LinearLayout linNext = findViewById(R.id.linNext);
        // Next stays hidden until the countdown ends or an ad is seen on screen, and it is then
        // the manual way to MainActivity.
        linNext.setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        });
        linNext.setVisibility(View.GONE);

        TextView loadTime = findViewById(R.id.loadTime);
        // Create a timer so the SplashActivity will be displayed for a fixed amount of time.
        countDownTimer =
                new CountDownTimer(6000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Integer division truncates, so the first tick, which arrives with about
                        // 5999 ms left, shows "5s".
                        secondsRemaining = millisUntilFinished / 1000;
                        System.out.println("App is done loading in: " + secondsRemaining);
                        loadTime.setText(secondsRemaining + "s");
                        try {
                            // Counts as showing only when the manager exists, holds a loaded ad
                            // and reports isShowingAd. Cancelling here also suppresses onFinish,
                            // so leaving the screen then depends on the Next button.
                            if (((MyApplication) application).appOpenAdManager != null && ((MyApplication) application).appOpenAdManager.appOpenAd != null && ((MyApplication) application).appOpenAdManager.isShowingAd) {
                                linNext.setVisibility(View.VISIBLE);
                                linLoading.setVisibility(View.GONE);
                                secondsRemaining = 0;
                                countDownTimer.cancel();
                            }
                        } catch (Exception ex) {
                            // Any failure while probing the ad, such as a failed cast, skips the
                            // wait and opens MainActivity.
                            startMainActivity();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Next is revealed before any ad attempt, so the user can still continue
                        // if no ad callback ever arrives.
                        linNext.setVisibility(View.VISIBLE);
                        linLoading.setVisibility(View.GONE);
                        secondsRemaining = 0;
                        try {
                            // With no manager, MyApplication's showAdIfAvailable is still called,
                            // and navigation waits for its completion callback.
                            if (((MyApplication) application).appOpenAdManager == null) {
                                System.out.println("App is done loading ins: 222222");
                                ((MyApplication) application).showAdIfAvailable(
                                        SplashScreen.this,
                                        new MyApplication.OnShowAdCompleteListener() {
                                            @Override
                                            public void onShowAdComplete() {
                                                System.out.println("App is done loading ins: -------");
                                                startMainActivity();
                                            }
                                        });
                            } else {
                                // When the last ad load failed, this branch neither shows an ad
                                // nor navigates, and the visible Next button is the way forward.
                                if (((MyApplication) application).appOpenAdManager.isErrorAd) {
                                    System.out.println("App is done loading ins: 445555");
                                } else {
                                    if (((MyApplication) application).appOpenAdManager.appOpenAd != null) {
                                        System.out.println("App is done loading ins: 222222");
                                        ((MyApplication) application).showAdIfAvailable(
                                                SplashScreen.this,
                                                new MyApplication.OnShowAdCompleteListener() {
                                                    @Override
                                                    public void onShowAdComplete() {
                                                        System.out.println("App is done loading ins: -------");
                                                        startMainActivity();
                                                    }
                                                });
                                    } else {
                                        // No loaded ad, so MainActivity opens straight away
                                        // without waiting.
                                        System.out.println("App is done loading ins: 33333");
                                        startMainActivity();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            startMainActivity();
                        }
                    }
                };
        countDownTimer.start();
    }

    public void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so Back in MainActivity does not
        // return here.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they do not update views after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        try {
            unbindDrawables(findViewById(R.id.ReIntro));
            System.gc();
            Runtime.getRuntime().gc();
        } catch (Exception e) {
        }
    }

    /**
     * Walks the tree depth-first. It detaches background drawable callbacks, clears ImageView
     * bitmaps and empties each ViewGroup after recursing into its children. AdapterView is skipped
     * because its removeAllViews throws UnsupportedOperationException. A null view raises an
     * exception that is caught and printed.
     */
    public void unbindDrawables(View view) {
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(null);
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    unbindDrawables(viewGroup.getChildAt(i));
                }
                if (!(view instanceof AdapterView)) {
                    viewGroup.removeAllViews();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
