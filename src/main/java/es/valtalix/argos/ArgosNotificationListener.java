package es.valtalix.argos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lector de notificaciones: guarda en el móvil los mensajes que llegan como
 * notificación de una app de mensajería (solo desde que tiene acceso) y, por
 * remitente, su acción «Responder» para contestar sin abrir la app.
 */
public class ArgosNotificationListener extends NotificationListenerService {

    private static final String PREFS = "argos_messages";
    private static final String KEY = "messages";
    private static final int MAX_KEPT = 50;

    /** Nombre normalizado del remitente → su acción de respuesta. */
    private static final Map<String, Notification.Action> REPLIES = new ConcurrentHashMap<>();

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        // The app's own notifications and group summaries are ignored. Only individual posts are
        // stored.
        if (n == null || getPackageName().equals(sbn.getPackageName())
                || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        CharSequence from = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        Notification.Action reply = replyAction(n);
        // A post is kept only if it has both a title and a text, and either a reply action or the
        // message category.
        if (from == null || text == null
                || (reply == null && !Notification.CATEGORY_MESSAGE.equals(n.category))) return;
        // Later posts from the same normalised sender replace the earlier reply action.
        if (reply != null) REPLIES.put(ArgosActions.norm(from.toString()), reply);
        // The lock keeps load, append and save as a single step when posts arrive on several
        // threads.
        synchronized (REPLIES) {
            SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
            JSONArray kept = load(p);
            try {
                kept.put(new JSONObject().put("from", from.toString()).put("text", text.toString()));
            } catch (JSONException ignored) { }
            while (kept.length() > MAX_KEPT) kept.remove(0);
            p.edit().putString(KEY, kept.toString()).apply();
        }
    }

    private static Notification.Action replyAction(Notification n) {
        if (n.actions == null) return null;
        for (Notification.Action a : n.actions) {
            if (a.getRemoteInputs() != null && a.getRemoteInputs().length > 0) return a;
        }
        return null;
    }

    private static JSONArray load(SharedPreferences p) {
        try {
            return new JSONArray(p.getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** «Tere» coincide con «Tere», «Tere Gómez» o «tere ❤»; sin contacto, todos. */
    private static boolean sameContact(String name, String contact) {
        String c = ArgosActions.norm(contact);
        // The names are padded with spaces so that only whole words match. «Tere» does not match
        // «Teresa». An empty or null contact matches everyone.
        return c.isEmpty() || (" " + ArgosActions.norm(name) + " ").contains(" " + c + " ");
    }

    /** Esta versión incluye la lectura de mensajes (la de Play Store no). */
    static boolean available(Context ctx) {
        // ctx is not used. The answer depends only on the build flavour.
        return !BuildConfig.PLAY_STORE;
    }

    /** El interruptor «Leer mis mensajes» no ha desactivado el componente. */
    static boolean componentOn(Context ctx) {
        // The default state counts as on. Only an explicit disable turns it off.
        return ctx.getPackageManager().getComponentEnabledSetting(component(ctx))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    static ComponentName component(Context ctx) {
        return new ComponentName(ctx, ArgosNotificationListener.class);
    }

    /** El usuario dio a Argos acceso a las notificaciones. */
    static boolean isEnabled(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return nm != null && nm.isNotificationListenerAccessGranted(component(ctx));
    }

    static Intent settingsIntent() {
        return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    }

    /** Los últimos {@code max} mensajes guardados (solo los del contacto si se da), o null. */
    static String lastMessages(Context ctx, String contact, int max) {
        JSONArray kept = load(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
        StringBuilder lines = new StringBuilder();
        int found = 0;
        // This walks from newest to oldest until max matches are found. insert(0) then puts them
        // back in oldest-first order.
        for (int i = kept.length() - 1; i >= 0 && found < max; i--) {
            JSONObject m = kept.optJSONObject(i);
            if (m == null || !sameContact(m.optString("from"), contact)) continue;
            lines.insert(0, "\n• " + m.optString("from") + ": " + m.optString("text"));
            found++;
        }
        // It returns null, not an empty list, when nothing matches, including when max ≤ 0.
        if (found == 0) return null;
        String who = contact == null || contact.isEmpty() ? "" : " de " + contact;
        return "Tus últimos mensajes" + who + ":" + lines;
    }

    /** Contesta por la acción «Responder» de la última notificación de ese remitente. */
    static boolean reply(Context ctx, String name, String body) {
        // ConcurrentHashMap has no order, so if several senders match, which one is used is not
        // fixed.
        for (Map.Entry<String, Notification.Action> e : REPLIES.entrySet()) {
            if (!sameContact(e.getKey(), name)) continue;
            Notification.Action action = e.getValue();
            Bundle results = new Bundle();
            for (RemoteInput in : action.getRemoteInputs()) results.putCharSequence(in.getResultKey(), body);
            Intent fill = new Intent();
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, results);
            try {
                action.actionIntent.send(ctx, 0, fill);
                return true;
            } catch (PendingIntent.CanceledException ignored) {
                // A cancelled action is dropped, and the loop tries the next matching sender.
                REPLIES.remove(e.getKey());
            }
        }
        return false;
    }
}
