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

    public void destroysession(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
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
        String data =  prefs.getString("tete", "");
        return data;
    }

    public void settablee(int tete) {
        prefs.edit().putInt("tablee", tete).commit();
    }
    public int tablee() {
        int data =  prefs.getInt("tablee", 0);
        return data;
    }



    public void setMoney(String tete) {
        prefs.edit().putString("money", tete).commit();
    }
    public String getMoney() {
        String data =  prefs.getString("money", "");
        return data;
    }


    public void setLang(String tete) {
        prefs.edit().putString("lang", tete).commit();
    }
    public String getLang() {
        String data =  prefs.getString("lang", "");
        return data;
    }

    public void setResume(String tete) {
        prefs.edit().putString("Resume", tete).commit();
    }
    public String getResume() {
        String data =  prefs.getString("Resume", "");
        return data;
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
    public String getIsJoin() {
        return prefs.getString("Is_Join", "No");
    }


}
