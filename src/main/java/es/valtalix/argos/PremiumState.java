package es.valtalix.argos;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Estado Premium que da el backend (/premium/status, /premium/play/sync), en
 * memoria: si la cuenta es Premium, los textos del paywall, las funciones
 * Premium y los productos de suscripción de Play.
 */
final class PremiumState {

    /**
     * Readers get the whole object swapped at once, never a half-updated one. It starts empty, so
     * before the first update every getter returns its fallback and isPremium() is false.
     */
    private static volatile JSONObject state = new JSONObject();

    private PremiumState() { }

    static void update(Context c, JSONObject json) {
        // A null answer keeps the last known state instead of clearing it.
        if (json != null) state = json;
    }

    static boolean isPremium() {
        return state.optBoolean("premium", false);
    }

    static String text(String key, String fallback) {
        JSONObject texts = state.optJSONObject("texts");
        return texts == null ? fallback : texts.optString(key, fallback);
    }

    /** Nombre de una función Premium, o su clave si el backend no la nombra. */
    static String featureName(String key) {
        JSONObject features = state.optJSONObject("features");
        return features == null ? key : features.optString(key, key);
    }

    static List<String> premiumFeatureNames() {
        List<String> names = new ArrayList<>();
        JSONObject features = state.optJSONObject("features");
        if (features == null) return names;
        // Names come in the key order of the features object.
        for (Iterator<String> keys = features.keys(); keys.hasNext(); ) {
            names.add(features.optString(keys.next()));
        }
        return names;
    }

    static List<String> productIds() {
        List<String> ids = new ArrayList<>();
        JSONArray products = state.optJSONArray("products");
        // A missing products array gives an empty list, never null.
        for (int i = 0; products != null && i < products.length(); i++) ids.add(products.optString(i));
        return ids;
    }
}
