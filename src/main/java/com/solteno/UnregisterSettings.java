/*
 * Stores each field of a logged-out user's booking form under its own key in the private
 * UnregisterSettings preferences file. getInstance returns one shared object bound to the
 * application context. Getters read with defaults and setters write with apply. Status and Type1
 * to Type20 are stored as text and read as "false" until set. Text fields read as empty, and Time
 * reads as -1.
 */
package com.solteno;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the booking form of a user who is not logged in, until the login is done.
 */
public class UnregisterSettings {
    private static final String PREFERENCES_NAME = "UnregisterSettings";
    private static UnregisterSettings instance;

    private final Context context;
    private final SharedPreferences preferences;

    private UnregisterSettings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent callers share one instance. Only the application context is
     * stored, so no activity is kept alive, and the instance is replaced only if the application
     * context changes.
     */
    public static synchronized UnregisterSettings getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new UnregisterSettings(applicationContext);
        }
        return instance;
    }

    public String getStatus() {
        // The default is the text "false", not a boolean, so callers must compare strings:
        // "true".equals(getStatus()).
        return preferences.getString("Status", "false");
    }

    public void setStatus(String status) {
        // apply returns before the disk write completes, but a getStatus call right after in the
        // same process already returns the new value.
        preferences.edit().putString("Status", status).apply();
    }

    public String getAddress() {
        // Empty when no address has been saved.
        return preferences.getString("Address", "");
    }

    public void setAddress(String address) {
        preferences.edit().putString("Address", address).apply();
    }

    public String getNote() {
        return preferences.getString("Note", "");
    }

    public void setNote(String note) {
        preferences.edit().putString("Note", note).apply();
    }

    /**
     * Latu and Lonu hold coordinates as text and read as empty when unset. Double.parseDouble on
     * that empty default throws NumberFormatException, so check for emptiness before parsing.
     */
    public String getLatu() {
        return preferences.getString("Latu", "");
    }

    public void setLatu(String latu) {
        preferences.edit().putString("Latu", latu).apply();
    }

    public String getLonu() {
        return preferences.getString("Lonu", "");
    }

    public void setLonu(String lonu) {
        preferences.edit().putString("Lonu", lonu).apply();
    }

    /**
     * Type1 to Type20 all follow one pattern: key TypeN, a string value and the default "false".
     * Each accessor pair needs its own key, because two pairs sharing a key would overwrite each
     * other.
     */
    public String getType1() {
        return preferences.getString("Type1", "false");
    }

    public void setType1(String type1) {
        preferences.edit().putString("Type1", type1).apply();
    }

    public String getType2() {
        return preferences.getString("Type2", "false");
    }

    public void setType2(String type2) {
        preferences.edit().putString("Type2", type2).apply();
    }

    public String getType3() {
        return preferences.getString("Type3", "false");
    }

    public void setType3(String type3) {
        preferences.edit().putString("Type3", type3).apply();
    }

    public String getType4() {
        return preferences.getString("Type4", "false");
    }

    public void setType4(String type4) {
        preferences.edit().putString("Type4", type4).apply();
    }

    public String getType5() {
        return preferences.getString("Type5", "false");
    }

    public void setType5(String type5) {
        preferences.edit().putString("Type5", type5).apply();
    }

    public String getType6() {
        return preferences.getString("Type6", "false");
    }

    public void setType6(String type6) {
        preferences.edit().putString("Type6", type6).apply();
    }

    public String getType7() {
        return preferences.getString("Type7", "false");
    }

    public void setType7(String type7) {
        preferences.edit().putString("Type7", type7).apply();
    }

    public String getType8() {
        return preferences.getString("Type8", "false");
    }

    public void setType8(String type8) {
        preferences.edit().putString("Type8", type8).apply();
    }

    public String getType9() {
        return preferences.getString("Type9", "false");
    }

    public void setType9(String type9) {
        preferences.edit().putString("Type9", type9).apply();
    }

    /**
     * Like the other Type keys, an unset Type10 reads "false", so unset and explicitly false look
     * the same to callers.
     */
    public String getType10() {
        return preferences.getString("Type10", "false");
    }

    public void setType10(String type10) {
        preferences.edit().putString("Type10", type10).apply();
    }

    public String getType11() {
        return preferences.getString("Type11", "false");
    }

    public void setType11(String type11) {
        preferences.edit().putString("Type11", type11).apply();
    }

    public String getType12() {
        return preferences.getString("Type12", "false");
    }

    public void setType12(String type12) {
        preferences.edit().putString("Type12", type12).apply();
    }

    public String getType13() {
        return preferences.getString("Type13", "false");
    }

    public void setType13(String type13) {
        preferences.edit().putString("Type13", type13).apply();
    }

    public String getType14() {
        return preferences.getString("Type14", "false");
    }

    public void setType14(String type14) {
        preferences.edit().putString("Type14", type14).apply();
    }

    public String getType15() {
        return preferences.getString("Type15", "false");
    }

    public void setType15(String type15) {
        preferences.edit().putString("Type15", type15).apply();
    }

    public String getType16() {
        return preferences.getString("Type16", "false");
    }

    public void setType16(String type16) {
        preferences.edit().putString("Type16", type16).apply();
    }

    public String getType17() {
        return preferences.getString("Type17", "false");
    }

    public void setType17(String type17) {
        preferences.edit().putString("Type17", type17).apply();
    }

    public String getType18() {
        return preferences.getString("Type18", "false");
    }

    public void setType18(String type18) {
        preferences.edit().putString("Type18", type18).apply();
    }

    public String getType19() {
        return preferences.getString("Type19", "false");
    }

    public void setType19(String type19) {
        preferences.edit().putString("Type19", type19).apply();
    }

    public String getType20() {
        return preferences.getString("Type20", "false");
    }

    public void setType20(String type20) {
        preferences.edit().putString("Type20", type20).apply();
    }

    /**
     * The person count is kept as text and is empty until set, so it must be parsed before use in
     * arithmetic.
     */
    public String getPersons() {
        return preferences.getString("Persons", "");
    }

    public void setPersons(String persons) {
        preferences.edit().putString("Persons", persons).apply();
    }

    public long getTime() {
        // -1 is the unset marker, which keeps it distinct from a stored time of 0.
        return preferences.getLong("Time", -1);
    }

    /**
     * putLong and getLong must stay paired, because reading this key with getString or getInt
     * would throw ClassCastException.
     */
    public void setTime(long time) {
        preferences.edit().putLong("Time", time).apply();
    }

    /**
     * Tseek, Devicebook and V have setters only in this class.
     */
    public void setTseek(String tseek) {
        preferences.edit().putString("Tseek", tseek).apply();
    }

    public void setDevicebook(String devicebook) {
        preferences.edit().putString("Devicebook", devicebook).apply();
    }

    /**
     * Unlike the Type flags, V is stored as a real boolean.
     */
    public void setV(boolean v) {
        preferences.edit().putBoolean("V", v).apply();
    }
}
