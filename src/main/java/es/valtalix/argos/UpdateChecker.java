/*
 * Checks a server endpoint for a newer Android version and, if one exists, shows a dialog that
 * opens the APK download URL. check throttles automatic runs with a timestamp kept in
 * SharedPreferences. It makes the network call on a background thread and then returns to the UI
 * thread, where compare decides between a toast, silence or showDialog. The static running flag is
 * shared by both threads and blocks overlapping checks. The dialog's «Más tarde» button stores a
 * snooze version and time, which later automatic checks read.
 */
package es.valtalix.argos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Comprobador de actualizaciones sin Play Store. Consulta /app/latest (o /health
 * si falla); si hay versión nueva, avisa y abre el APK para descargarlo e
 * instalarlo encima (conserva datos y cuenta).
 */
final class UpdateChecker {

    private static final String PREFS = "argos";
    private static final String KEY_LAST_CHECK = "upd_last_check";
    private static final String KEY_SNOOZE_VER = "upd_snooze_ver";
    private static final String KEY_SNOOZE_AT = "upd_snooze_at";
    /**
     * Six hours is 6 × 3 600 000 = 21 600 000 ms between automatic checks; SNOOZE_MS likewise
     * works out to 24 h.
     */
    private static final long CHECK_EVERY_MS = 6L * 3600_000;
    private static final long SNOOZE_MS = 24L * 3600_000;
    private static final String FALLBACK_URL = "https://descargas.example/argos/apk/ArgosIA.apk";

    /**
     * Set on the calling thread before the worker starts and cleared on the UI thread after it
     * finishes; volatile so each thread sees the other's write.
     */
    private static volatile boolean running = false;

    private UpdateChecker() { }

    // ---------------------------------------------------------------- verificación

    /**
     * Si hay versión nueva, muestra el diálogo. Throttling de 6 h salvo que
     * sea manual, donde siempre da feedback.
     */
    static void check(Activity act, boolean manual) {
        // A call made while another check is in flight returns at once, even a manual one, and
        // shows no toast.
        if (act == null || running) return;
        SharedPreferences p = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Automatic checks are skipped if the last successful fetch was under 6 h ago. A missing
        // timestamp reads as 0, so the first check always runs; manual checks ignore the timer.
        if (!manual && now - p.getLong(KEY_LAST_CHECK, 0) < CHECK_EVERY_MS) return;
        running = true;
        if (manual) toast(act, "Buscando actualizaciones…");
        new Thread(() -> {
            // Both values stay empty if every request fails, and an empty latest is later treated
            // as "could not check".
            String latest = "", downloadUrl = "";
            try {
                // Si /app/latest falla, caer a /health.
                JSONObject j;
                try {
                    j = ArgosApi.getObject("/app/latest", null);
                } catch (ArgosApi.ApiException e) {
                    // Only an ApiException triggers the /health retry; any other exception goes
                    // straight to the outer catch.
                    j = ArgosApi.getObject("/health", null);
                }
                // Both endpoints are read the same way: latest.android for the version and
                // downloads.android for the URL. A missing object leaves the value empty.
                JSONObject latestVersions = j.optJSONObject("latest");
                JSONObject downloads = j.optJSONObject("downloads");
                if (latestVersions != null) latest = latestVersions.optString("android", "").trim();
                if (downloads != null) downloadUrl = downloads.optString("android", "").trim();
                // Written only after a response has been parsed, so a failed fetch does not start
                // the 6 h wait.
                p.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
            } catch (Exception ignored) { }
            // A server URL is kept only if it passes isSafeUrl; otherwise one is built from the
            // version. Example: "1.17.2" matches the pattern and gives …/ArgosIA-1.17.2.apk, and
            // "1.17" also matches. "1.17.2-beta" or an empty string get FALLBACK_URL.
            if (!isSafeUrl(downloadUrl)) {
                // Fallback predecible: dominio propio y extensión .apk.
                if (latest.matches("\\d+(\\.\\d+){1,3}"))
                    downloadUrl = "https://descargas.example/argos/apk/ArgosIA-" + latest + ".apk";
                else
                    downloadUrl = FALLBACK_URL;
            }
            final String version = latest, url = downloadUrl;
            // Everything after the fetch shows toasts or dialogs, so it runs on the UI thread.
            // running is cleared here rather than in the worker.
            act.runOnUiThread(() -> {
                running = false;
                if (act.isFinishing()) return;
                if (version.isEmpty()) {
                    if (manual) toast(act, "No se pudo comprobar. Revisa tu conexión.");
                    return;
                }
                if (compare(version, BuildConfig.VERSION_NAME) <= 0) {
                    if (manual) toast(act, "Tienes la última versión (" + BuildConfig.VERSION_NAME + ")");
                    return;
                }
                // Versión nueva: avisar (si no está "pospuesta" y no es manual).
                if (!manual && version.equals(p.getString(KEY_SNOOZE_VER, ""))
                        && System.currentTimeMillis() - p.getLong(KEY_SNOOZE_AT, 0) < SNOOZE_MS) return;
                showDialog(act, p, version, url);
            });
        }).start();
    }

    /**
     * Requires the https prefix on the expected host plus an .apk suffix; null returns false.
     */
    private static boolean isSafeUrl(String url) {
        return url != null && url.startsWith("https://descargas.example/") && url.endsWith(".apk");
    }

    /**
     * Any failure while building or showing the dialog, such as a finishing activity, is
     * swallowed.
     */
    private static void showDialog(Activity act, SharedPreferences p, String version, String url) {
        try {
            new AlertDialog.Builder(act)
                    .setTitle("Nueva versión de Argos")
                    .setMessage("Ya está disponible Argos " + version + " (tienes la " + BuildConfig.VERSION_NAME + ").\n\n"
                            + "Pulsa «Descargar», abre el archivo descargado e instálalo encima de la versión actual. "
                            + "No pierdes tus conversaciones ni tu cuenta.")
                    .setPositiveButton("Descargar", (d, w) -> {
                        // Hands the URL to whichever app handles ACTION_VIEW. If none can, a toast
                        // tells the user where to download the APK.
                        try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                        catch (Exception ignored) { toast(act, "Abre descargas.example/argos para descargarla"); }
                    })
                    .setNegativeButton("Más tarde", (d, w) -> p.edit()
                            .putString(KEY_SNOOZE_VER, version)
                            .putLong(KEY_SNOOZE_AT, System.currentTimeMillis()).apply())
                    .show();
        } catch (Exception ignored) { }
    }

    // ---------------------------------------------------------------- versiones

    /** Compara versiones tipo "1.16.0" / "1.16.0.25". Devuelve <0 si a<b. */
    static int compare(String a, String b) {
        String[] pa = (a == null ? "" : a.trim()).split("[.\\-]");
        String[] pb = (b == null ? "" : b.trim()).split("[.\\-]");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int ai = i < pa.length ? num(pa[i]) : 0;
            int bi = i < pb.length ? num(pb[i]) : 0;
            if (ai != bi) return ai < bi ? -1 : 1;
        }
        return 0;
    }

    /**
     * Strips every non-digit before parsing, so "25b" gives 25. "rc" becomes an empty string,
     * which fails to parse and gives 0; an out-of-range number also gives 0.
     */
    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D", "")); }
        catch (Exception e) { return 0; }
    }

    private static void toast(Activity act, String msg) {
        try { Toast.makeText(act, msg, Toast.LENGTH_SHORT).show(); } catch (Exception ignored) { }
    }
}
