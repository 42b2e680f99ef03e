/*
 * Wraps one shared Jackson ObjectMapper set to skip unknown keys and to take field names from
 * @JsonKey. Writing turns Jackson's checked exception into IllegalArgumentException, so callers
 * needn't declare it. Reading passes IOException on, and AbsBaseRequest.onResponse and
 * BaseHttpRequest catch it there.
 */
package com.galravex.lib.network.urlhttp;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.galravex.lib.network.urlhttp.annotation.JsonKey;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * JSON text to and from objects; a field's @JsonKey names its key.
 */
public class JsonConverter {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
                @Override
                public PropertyName findNameForSerialization(Annotated a) {
                    JsonKey key = a.getAnnotation(JsonKey.class);
                    return key != null ? PropertyName.construct(key.value()) : super.findNameForSerialization(a);
                }

                @Override
                public PropertyName findNameForDeserialization(Annotated a) {
                    JsonKey key = a.getAnnotation(JsonKey.class);
                    return key != null ? PropertyName.construct(key.value()) : super.findNameForDeserialization(a);
                }
            });

    public static String objectToJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T jsonToObject(String json, Type type) throws IOException {
        // Taking a reflect Type keeps generic arguments, so ResponseBean<X> fills data as X rather
        // than as a plain map.
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructType(type));
    }
}
