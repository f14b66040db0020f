package com.bellatia.music.utils;

import com.bellatia.libjee.utils.PApplication;

import common.Logger;
import settings.AppSettings;

/**
 * The app's application: the process-wide state the screens read.
 */
public class Application extends PApplication {

    public enum PlaybackState { NONE, PLAYING, PAUSED, STOPPED }

    public static PlaybackState playbackState = PlaybackState.NONE;

    /** Set from the stored purchase at start and by a purchase or restore. */
    public static boolean isPremiumUser;

    public static boolean adsEnabled = true;

    public static boolean premiumSectionVisible = true;

    public static boolean rewardAdEnabled = true;

    @Override
    public void onCreate() {
        super.onCreate();
        isPremiumUser = AppSettings.isPremium(this);
    }

    /** Whether native ads come from the ad exchange rather than from AdMob. */
    public static boolean isAdxEnabled() {
        return false;
    }

    public void logEvent(String category, String action, long value) {
        Logger.d("Application", "event " + category + ", " + action + ", " + value);
    }
}
