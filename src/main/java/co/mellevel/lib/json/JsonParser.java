/*
 * Parses JSON text into an instance of the given class with a new Gson, returning null for null or
 * empty text.
 */
package co.mellevel.lib.json;

import android.text.TextUtils;

import com.google.gson.Gson;

public class JsonParser {

    public static <T> T fromJson(String json, Class<T> tClass) {
        if (TextUtils.isEmpty(json)) return null;

        return new Gson().fromJson(json, tClass);
    }
}
