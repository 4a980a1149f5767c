// Stand-in for o4.e_2, the obfuscated name of
// com.google.firebase.encoders.json.JsonValueObjectEncoderContext (Firebase encoders, not served):
// writes one value as JSON to a Writer. h(value, inline) = add(value, inline): null is written as
// null; a value of a type with an object encoder as a JSON object ({} around what the encoder adds,
// unless inline); a value of a type with a value encoder as that encoder writes it; anything else
// goes to the fallback encoder. p() = close(): flushes the writer.
package o4;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import m4.d_2;
import m4.f_2;
import m4.g_2;

public final class e_2 implements m4.e_2, g_2 {
    private final JsonWriter jsonWriter;
    private final Map<Class<?>, d_2<?>> objectEncoders;
    private final Map<Class<?>, f_2<?>> valueEncoders;
    private final d_2<Object> fallbackEncoder;
    private final boolean ignoreNullValues;

    public e_2(Writer writer, Map<Class<?>, d_2<?>> objectEncoders, Map<Class<?>, f_2<?>> valueEncoders,
            d_2<Object> fallbackEncoder, boolean ignoreNullValues) {
        this.jsonWriter = new JsonWriter(writer);
        // a document may be a single value (a string, a boolean), not only an object or array
        this.jsonWriter.setLenient(true);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    @SuppressWarnings("unchecked")
    public e_2 h(Object value, boolean inline) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
            return this;
        }
        d_2<Object> objectEncoder = (d_2<Object>) objectEncoders.get(value.getClass());
        if (objectEncoder != null) {
            return encodeObject(objectEncoder, value, inline);
        }
        f_2<Object> valueEncoder = (f_2<Object>) valueEncoders.get(value.getClass());
        if (valueEncoder != null) {
            valueEncoder.a(value, this);
            return this;
        }
        return encodeObject(fallbackEncoder, value, inline);
    }

    private e_2 encodeObject(d_2<Object> encoder, Object value, boolean inline) throws IOException {
        if (!inline) {
            jsonWriter.beginObject();
        }
        encoder.a(value, this);
        if (!inline) {
            jsonWriter.endObject();
        }
        return this;
    }

    @Override
    public e_2 c(String value) throws IOException {
        jsonWriter.value(value);
        return this;
    }

    @Override
    public e_2 d(boolean value) throws IOException {
        jsonWriter.value(value);
        return this;
    }

    public void p() throws IOException {
        jsonWriter.flush();
    }
}
