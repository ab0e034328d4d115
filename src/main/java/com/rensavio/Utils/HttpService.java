/*
 * Builds and sends the app's HTTP calls to its panel API. The static URL formats hold the
 * endpoints, and getAuthenticateRequest fills the login format with URL-encoded credentials, the
 * stored device id, the build version code and a device name. getHttpClient lazily creates a
 * shared OkHttpClient whose EncryptionInterceptor decrypts successful bodies before callers read
 * them, while a second client without that interceptor returns bodies unchanged; both add the same
 * browser-like headers. getUserState reduces a login answer's Status to 0, 1 or 2, and
 * StatusCallback turns OK/Error answers into calls on the activity's UI thread. setDeviceID has to
 * run before requests are built, or they carry the field's initial empty value.
 */
package com.rensavio.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.rensavio.BuildConfig;
import com.rensavio.MyVPNApplication;
import com.rensavio.StaticContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class HttpService {
    /**
     * The placeholders, in order, are username, password, device id, version code (%d) and device
     * name, matching the argument order in getAuthenticateRequest. API_URL's host is also the
     * reference that isFailSafe compares against.
     */
    public static String API_URL = "http://panel.example/api/android?username=%s&password=%s&device_id=%s&version=%d&device_name=%s";
    public static String API_URL_BACKUP = "http://panel.example/api/android?username=%s&password=%s&device_id=%s&version=%d&device_name=%s";
    public static String SendMail = "http://panel.example/api/sendMail";
    public static String ChangePassword = "http://panel.example/api/changePassword?username=%s&password=%s&NewPassword=%s";
    /**
     * Takes the same first four placeholders as the login format, without the device name.
     */
    public static String LOGOUT_URL = "http://panel.example/api/logout?username=%s&password=%s&device_id=%s&version=%d";

    /**
     * Created on first use by getHttpClient and shared by every later caller.
     */
    private static OkHttpClient mHttpClient;
    private static OkHttpClient mHttpClientClearText;
    private static String android_id = "";


    /**
     * Reads the platform ANDROID_ID setting into the static field that every later authenticate
     * request uses.
     */
    public static void setDeviceID(Context c) {
        android_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceID() {
        return android_id;
    }

    /**
     * Responses pass through unchanged apart from the request headers added by
     * UserAgentInterceptor.
     */
    public static OkHttpClient getHttpClientClearText() {
        if (mHttpClientClearText == null) {
            mHttpClientClearText = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.3683.103 Safari/537.36"))
                    .build();
        }
        return mHttpClientClearText;
    }


    /**
     * The decryption interceptor is added at the application level, so it sees the final response
     * after redirects and its replacement body is what Callback code reads. The user-agent
     * interceptor runs at the network level, on each request actually sent.
     */
    public static OkHttpClient getHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new EncryptionInterceptor())
                    .addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.3683.103 Safari/537.36"))
                    .build();
        }
        return mHttpClient;
    }


    /**
     * The device name is the URL-encoded model joined to the bluetooth_name setting by '/', then
     * encoded again as a whole. For example, model "Pixel 5" and name "Phone" give "Pixel+5/Phone"
     * and then "Pixel%2B5%2FPhone".
     */
    public static Request getAuthenticateRequest(String urlFormat, String username, String password) {

        String deviceId = getDeviceID();
        String url = null;
        try {
            url = String.format(Locale.ROOT,
                    urlFormat,
                    URLEncoder.encode(username, "UTF-8"),
                    URLEncoder.encode(password, "UTF-8"),
                    deviceId,
                    BuildConfig.VERSION_CODE,
                    URLEncoder.encode(URLEncoder.encode(Build.MODEL, "UTF-8") + "/" +
                            Settings.Secure.getString(MyVPNApplication.getContext().getContentResolver(), "bluetooth_name"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Retries with only the model, encoded once, as the device name. If this also throws,
            // url stays null when it reaches the builder below.
            try {
                url = String.format(Locale.ROOT,
                        urlFormat,
                        URLEncoder.encode(username, "UTF-8"),
                        URLEncoder.encode(password, "UTF-8"),
                        deviceId,
                        BuildConfig.VERSION_CODE,
                        URLEncoder.encode(Build.MODEL, "UTF-8"));
            } catch (Exception exception) {
                url = null;
            }
        }


        return new Request.Builder()
                .url(url)
                .build();

    }

    /**
     * A request counts as a fallback one when its host differs from API_URL's host. Any exception,
     * such as a null parse result, gives false.
     */
    public static boolean isFailSafe(Request request) {
        try {
            HttpUrl url = HttpUrl.parse(API_URL);
            return !request.url().host().equals(url.host());
        } catch (Exception ignored) {

        }
        return false;
    }


    /**
     * FirstUse and OK give 1, Expired gives 2, and Wrong, Locked, any other text or a missing
     * Status give 0. For example, {"Status":"Expired"} sets ordinal 4 and returns 2, while
     * {"Status":"Locked"} sets 3 and falls through to 0.
     */
    public static int getUserState(JSONObject p) {
        try {
            if (p.has("Status")) {
                String state = p.getString("Status");
                int ordinal = -1;
                switch (state) {
                    case "FirstUse":
                        ordinal = 0;
                        break;
                    case "OK":
                        ordinal = 1;
                        break;
                    case "Wrong":
                        ordinal = 2;
                        break;
                    case "Locked":
                        ordinal = 3;
                        break;
                    case "Expired":
                        ordinal = 4;
                        break;
                }
                if (ordinal == 0 || ordinal == 1)
                    return 1;
                else if (ordinal == 4)
                    return 2;
            }
        } catch (Exception ignored) {

        }
        return 0;

    }

    /**
     * Looks up a URL under the given key in StaticContext.Settings and opens it with an
     * ACTION_VIEW intent.
     */
    public static void performAction(Context context, String param) {
        try {
            String url = StaticContext.Settings.getString(param);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception ex) {
            // no URL configured for this action or no app to open it
        }
    }

    /**
     * Reads the panel's plain answer to LOGOUT_URL, ChangePassword and SendMail ({"Status":"OK"} or
     * {"Status":"Error","Message":...}) and reports it on the activity's main thread; a refusal is
     * shown as an error.
     */
    public abstract static class StatusCallback implements Callback {
        /**
         * Results are posted to this activity's UI thread, and error dialogs are attached to it.
         */
        private final AppCompatActivity activity;
        /**
         * The message shown when a refusal carries no Message field.
         */
        private final String fallback;

        public StatusCallback(AppCompatActivity activity, String fallback) {
            this.activity = activity;
            this.fallback = fallback;
        }

        /**
         * Runs on the UI thread only after a 200 reply whose Status is OK.
         */
        protected abstract void onOk();

        /**
         * Shows an error dialog by default; subclasses may override it to react another way.
         */
        protected void onRefused(String message) {
            DialogTools.showError(activity, message, true);
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // OkHttp reports network failures on its own worker thread, so the dialog is posted to
            // the UI thread.
            activity.runOnUiThread(() -> onRefused("Unable to connect to the server"));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read on the callback thread, because string() does blocking I/O and
            // consumes the body; only the text reaches the UI thread.
            final String jsonData = response.body().string();
            activity.runOnUiThread(() -> {
                try {
                    JSONObject responseJSON = new JSONObject(jsonData);
                    // A non-200 reply counts as refused even when its Status is OK.
                    // {"Status":"Error"} without a Message shows the fallback, and a body that is
                    // not JSON or has no Status goes to the catch.
                    if (response.code() == 200 && responseJSON.getString("Status").equals("OK"))
                        onOk();
                    else onRefused(responseJSON.optString("Message", fallback));
                } catch (Exception ex) {
                    onRefused("Invalid server response");
                }
            });
        }
    }

    public static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // header() replaces any value already set for these names, including the
            // Accept-Encoding that OkHttp adds before network interceptors run, so the server is
            // asked for an uncompressed body.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .header("Connection", "keep-alive")
                    .header("DNT", "1")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3")
                    .header("Accept-Encoding", "identity")
                    .header("Accept-Language", "en-US,en;q=0.9")
                    .header("Cache-Control", "no-cache")
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    public static class EncryptionInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Only 200 replies are decoded; other codes are returned with their body unread.
            Response response = chain.proceed(request);
            if (response.code() == 200) {
                // bytes() consumes the original body, so both exits below must build a new body,
                // from the decrypted text or from raw.
                byte[] raw = response.body().bytes();
                try {
                    // payload layout: 16-byte IV, cipher text, 16-byte key
                    byte[] r = Base64.decode(raw, Base64.DEFAULT);
                    byte[] data = getDataBlock(r);
                    byte[] iv = getIvBlock(r);
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    byte[] keyBytes = getKeyBlock(r);
                    SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
                    // Uses cipher.getBlockSize() bytes of the IV, which is 16 for AES.
                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv, 0, cipher.getBlockSize()));
                    byte[] b = cipher.doFinal(data);
                    // new String(b) decodes with the platform default charset, which is UTF-8 on
                    // Android.
                    String result = new String(b);
                    ResponseBody body = ResponseBody.create(response.body().contentType(), result);
                    return response.newBuilder().body(body).build();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // not in the encrypted layout: the body as it came, still readable
                    return response.newBuilder().body(ResponseBody.create(response.body().contentType(), raw)).build();
                }

            }
            return response;

        }

        private byte[] getKeyBlock(byte[] input) {
            return Arrays.copyOfRange(input, input.length - 16, input.length);
        }

        private byte[] getIvBlock(byte[] input) {
            return Arrays.copyOfRange(input, 0, 16);
        }

        /**
         * A decoded payload shorter than 32 bytes makes these copyOfRange calls throw, and the
         * caller's catch then returns the raw body.
         */
        private byte[] getDataBlock(byte[] input) {
            return Arrays.copyOfRange(input, 16, input.length - 16);
        }
    }
}
