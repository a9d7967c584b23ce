/*
 * Sends one JSON request per call over HttpURLConnection to the base URL plus a path, and returns
 * the parsed object. Requests use the built-in default URL until init has read the stored api_url.
 * baseUrl is volatile because requests run on background threads while init runs on the UI thread.
 * HTTP error statuses, unparseable bodies and I/O errors all become ApiException, so callers catch
 * a single type.
 */
package es.valtalix.argos;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Único cliente HTTP de la app con el backend de Argos: JSON de ida y vuelta y
 * «Authorization: Bearer <token>» cuando hay sesión. La URL base es un ajuste
 * (api_url en las preferencias «argos»).
 */
final class ArgosApi {

    static final String PREFS = "argos";
    static final String KEY_URL = "api_url";
    private static final String DEFAULT_URL = "https://api.argos.example";

    private static volatile String baseUrl = DEFAULT_URL;

    private ArgosApi() { }

    /** Respuesta no 2xx o sin conexión; guarda el estado HTTP y el JSON de la respuesta. */
    static final class ApiException extends Exception {
        /**
         * The HTTP status, or 0 when no response arrived.
         */
        final int status;
        /**
         * request always passes a non-null object here: the parsed error body or an empty one.
         */
        final JSONObject body;

        ApiException(int status, JSONObject body, String message) {
            super(message);
            this.status = status;
            this.body = body;
        }
    }

    /** Lee la URL base de su ajuste. */
    static void init(Context c) {
        baseUrl = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL, DEFAULT_URL);
    }

    static JSONObject getObject(String path, String token) throws ApiException {
        return request("GET", path, token, null);
    }

    static JSONObject post(String path, String token, JSONObject body) throws ApiException {
        return request("POST", path, token, body);
    }

    private static JSONObject request(String method, String path, String token, JSONObject body)
            throws ApiException {
        HttpURLConnection c = null;
        try {
            // path is appended as given, so "/chat" yields baseUrl followed by /chat.
            c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(30_000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            // A null or empty token sends no Authorization header, as login's null token does.
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            // For a status of 400 or more the body is on the error stream, because getInputStream
            // throws in that case.
            String text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                // A body that is not a JSON object, including an empty one, leaves json null.
                json = null;
            }
            // Any status outside 200–299 throws. A 402 whose body has an "error" field uses that
            // text as the message, while a 500 with an HTML body gets the generic message
            // containing 500.
            if (status / 100 != 2) {
                JSONObject err = json == null ? new JSONObject() : json;
                throw new ApiException(status, err, err.optString("error",
                        "El servidor de Argos respondió con un error (" + status + ")."));
            }
            // A 2xx response without a valid JSON object is also an error, so callers never
            // receive null.
            if (json == null) throw new ApiException(status, new JSONObject(), "Respuesta no válida del servidor de Argos.");
            return json;
        } catch (IOException e) {
            // Timeouts, refused connections and malformed URLs all arrive here as status 0.
            throw new ApiException(0, new JSONObject(), "No hay conexión con el servidor de Argos.");
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no error body; that reads as empty text,
        // which then parses to null.
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read blocks until at least one byte is available or returns -1 at the end, so > 0
            // stops the loop only at the end of the stream.
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
