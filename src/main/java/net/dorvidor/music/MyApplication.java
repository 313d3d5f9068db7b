/*
 * Application-level bookkeeping for a music app: it watches every activity's lifecycle to know
 * which screen is in front, shows an app open ad when the process returns to the foreground, and
 * finishes the task's activities after a screen has sat in the background long enough. Pause, stop
 * and save-instance-state callbacks bump per-screen counters matched by class-name substring; once
 * a counter is exactly 2, a CountUpTimer starts that later calls finishAffinity on that activity.
 * Activity start, resume and process foreground cancel the timer, and start and foreground also
 * zero the counters. The inner ad manager loads, caches and shows one ad at a time, skips ads
 * entirely when the "INAPP" preference is true, and only shows them while the splash screen is the
 * current activity.
 */
package net.dorvidor.music;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

import net.dorvidor.playlist.MySQLiteHelper;

/**
 * Its fields are state shared between the activity callbacks, the process ON_START hook and the
 * inner ad manager, which reads currentActivity directly.
 */
public class MyApplication extends MultiDexApplication  implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * The single ad manager, built in onCreate; onMoveToForeground and the public
     * showAdIfAvailable both route through it.
     */
    public AppOpenAdManager appOpenAdManager;
    /**
     * Last activity recorded by onActivityStarted while no ad was showing; the ad manager reads
     * its class name to tell whether the splash screen is in front. It stays null until the first
     * activity starts.
     */
    private Activity currentActivity;
    /**
     * Set to 1 when an ad is reported shown; nothing in this class lowers it again.
     */
    public static int countAd = 0;

    /**
     * Per-screen counters, each bumped when an activity whose class name contains the matching
     * text is paused, and again when it is stopped or saves state, depending on SDK level. A value
     * of exactly 2 arms the background timer; starts and foregrounding set all five back to 0.
     */
    int countPlayer = 0;
    int countMain = 0;
    int countSeach = 0;
    int countOff = 0;
    int countHistory = 0;
    /**
     * Only one timer is held; every place that starts a new one cancels the previous one first,
     * and each onTick body cancels whatever this field holds when it fires.
     */
    CountUpTimer timer;
    /**
     * Tick value at or above which the running timer finishes the activity's task.
     */
    int timeOut = 180;
    /**
     * 300 * 1000 = 300000, passed as the CountUpTimer constructor argument.
     */
    int maxMilisecond = 300 * 1000;

    /**
     * Runs once per process: registers this object for activity callbacks and process lifecycle
     * events, then builds the ad manager that onMoveToForeground uses.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        MultiDex.install(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        appOpenAdManager = new AppOpenAdManager();

        // Asks the playlist helper to create its database; any exception is swallowed, so startup
        // goes on even if this fails.
        try {
            MySQLiteHelper myDbHelper = new MySQLiteHelper(getApplicationContext());
            myDbHelper.createDataBase();
        }catch (Exception ex){}

        countPlayer = 0;countMain = 0;countSeach = 0;countOff = 0;countHistory = 0;

    }

    /**
     * Fires on process ON_START and passes currentActivity to the one-argument ad method, whose
     * listener opens MainActivity only from the splash screen.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        // Show the ad (if available) when the app moves to foreground.

        appOpenAdManager.showAdIfAvailable(currentActivity);

        // Returning to the foreground undoes any pending background close: counters restart at 0
        // and a running timer is cancelled.
        countPlayer = 0;countMain = 0;countSeach = 0;countOff = 0;countHistory = 0;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

    }

    /**
     * Any activity that starts while an ad is showing is not recorded, so currentActivity keeps
     * the screen that was in front before the ad.
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity;
        }

        // A start means the user is back in the app, so the background sequence restarts from zero
        // and any pending close is cancelled.
        countPlayer = 0;countMain = 0;countSeach = 0;countOff = 0;countHistory = 0;
        if (timer != null) {
            timer.cancel();
        }
        Log.i("Activitys: ", "Logads: onActivityStarted: "+activity.getComponentName().getClassName());

    }

    /**
     * Resuming also cancels a pending close but leaves the counters as they are.
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (timer != null) {
            timer.cancel();
        }
        Log.i("Activitys: ", "Logads: onActivityResumed: "+activity.getComponentName().getClassName());
    }

    /**
     * First increment: each pause adds 1 to every counter whose text appears in the class name.
     * Example: a class name ending in "PlayerActivity" bumps only countPlayer; a name containing
     * two of the texts bumps both.
     */
    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Log.i("Activitys: ", "Logads: onActivityPaused: "+activity.getComponentName().getClassName());

        if(activity.getComponentName().getClassName().contains("MainActivity")){
            countMain++;
        }
        if(activity.getComponentName().getClassName().contains("PlayerActivity")){
            countPlayer++;
        }
        if(activity.getComponentName().getClassName().contains("Search_Fragment")){
            countSeach++;
        }
        if(activity.getComponentName().getClassName().contains("OffFragment")){
            countOff++;
        }
        if(activity.getComponentName().getClassName().contains("Played_Fragment")){
            countHistory++;
        }

    }


    /**
     * Below SDK 26 this is the checking step: pause and onActivitySaveInstanceState have already
     * bumped the counter, so 2 means the screen was paused and saved without starting again. On
     * SDK 26 and up the roles swap and this callback does the second increment.
     */
    @Override
    public void onActivityStopped(@NonNull final Activity activity) {
        if (Build.VERSION.SDK_INT < 26) {
            // Example: MainActivity pauses (countMain 1), saves state (2), then stops here with
            // countMain == 2, so a fresh timer is armed. Another pause without a start in between
            // makes it 3, and no further timer is armed for it.
            if (activity.getComponentName().getClassName().contains("MainActivity") && countMain == 2) {
                if (timer != null) {
                    timer.cancel();
                }
                // The anonymous timer captures this activity; once the tick reaches timeOut it
                // cancels the timer currently in the field and finishes this activity along with
                // the activities below it in the task that share its affinity. Exceptions from
                // finishAffinity are ignored.
                timer = new CountUpTimer(maxMilisecond) {
                    @Override
                    public void onTick(int second) {

                        Log.i("Activitys: ", "Logads: onActivitySaveInstanceState: "+second);
                        if (second >= timeOut) {

                            if (timer != null) {
                                timer.cancel();
                            }


                            try {

                                activity.finishAffinity();

                            } catch (Exception e) {
                            }

                        }
                    }
                };
                timer.start();
            }
            // Same arming as for MainActivity, keyed on countPlayer; because each block cancels
            // the field's timer first, only the last matching block's timer keeps running.
            if (activity.getComponentName().getClassName().contains("PlayerActivity") && countPlayer == 2) {
                if (timer != null) {
                    timer.cancel();
                }
                timer = new CountUpTimer(maxMilisecond) {
                    @Override
                    public void onTick(int second) {
                        if (second >= timeOut) {

                            if (timer != null) {
                                timer.cancel();
                            }

                            try {
                                activity.finishAffinity();

                            } catch (Exception e) {
                            }
                        }
                    }
                };
                timer.start();
            }
            // Same arming, keyed on countSeach.
            if (activity.getComponentName().getClassName().contains("Search_Fragment") && countSeach == 2) {
                if (timer != null) {
                    timer.cancel();
                }
                timer = new CountUpTimer(maxMilisecond) {
                    @Override
                    public void onTick(int second) {
                        if (second >= timeOut) {

                            if (timer != null) {
                                timer.cancel();
                            }


                            try {
                                activity.finishAffinity();

                            } catch (Exception e) {
                            }
                        }
                    }
                };
                timer.start();
            }
            // Same arming, keyed on countOff.
            if (activity.getComponentName().getClassName().contains("OffFragment") && countOff == 2) {
                if (timer != null) {
                    timer.cancel();
                }
                timer = new CountUpTimer(maxMilisecond) {
                    @Override
                    public void onTick(int second) {
                        if (second >= timeOut) {

                            if (timer != null) {
                                timer.cancel();
                            }


                            try {

                                activity.finishAffinity();

                            } catch (Exception e) {
                            }
                        }
                    }
                };
                timer.start();
            }
            // Same arming, keyed on countHistory.
            if (activity.getComponentName().getClassName().contains("Played_Fragment") && countHistory == 2) {
                if (timer != null) {
                    timer.cancel();
                }
                timer = new CountUpTimer(maxMilisecond) {
                    @Override
                    public void onTick(int second) {
                        if (second >= timeOut) {

                            if (timer != null) {
                                timer.cancel();
                            }


                            try {

                                activity.finishAffinity();

                            } catch (Exception e) {
                            }
                        }
                    }
                };
                timer.start();
            }
        }else{
            // Second increment for SDK 26 and up; onActivitySaveInstanceState then compares the
            // value with 2.
            if(activity.getComponentName().getClassName().contains("MainActivity")){
                countMain++;
            }
            if(activity.getComponentName().getClassName().contains("PlayerActivity")){
                countPlayer++;
            }
            if(activity.getComponentName().getClassName().contains("Search_Fragment")){
                countSeach++;
            }
            if(activity.getComponentName().getClassName().contains("OffFragment")){
                countOff++;
            }
            if(activity.getComponentName().getClassName().contains("Played_Fragment")){
                countHistory++;
            }
        }

    }

    /**
     * Mirror of onActivityStopped: on SDK 26 and up it arms the timers after pause and stop have
     * each bumped the counter; below 26 it only increments. Either way a timer is armed only when
     * the matching counter is exactly 2 at that moment.
     */
    @Override
    public void onActivitySaveInstanceState(@NonNull final Activity activity, @NonNull Bundle bundle) {

        if (Build.VERSION.SDK_INT >= 26){
            if (activity.getComponentName().getClassName().contains("MainActivity") && countMain == 2) {


                if (timer != null) {
                    timer.cancel();
                }
                timer = new CountUpTimer(maxMilisecond) {
                    @Override
                    public void onTick(int second) {
                        if (second >= timeOut) {
                            if(timer!=null) {
                                timer.cancel();
                            }
                            try {
                                activity.finishAffinity();
                            } catch (Exception e) {
                            }
                        }
                    }
                };
                timer.start();


            }
            if (activity.getComponentName().getClassName().contains("PlayerActivity") && countPlayer == 2) {
                if (timer != null) {
                    timer.cancel();
                }
                timer = new CountUpTimer(maxMilisecond) {
                    @Override
                    public void onTick(int second) {
                        if(second>=timeOut) {

                            if(timer!=null) {
                                timer.cancel();
                            }

                            try {
                                activity.finishAffinity();
                            } catch (Exception e) {

                            }
                        }
                    }
                };
                timer.start();

            }
            if (activity.getComponentName().getClassName().contains("Search_Fragment") && countSeach == 2) {
                if (timer != null) {
                    timer.cancel();
                }
                timer = new CountUpTimer(maxMilisecond) {
                    @Override
                    public void onTick(int second) {
                        if(second>=timeOut) {


                            if(timer!=null) {
                                timer.cancel();
                            }


                            try {
                                activity.finishAffinity();
                            } catch (Exception e) {

                            }
                        }
                    }
                };
                timer.start();


            }
            if (activity.getComponentName().getClassName().contains("OffFragment") && countOff == 2) {
                if (timer != null) {
                    timer.cancel();
                }
                timer = new CountUpTimer(maxMilisecond) {
                    @Override
                    public void onTick(int second) {
                        if(second>=timeOut) {

                            if(timer!=null) {
                                timer.cancel();
                            }


                            try {
                                activity.finishAffinity();
                            } catch (Exception e) {

                            }
                        }
                    }
                };
                timer.start();


            }
            if (activity.getComponentName().getClassName().contains("Played_Fragment") && countHistory == 2) {
                if (timer != null) {
                    timer.cancel();
                }
                timer = new CountUpTimer(maxMilisecond) {
                    @Override
                    public void onTick(int second) {
                        if(second>=timeOut) {

                            if(timer!=null) {
                                timer.cancel();
                            }



                            try {
                                activity.finishAffinity();
                            } catch (Exception e) {

                            }
                        }
                    }
                };
                timer.start();


            }
        }else{

            // Below SDK 26 this is the second increment, which onActivityStopped later compares
            // with 2.
            if(activity.getComponentName().getClassName().contains("MainActivity")){
                countMain++;
            }
            if(activity.getComponentName().getClassName().contains("PlayerActivity")){
                countPlayer++;
            }
            if(activity.getComponentName().getClassName().contains("Search_Fragment")){
                countSeach++;
            }
            if(activity.getComponentName().getClassName().contains("OffFragment")){
                countOff++;
            }
            if(activity.getComponentName().getClassName().contains("Played_Fragment")){
                countHistory++;
            }
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    /**
     * Entry for screens that pass their own listener. The listener runs when the ad is dismissed
     * or fails to show, when the purchase flag disables ads, or when the current screen is not the
     * splash screen; it is not called when an ad is already showing or when a load is started
     * because no fresh ad is cached.
     */
    public void showAdIfAvailable(@NonNull final Activity activity,
                                  @NonNull final OnShowAdCompleteListener onShowAdCompleteListener) {
        appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);
    }

    /**
     * Interface definition for a callback to be invoked when an app open ad is complete.
     */
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    /** Inner class that loads and shows app open ads. */
    public class AppOpenAdManager {

        private static final String LOG_TAG = "AppOpenAdManager";
        private final static String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

        /**
         * Cached ad; non-null means a load succeeded and it has not been shown yet. Both end
         * callbacks clear it so a new one can load.
         */
        public AppOpenAd appOpenAd = null;
        /**
         * True only between a load request and its callback, keeping loadAd to one request at a
         * time.
         */
        private boolean isLoadingAd = false;
        /**
         * Set just before show() and again by onAdShowedFullScreenContent, cleared by both end
         * callbacks; it blocks a second show and stops onActivityStarted from recording activities
         * opened during the ad.
         */
        public boolean isShowingAd = false;

        /**
         * Wall-clock milliseconds of the last successful load, used for the 4-hour freshness
         * check.
         */
        private long loadTime = 0;

        /**
         * True after the latest load failed, false once a new load starts or succeeds; not read
         * inside this class.
         */
        public boolean isErrorAd = false ;

        public AppOpenAdManager() {
        }

        public void loadAd(Context context) {

            // While a request is in flight or an ad is held, no other request starts.
            if (isLoadingAd || isAdAvailable()) {
                return;
            }

            // With the purchase flag set no request is made, so isAdAvailable stays false for such
            // users.
            if (getPurchaseValueFromPref()){return;}

            isErrorAd =false;

            // Set before the asynchronous call so a second loadAd during the request returns
            // early.
            isLoadingAd = true;

            AdRequest request = new AdRequest.Builder().build();
            // Requests a portrait app open ad; the result arrives later through the callback
            // below, not as a return value.
            AppOpenAd.load(
                    context,  AD_UNIT_ID, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoadingAd = false;
                            // This timestamp starts the 4-hour window that isAdAvailable checks.
                            loadTime = (new Date()).getTime();
                            isErrorAd =false;

                            Log.d(LOG_TAG, "onAdLoaded: ");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.d(LOG_TAG,"The app opene ad: " + "LoadAdError");
                            // The request is over, so the next loadAd can retry.
                            isLoadingAd = false;
                            isErrorAd =true;
                            // With the splash screen in front, a failed load ends the wait, so the
                            // app moves on to MainActivity using the context given to loadAd.
                            if (currentActivity.getComponentName().getClassName().contains("SplashScreen")) {

                                Intent homeIntent = new Intent(context, MainActivity.class);
                                context.startActivity(homeIntent);

                            }
                        }


                    });
        }

        /**
         * Compares now minus loadTime with numHours hours. Example: numHours 4 gives 3600000 * 4 =
         * 14400000 ms, so an ad loaded 14399999 ms ago is fresh and one loaded exactly 14400000 ms
         * ago is not.
         */
        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            long dateDifference = (new Date()).getTime() - this.loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }

        /**
         * A stale ad stays in the field but counts as absent, so loadAd also goes ahead and
         * replaces it.
         */
        private boolean isAdAvailable() {
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
        }

        /**
         * Foreground variant: its listener opens MainActivity only when the splash screen is the
         * current activity; anywhere else ending the ad flow does nothing more.
         */
        private void showAdIfAvailable(@NonNull final Activity activity) {

            showAdIfAvailable(
                    activity,
                    new OnShowAdCompleteListener() {
                        @Override
                        public void onShowAdComplete() {
                            if (currentActivity.getComponentName().getClassName().contains("SplashScreen")) {
                                Intent homeIntent = new Intent(activity, MainActivity.class);
                                activity.startActivity(homeIntent);

                            }

                        }
                    });
        }

        /**
         * Checks run in order: already showing returns silently; purchased calls the listener at
         * once; no fresh ad starts a load and returns without the listener; a non-splash current
         * screen calls the listener and returns. Only after all four is the ad shown.
         */
        private void showAdIfAvailable(
                @NonNull final Activity activity,
                @NonNull OnShowAdCompleteListener onShowAdCompleteListener) {

            if (isShowingAd) {
                Log.d(LOG_TAG, "The app open ad is already showing.");
                return;
            }
            if (getPurchaseValueFromPref()){
                onShowAdCompleteListener.onShowAdComplete();
                return;
            }
            if (!isAdAvailable()) {

                loadAd(activity);
                return;
            }
            Log.d(LOG_TAG, "The app open ad is not ready yet 8888.");

            // If reading the current activity's class name throws, the empty catch lets control
            // fall through to showing the ad.
            try {
                if (currentActivity.getComponentName().getClassName().contains("SplashScreen")) {

                } else {
                    // outside the splash screen the ad is skipped
                    onShowAdCompleteListener.onShowAdComplete();
                    return;
                }
            } catch (Exception ex) {
            }

            Log.d(LOG_TAG, "Will show ad.");

            // The callback is attached before show(); both end paths clear the ad, clear the flag,
            // call the listener and then request the next ad for later.
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            appOpenAd = null;
                            isShowingAd = false;
                            Log.d(LOG_TAG, "loadAd onAdDismissedFullScreenContent."  );

                            // The listener runs before the reload, so a splash screen can move on
                            // without waiting for the new request.
                            onShowAdCompleteListener.onShowAdComplete();
                                  loadAd(activity);


                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenAd = null;
                            isShowingAd = false;

                            Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());

                            onShowAdCompleteListener.onShowAdComplete();

                                loadAd(activity);

                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d(LOG_TAG, "onAdShowedFullScreenContent.");
                            isShowingAd = true;
                            // Records that an ad has actually appeared; the static field is shared
                            // across the process.
                            countAd=1;
                        }
                    });
            // Setting the flag before show() covers the gap until onAdShowedFullScreenContent
            // arrives.
            isShowingAd = true;
            appOpenAd.show(activity);
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; this "MyPref" file holds the purchase flag.
     */
    private SharedPreferences getPreferenceObject() {
        return getApplicationContext().getSharedPreferences("MyPref", 0);
    }

    /**
     * A missing "INAPP" key reads as false, so ads are allowed by default.
     */
    private boolean getPurchaseValueFromPref() {
        return getPreferenceObject().getBoolean("INAPP", false);
    }
}
