/*
 * Wraps the app's default SharedPreferences as a key-value store for the user, table, room,
 * language, money and join state. Each setter writes one key and commits it synchronously. Each
 * getter returns a fixed default when its key is unset: "" for most keys, "0" for roomP, "No" for
 * Is_Join and 0 for tablee.
 */
package com.synoren.garame.Config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

public class Class_session {
    private SharedPreferences prefs;

    public Class_session(Context cntx) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
    }

    /**
     * Clears every key in the default preferences file, not only the ones named here, so every
     * getter afterwards returns its default.
     */
    public void destroysession(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // commit() writes to disk before returning, so a read made right after sees the cleared
        // state.
        editor.commit();
    }
    public void setUserInfo(String Info) {
        prefs.edit().putString("userInfo", Info).commit();
    }
    public String getUserInfo() {
        return prefs.getString("userInfo", "");
    }

    public void setlisteTable(String table) {
        prefs.edit().putString("ltable", table).commit();
    }
    /**
     * When nothing is stored, the default "" is not valid JSON and the method returns null instead
     * of an empty array, so callers must check for null.
     */
    public JSONArray getlisteTable() {
        String data =  prefs.getString("ltable", "");
        JSONArray dataj = null;
        try {
            dataj = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataj;
    }

    public void setEn_tete(String tete) {
        prefs.edit().putString("tete", tete).commit();
    }
    public String En_tete() {
        return prefs.getString("tete", "");
    }

    /**
     * Stores the ViewPager position of the chosen table; the adapter writes it whenever a table is
     * joined.
     */
    public void settablee(int position) {
        prefs.edit().putInt("tablee", position).commit();
    }
    public int tablee() {
        return prefs.getInt("tablee", 0);
    }



    public void setMoney(String money) {
        prefs.edit().putString("money", money).commit();
    }
    public String getMoney() {
        return prefs.getString("money", "");
    }


    public void setLang(String lang) {
        prefs.edit().putString("lang", lang).commit();
    }
    public String getLang() {
        return prefs.getString("lang", "");
    }

    public void setResume(String resume) {
        prefs.edit().putString("Resume", resume).commit();
    }
    public String getResume() {
        return prefs.getString("Resume", "");
    }

    public void setRoom(String Info) {
        prefs.edit().putString("room", Info).commit();
    }
    public String getRoom() {
        return prefs.getString("room", "");
    }


    public void setRoomP(String Info) {
        prefs.edit().putString("roomP", Info).commit();
    }
    /**
     * Defaults to "0" rather than "", so an unset value still reads as a number.
     */
    public String getRoomP() {
        return prefs.getString("roomP", "0");
    }


    public void setTable(String Info) {
        prefs.edit().putString("table", Info).commit();
    }
    public String getTable() {
        return prefs.getString("table", "");
    }

    public void setNbPlace(String Info) {
        prefs.edit().putString("nbplace", Info).commit();
    }
    public String getNbPlace() {
        return prefs.getString("nbplace", "");
    }

    public void setIsJoin(String Info) {
        prefs.edit().putString("Is_Join", Info).commit();
    }
    /**
     * The adapter compares this case-insensitively against "No" to decide whether a full table
     * hides its join button.
     */
    public String getIsJoin() {
        return prefs.getString("Is_Join", "No");
    }


}
