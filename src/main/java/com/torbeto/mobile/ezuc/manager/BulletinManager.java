package com.torbeto.mobile.ezuc.manager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torbeto.ezuc.bean.web.LiteBulletinDetail;
import com.torbeto.ezuc.bean.web.LiteBulletinHeader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the server's bulletin replies; the JSON names are the bean field names.
 */
public class BulletinManager {

    public static List<LiteBulletinHeader> parseLiteBulletinJson(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<>();
        }

        return new Gson().fromJson(jsonArray.toString(), new TypeToken<List<LiteBulletinHeader>>() {
        }.getType());
    }

    /**
     * The suppress list holds the ids of bulletins withdrawn from the board.
     */
    public static List<Long> parseSupressJson(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<>();
        }

        return new Gson().fromJson(jsonArray.toString(), new TypeToken<List<Long>>() {
        }.getType());
    }

    public static LiteBulletinDetail parseBulletinDetilJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        return new Gson().fromJson(jsonObject.toString(), LiteBulletinDetail.class);
    }
}
