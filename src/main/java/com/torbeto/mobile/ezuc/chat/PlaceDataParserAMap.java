/*
 * Turns a place-search JSON response into a list of maps with the keys placeName, address, lat and
 * lng. parse reads the "pois" array and hands each element to getPlace, which drops entries
 * without a usable location.
 */
package com.torbeto.mobile.ezuc.chat;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDataParserAMap {
    public static List<HashMap<String, String>> parse(String jsonData) {
        // Null or empty input returns null, as do a missing "pois" key and any JSON error. A
        // "pois" array in which no entry qualifies returns an empty list instead.
        if (jsonData == null || jsonData.length() == 0) return null;

        try {
            JSONObject jObjects = new JSONObject(jsonData);
            if (!jObjects.has("pois")) {
                return null;
            }

            JSONArray jsonResults = jObjects.getJSONArray("pois");
            List<HashMap<String, String>> placeList = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < jsonResults.length(); i++) {
                // A non-object element makes getJSONObject throw, which aborts the whole parse and
                // returns null.
                HashMap<String, String> place = getPlace(jsonResults.getJSONObject(i));
                if (place != null) placeList.add(place);
            }
            return placeList;

        } catch (JSONException e) {
            String message = "ERROR:" + e.getLocalizedMessage();
            Log.e("PlaceDataParserAMap", message, e);
        }
        return null;
    }

    private static HashMap<String, String> getPlace(JSONObject jPlace) {
        try {
            HashMap<String, String> place = new HashMap<String, String>();
            // Defaults used when the entry has no "name" or "address" key.
            String placeName = "-NA-";
            String address = "";

            if (!jPlace.has("location")) {
                return null;
            }

            String location = jPlace.getString("location");
            if (location.trim().isEmpty()) {
                return null;
            }

            // location is "longitude,latitude"
            String split[] = location.split(",");
            // A location with no comma yields a single part, and the entry is skipped.
            if (split.length < 2) {
                return null;
            }

            String longitude = split[0];
            String latitude = split[1];

            if (jPlace.has("name")) {
                placeName = jPlace.getString("name");
            }

            if (jPlace.has("address")) {
                address = jPlace.getString("address");
            }

            place.put("placeName", placeName);
            place.put("address", address);
            place.put("lat", latitude);
            place.put("lng", longitude);

            return place;
        } catch (JSONException e) {
            String message = "ERROR:" + e.getLocalizedMessage();
            Log.e("PlaceDataParserAMap", message, e);
        }
        return null;
    }
}
