package com.pellavio.sohowrapper;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * State shared by the screens: the config, the frames to animate and the archive's addresses.
 */
public class Globals {
    public static MyConfig Config;
    /**
     * Delay in ms before posted work runs, so that a dialog shows first.
     */
    public static final int WAIT = 100;
    /**
     * Files that ImgList collected for Animation.
     */
    public static ArrayList<File> Draw = new ArrayList<File>();
    /**
     * True when Draw holds frames above 512x512, which Animation plays slower.
     */
    public static boolean bigres = false;
    private static final String ARCHIVE = "https://sohowww.nascom.nasa.gov/data/REPROCESSING/Completed/";
    private static final String DIR = "soho";

    /**
     * Base URL of the archive's year folders, ending in "/". The system property soho.archive
     * points the app at another archive.
     */
    public static String getArchive() {
        return System.getProperty("soho.archive", ARCHIVE);
    }

    public static void Log(String msg) {
        if (MyConfig.DEBUG) android.util.Log.d("SOHO", msg);
    }

    /**
     * The app's folder on external storage, ending in a separator.
     */
    public static String getSd() {
        return Environment.getExternalStorageDirectory() + File.separator + DIR + File.separator;
    }

    public static String getSd(Context context) {
        return getSd();
    }

    /**
     * The SOHO page of the Wikipedia in the device's language.
     */
    public static String getLocalWiki() {
        return "https://" + Locale.getDefault().getLanguage()
                + ".wikipedia.org/wiki/Solar_and_Heliospheric_Observatory";
    }
}
