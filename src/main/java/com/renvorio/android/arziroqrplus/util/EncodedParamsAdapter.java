/*
 * Lets Gson write and read fields typed as EncodedParams by wrapping each value with its runtime
 * class name, so reading can rebuild that exact subclass.
 */
package com.renvorio.android.arziroqrplus.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;

import java.lang.reflect.Type;

/**
 * Gson adapter for the abstract EncodedParams: writes the concrete class name beside its fields,
 * as {"type": class name, "data": fields}, and reads it back into that class.
 */
public class EncodedParamsAdapter implements JsonSerializer<EncodedParams>, JsonDeserializer<EncodedParams> {
    private static final String TYPE = "type";
    private static final String DATA = "data";

    @Override
    public JsonElement serialize(EncodedParams src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty(TYPE, src.getClass().getName());
        // Serializing with the concrete class rather than EncodedParams writes the subclass's own
        // fields and keeps the context from calling this adapter again.
        json.add(DATA, context.serialize(src, src.getClass()));
        return json;
    }

    @Override
    public EncodedParams deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        try {
            // For example, {"type": "a.b.C", "data": {...}} loads class a.b.C and reads data as
            // that class. A name that cannot be loaded, or a class that is not an EncodedParams,
            // becomes a JsonParseException. A missing type field throws NullPointerException
            // instead.
            Class<? extends EncodedParams> type = Class.forName(object.get(TYPE).getAsString()).asSubclass(EncodedParams.class);
            return context.deserialize(object.get(DATA), type);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new JsonParseException(e);
        }
    }
}
