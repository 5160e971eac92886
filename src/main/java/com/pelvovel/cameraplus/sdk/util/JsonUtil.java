/*
 * Wraps one shared Gson instance, created once in a static block, for parsing from readers or
 * strings and for serializing objects.
 */
package com.pelvovel.cameraplus.sdk.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.lang.reflect.Type;

public class JsonUtil {
    private static final Gson gson;

    static {
        // Date fields use this pattern, with milliseconds and a numeric zone offset such as +0000.
        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                .create();
    }

    public static <T> T fromJson(Reader reader, Class<T> classOfT) throws JsonSyntaxException,
            JsonIOException {
        return gson.fromJson(reader, classOfT);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        return gson.fromJson(json, classOfT);
    }

    /**
     * Use this overload for generic targets such as lists, since a Class cannot carry type
     * arguments.
     */
    public static <T> T fromJson(String json, Type typeOfT) throws JsonSyntaxException {
        return gson.fromJson(json, typeOfT);
    }

    public static Gson getGson() {
        return gson;
    }

    public static String toJson(Object src) {
        return gson.toJson(src);
    }
}
