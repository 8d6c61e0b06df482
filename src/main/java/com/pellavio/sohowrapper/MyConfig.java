/*
 * Keeps settings in the preference store named by KEY. type and res are loaded once in the
 * constructor, defaulting to 0 and DEF_RES, and are then held in fields, and each of their setters
 * writes both back and commits. Other flags are read and written straight through prefs, with
 * false as the default when unset.
 */
package com.pellavio.sohowrapper;

import android.content.Context;

public class MyConfig {
	private MyPrefs prefs;
    public static final String KEY = "sohoconfig";

    public static final boolean DEBUG = false;
    public static final boolean TESTING_ADS = false;

    public static final String DONATED = "donated2";
    public static final String PP = "pp";
    public static final String NPA = "npa";
	
	private final int DEF_RES = 512;
    private final String TYPE = "type";
	private final String RES = "res";
    
	private int res;
    private int type;


	MyConfig(Context context) {
        prefs = new MyPrefs(context, KEY);
		res = prefs.get(RES, DEF_RES);
        type = prefs.get(TYPE, 0);
	}

	/**
	 * Writes both cached values, not only the one that changed, so a commit after setType also
	 * saves res.
	 */
	public void commit() {
        prefs.set(TYPE, type);
        prefs.set(RES, res);
		prefs.commit();
    }
    
    public int getRes() {
    	return res;
    }

    public int getType() {
        return type;
    }
    
    public void setRes(int r) {
    	res = r;
        commit();
    }

    public void setType(int t) {
        type = t;
        commit();
    }

    public boolean getBool(String key) {
        return  prefs.get(key, false);
    }
    public void set(String key, int value) {
        prefs.set(key, value);
        prefs.commit();
    }
    public void set(String key, boolean value) {
        prefs.set(key, value);
        prefs.commit();
    }
    public boolean getDonated() {
        return getBool(DONATED);
    }
    public void setDonated(boolean is) {
        set(DONATED, is);
    }

    /**
     * Records that the privacy choice was made by setting PP to true, along with the NPA value.
     */
    public void setNPA(boolean is) {
        set(PP, true);
        set(NPA, is);
    }
    public boolean getPP() {
        return getBool(PP);
    }
    public boolean getNPA() {
        return getBool(NPA);
    }
}
