/*
 * Parses a one-entry JSON country list, kept as a string constant, on every call. It returns
 * either all country names in array order or the country code at one index. Parse errors are
 * printed and swallowed, so callers can get null or an empty string.
 */
package com.synoren.garame.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Class_currency {

    public static final String countryNames = "[{\"cc\":\"GAAIR\",\"symbol\":\"\\u062f.\\u0625;\",\"name\":\"Gabon\"}]";

    /**
     * Names keep the array order, so the name at index i belongs to the country whose code
     * getCC(i) returns.
     */
    public static final String[] pays_array(){
        JSONArray ja ;String[] pays = null;try {
            ja = new JSONArray(countryNames);
            pays=new String[ja.length()];

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            pays[i]=jo.getString("name");
        }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pays;
    }


    /**
     * Returns "" when the position is negative or past the end, because getJSONObject throws
     * JSONException there.
     */
    public static final String getCC (int position) {
        JSONArray ja ;String cc = "";
        try {
            ja = new JSONArray(countryNames);

                JSONObject jo = ja.getJSONObject(position);
                cc=jo.getString("cc");
            } catch (JSONException e) {
            e.printStackTrace();
        }
        return cc;
    }

}
