/*
 * Builds JSON writers from per-class encoders held in two maps: object encoders registered through
 * a() and value encoders through registerValueEncoder. Registering a class in one map removes it
 * from the other, so each class has at most one encoder kind. String, Boolean and Date value
 * encoders are preset, and a type with no encoder goes to a fallback that throws by default. Each
 * write reads the builder's current maps, fallback and ignoreNulls flag.
 */
package json;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import m4.d_2;
import m4.e_2;
import m4.f_2;
import m4.g_2;

public final class JsonEncoderBuilder implements n4.b_2<JsonEncoderBuilder> {
  private static final d_2<Object> defaultEncoder =
      (obj, ctx) -> throwNoEncoder(obj, ctx);
  private static final f_2<String> stringWriter = (value, ctx) -> writeString(value, ctx);
  private static final f_2<Boolean> booleanWriter =
      (flag, ctx) -> writeBoolean(flag, ctx);

  private final Map<Class<?>, d_2<?>> objectEncoders = new HashMap<>();
  private final Map<Class<?>, f_2<?>> valueEncoders = new HashMap<>();

  private d_2<Object> fallbackEncoder = defaultEncoder;
  private boolean ignoreNulls = false;

  private static final IsoDateSerializer dateWriter = new IsoDateSerializer();

  public JsonEncoderBuilder() {
    registerValueEncoder(String.class, stringWriter);
    registerValueEncoder(Boolean.class, booleanWriter);
    registerValueEncoder(Date.class, dateWriter); // Default date handler
  }

  /**
   * Default fallback: fails with an m4.b_2 naming the canonical class name of the value that had
   * no encoder.
   */
  private static void throwNoEncoder(Object obj, e_2 ctx) {
    throw new m4.b_2(
        "Couldn't find encoder for type " + obj.getClass().getCanonicalName());
  }

  private static void writeString(String value, g_2 ctx) throws IOException {
    ctx.c(value);
  }

  private static void writeBoolean(Boolean flag, g_2 ctx) throws IOException {
    ctx.d(flag);
  }

  /**
   * The returned writer reads the builder's fields at each call, so encoders registered after
   * createWriter still apply to later writes.
   */
  public m4.a_2 createWriter() {
    return new m4.a_2() {
      @Override
      public void a(Object obj, Writer writer) throws IOException {
        final o4.e_2 encoder =
            new o4.e_2(writer, objectEncoders, valueEncoders, fallbackEncoder, ignoreNulls);
        encoder.h(obj, false);
        encoder.p();
      }
    };
  }

  public JsonEncoderBuilder configure(n4.a_2 configurator) {
    configurator.a(this);
    return this;
  }

  public JsonEncoderBuilder setIgnoreNulls(boolean ignore) {
    this.ignoreNulls = ignore;
    return this;
  }

  @Override
  public <U> JsonEncoderBuilder a(Class<U> type, d_2<? super U> encoder) {
    objectEncoders.put(type, encoder);
    valueEncoders.remove(type);
    return this;
  }

  /**
   * The reverse of a(): drops any object encoder for the class. This is how the constructor's
   * defaults can be overridden.
   */
  public <U> JsonEncoderBuilder registerValueEncoder(
      Class<U> type, f_2<? super U> writer) {
    valueEncoders.put(type, writer);
    objectEncoders.remove(type);
    return this;
  }

  /**
   * Writes a Date as an ISO-8601 UTC string with milliseconds, e.g. epoch 0 →
   * "1970-01-01T00:00:00.000Z".
   */
  private static final class IsoDateSerializer implements f_2<Date> {
    private static final DateFormat isoFormat =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
      // The UTC zone is set once at class load, which makes the literal 'Z' in the pattern
      // accurate.
      isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void a(Date date, g_2 ctx) throws IOException {
      ctx.c(isoFormat.format(date));
    }
  }
}
