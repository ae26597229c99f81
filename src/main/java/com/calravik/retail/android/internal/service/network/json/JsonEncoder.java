/*
 * Builds one shared Gson instance, used by encode and, inside the package, by ResponseParser. A
 * type adapter factory handles every Optional type by wrapping the adapter of its type argument. A
 * nullSafe adapter handles Date. serializeNulls keeps null-valued fields in the output instead of
 * dropping them. Together these produce the encoding the class comment describes.
 */
package com.calravik.retail.android.internal.service.network.json;

import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;

/**
 * Writes request bodies as JSON. Keys are the Java field names; an absent value is written as null, a present
 * one as its value; dates are milliseconds since 1970. The ResponseParser reads the same.
 */
public final class JsonEncoder {
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapterFactory(new TypeAdapterFactory() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                    // Returning null tells Gson this factory does not handle the type, so Gson
                    // moves on to its other adapters.
                    if (!Optional.class.isAssignableFrom(type.getRawType())) {
                        return null;
                    }
                    // For an Optional<Long> field the argument is Long, so the Long adapter is
                    // used. A raw Optional has no type argument and falls back to the adapter for
                    // Object.
                    Type valueType = type.getType() instanceof ParameterizedType
                            ? ((ParameterizedType) type.getType()).getActualTypeArguments()[0] : Object.class;
                    // These casts are unchecked: one adapter class serves every Optional<X>, with
                    // X's adapter typed as Object.
                    return (TypeAdapter<T>) new OptionalAdapter((TypeAdapter<Object>) gson.getAdapter(TypeToken.get(valueType)));
                }
            })
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    // Only non-null dates arrive here, because nullSafe() below writes and reads
                    // nulls itself before delegating.
                    out.value(value.getTime());
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    return new Date(in.nextLong());
                }
            }.nullSafe())
            .serializeNulls()
            .create();

    private JsonEncoder() {
    }

    public static String encode(Object value) {
        return GSON.toJson(value);
    }

    private static final class OptionalAdapter extends TypeAdapter<Optional<Object>> {
        private final TypeAdapter<Object> values;

        OptionalAdapter(TypeAdapter<Object> values) {
            this.values = values;
        }

        @Override
        public void write(JsonWriter out, Optional<Object> value) throws IOException {
            // A null Optional field is written the same way as Absent, as a JSON null.
            if (value == null || value.isEmpty()) {
                out.nullValue();
            } else {
                values.write(out, value.get());
            }
        }

        @Override
        public Optional<Object> read(JsonReader in) throws IOException {
            // The null token has to be consumed with nextNull before returning, or the reader
            // would still be positioned on it.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return Absent.instance();
            }
            // Any other token is read by the value adapter and wrapped, for example 42 for
            // Optional<Integer> becomes Present(42).
            return new Present<Object>(values.read(in));
        }
    }
}
