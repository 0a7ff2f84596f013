package com.pelmerio.globallib.util;

import org.json.JSONArray;

/**
 * Static array helpers.
 */
public class ArrayUtils {
    /**
     * Juntar dois arrays JSON.
     * @return Um novo array com os itens do primeiro e depois os do segundo.
     */
    public static JSONArray mergeJSONArray(JSONArray first, JSONArray second) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < first.length(); i++) {
            result.put(first.opt(i));
        }
        for (int i = 0; i < second.length(); i++) {
            result.put(second.opt(i));
        }
        return result;
    }
}
