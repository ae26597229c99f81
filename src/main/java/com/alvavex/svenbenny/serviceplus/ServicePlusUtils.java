/*
 * Static helpers for filling asset URL templates and for converting objects between types.
 */
package com.alvavex.svenbenny.serviceplus;

import com.google.gson.Gson;

@Deprecated
public class ServicePlusUtils {
    public static String fillUrlTemplate(String urlTemplate, long assetId, boolean context) {
        // Every <id>, <width> and <height> is replaced, with width 344 when context is true and
        // 600 otherwise, and height left empty, so id 7 with context true turns "/<id>/<width>"
        // into "/7/344".
        return urlTemplate.replace("<id>", String.valueOf(assetId))
                .replace("<width>", context ? "344" : "600")
                .replace("<height>", "");
    }

    static <T> T convertTo(Class<T> klass, Object pojo, Gson gson) {
        // Converts by serializing to JSON and parsing into klass, so only fields that Gson maps
        // carry over.
        return gson.fromJson(gson.toJson(pojo), klass);
    }
}
