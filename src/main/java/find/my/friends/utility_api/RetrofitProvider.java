/*
 * Builds the one ApiService the app uses. Gson reads and writes bodies, and an OkHttp client adds
 * logging, fixed headers and timeouts. RxJava2 adapts the calls. The singleton builds the service
 * in its constructor, and getGson caches its own Gson separately. Nested adapters read dates from
 * Unix seconds or several text formats, write them as day-only text, and turn malformed doubles
 * into null.
 */
package find.my.friends.utility_api;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import find.my.friends.utils.Logger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitProvider {
    private static final String TAG = "find.my.friends.utility_api.b";
    private static RetrofitProvider instance;
    private static Gson gsonInstance;
    /**
     * Tried in this order after the numeric attempt fails, and the first format that parses wins.
     * This is why the form with a time comes before the date-only form of the same layout.
     */
    private static final String[] DATE_FORMATS = new String[]{
            "yyyy-MM-dd HH:mm:ss",
            "MM/dd/yyyy HH:mm:ss a",
            "MM/dd/yyyy",
            "yyyy-MM-dd",
            "dd.MM.yyyy"
    };

    ApiService apiService;

    /**
     * Building the service here means apiService is already set by the time getInstance returns.
     */
    private RetrofitProvider() {
        createApiService();
    }

    public static RetrofitProvider getInstance() {
        if (instance == null) {
            instance = new RetrofitProvider();
        }

        return instance;
    }

    public static Gson getGson() {
        if (gsonInstance == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();

            // Only fields marked @Expose are read or written, so a model field without that
            // annotation is silently ignored in both directions.
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();

            // The two Date registrations are a deserializer and a serializer: one handles reading,
            // the other writing.
            gsonBuilder
                    .registerTypeAdapter(Date.class, new DateDeserializer())
                    .registerTypeAdapter(Date.class, new DateSerializer())
                    .registerTypeAdapter(Double.class, new TypeAdapter<Double>() {
                        @Override
                        public final Double read(JsonReader in) throws IOException {
                            return readDouble(in);
                        }

                        @Override
                        public final void write(JsonWriter out, Double value) throws IOException {
                            if (value == null) {
                                out.nullValue();
                                return;
                            }
                            out.value(value);
                        }

                        // Malformed numbers are read as null instead of failing the whole response
                        private static Double readDouble(JsonReader in) throws IOException {
                            JsonToken peek = in.peek();
                            if (peek == JsonToken.NULL) {
                                in.nextNull();
                                return null;
                            }
                            // nextString also returns numeric tokens as text, so both 1.5 and
                            // "1.5" parse. Text that is not a number yields null through the catch
                            // below.
                            String v = in.nextString();
                            try {
                                return Double.valueOf(v);
                            } catch (NumberFormatException e) {
                                return null;
                            }
                        }
                    });

            gsonInstance = gsonBuilder.create();
        }
        return gsonInstance;
    }

    final ApiService createApiService() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(RetrofitProvider::logMessage);
        // BODY level sends full request and response bodies to logMessage, which writes them to
        // both Logger and Crashlytics.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .addInterceptor(chain -> RetrofitProvider.addHeaders(chain)).build();
        ApiService service = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(RetrofitProvider.getGson()))
                .client(client)
                .baseUrl(System.getProperty("api.url", "https://backend.example/RestServiceImpl.svc/"))
                .build().create(ApiService.class);

        // Stores the new service in the field as well as returning it, which is how the
        // constructor's call takes effect.
        return this.apiService = service;
    }

    private static void logMessage(String message) {
        Logger.log(TAG, message);

        Crashlytics.log(Log.INFO, "RETROFIT_TAG", message);
    }

    private static Response addHeaders(Interceptor.Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        // header() replaces any existing value, so every request goes out with these two header
        // values whatever the ApiService declaration set.
        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded");
        requestBuilder.header("Content-Language", "en-US");

        Request request = requestBuilder.build();
        Crashlytics.log(Log.INFO, "RETROFIT_TAG", request.toString());

        return chain.proceed(request);
    }

    // Json Date Deserializer
    static final class DateDeserializer implements JsonDeserializer<Date> {

        /**
         * Private, so only RetrofitProvider creates instances.
         */
        private DateDeserializer() {
        }

        @Override
        public final Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseDate(json);
        }

        // Accepts Unix seconds first, then each of the known text formats
        private static Date parseDate(JsonElement json) throws JsonParseException {
            try {
                // Numbers and numeric strings are taken as Unix seconds, so 1500 becomes 1,500,000
                // ms. Anything else throws here and falls through to the text formats.
                long t = json.getAsJsonPrimitive().getAsLong();
                return new Date(t * 1000);
            } catch (Exception e) {
            }
            for (String format : DATE_FORMATS) {
                try {
                    // Locale.US makes the "a" marker match AM and PM. Parsing uses the default
                    // time zone. Only ParseException is caught, so each remaining format is still
                    // tried.
                    return new SimpleDateFormat(format, Locale.US).parse(json.getAsString());
                } catch (ParseException e) {
                }
            }
            // Reached only when the numeric attempt and every format have failed. The message
            // names the value and all supported formats.
            throw new JsonParseException("Unparseable date: \"" + json.getAsString()
                    + "\". Supported formats: " + Arrays.toString(DATE_FORMATS));
        }

    }

    // Json Date Serializer
    static class DateSerializer implements JsonSerializer<Date> {
        private final String className = DateSerializer.class.getSimpleName();

        @Override
        public final JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes the date only, in the default time zone, so any time of day is lost. A value
            // read from Unix seconds comes back out as day-only text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateFormat.setTimeZone(TimeZone.getDefault());
            String dateFormatAsString = dateFormat.format(src);
            return new JsonPrimitive(dateFormatAsString);
        }
    }
}
