package co.mellevel.lib.json;

import android.text.TextUtils;

import com.google.gson.Gson;

public class JsonParser {

    public static <T> T fromJson2(String jsonObject, Class<T> tClass) {
        if (TextUtils.isEmpty(jsonObject)) return null;

        return new Gson().fromJson(jsonObject, tClass);
    }
}
