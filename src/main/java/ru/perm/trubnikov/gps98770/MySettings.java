/*
 * Reads and writes string settings in a private SharedPreferences file named "settings", and
 * builds the shake and location setting objects from them. Keys that were never saved keep the
 * field defaults. setContext must run first, because every read and write goes through the stored
 * context.
 */
package ru.perm.trubnikov.gps98770;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Text settings by key in the app's SharedPreferences; setContext must be called first.
 */
public class MySettings {

    private Context context = null;

    public void setContext(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        // With no context set, this call throws NullPointerException.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public void saveSettings(String value, String key) {
        // commit writes before returning, and its boolean result is ignored.
        getPreferences().edit().putString(key, value).commit();
    }

    /**
     * "" for a key never saved.
     */
    public String getSettings(String key) {
        return getPreferences().getString(key, "");
    }

    public MyAppData getMyAppData() {
        MyAppData myAppData = new MyAppData();
        String shake = getSettings("shake");
        // An empty string means the key was never saved, so the default of 20 stays. A stored
        // value that is not a number makes parseInt throw NumberFormatException.
        if (!shake.equals("")) {
            myAppData.shake = Integer.parseInt(shake);
        }
        String smsOn = getSettings("smsOnBool");
        if (!smsOn.equals("")) {
            myAppData.smsOnBool = smsOn;
        }
        return myAppData;
    }

    public MyLocationListenerData getMyLocationData() {
        MyLocationListenerData myLocationListenerData = new MyLocationListenerData();
        myLocationListenerData.gSource = getSettings("gSource");
        myLocationListenerData.gAccuracy = getSettings("gAccuracy");
        myLocationListenerData.coordsToSend = getSettings("coordsToSend");
        return myLocationListenerData;
    }
}
