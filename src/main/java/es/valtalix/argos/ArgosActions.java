/*
 * Turns assistant replies and user text into phone actions, then runs them through Android intents
 * and system services. Reply text carries markers of the form <<<ACTION:type|key=value>>>. parse
 * reads these markers into ParsedAction objects and folds a few type aliases into local names,
 * while stripActions removes the markers from the text the user sees. fromUserIntent builds the
 * same objects straight from Spanish phrases. executeAll runs each action through execute, which
 * dispatches on the type to helpers that open apps, settings, maps, dialers or clock screens, or
 * change volume, brightness and the torch directly. Helpers return a short Spanish message, or ""
 * when there is nothing to say, and most retry with a broader intent when the first one fails; the
 * class holds no state beyond constant patterns and tables.
 */
package es.valtalix.argos;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ArgosActions {
    /**
     * Group 1 is the type, letters and underscores only; group 2 is everything up to the first '>'
     * and holds the "|key=value" list, so no value can contain '>'. CASE_INSENSITIVE lets
     * "<<<action:Volume>>>" match, which is why parse lowercases the type.
     */
    private static final Pattern ACTION = Pattern.compile("<<<ACTION:([a-z_]+)([^>]*)>>>", Pattern.CASE_INSENSITIVE);
    // Solo enlaces http(s) con un host válido.
    private static final Pattern WEB_URL = Pattern.compile("^https?://[^\\s\"'<>`\\\\/@?#]+([/?#][^\\s\"'<>`\\\\]*)?$", Pattern.CASE_INSENSITIVE);

    private ArgosActions() {
    }

    static boolean isWebUrl(String s) {
        return s != null && WEB_URL.matcher(s.trim()).matches();
    }

    /**
     * Mutable holder for one action: a type string and its parameters by key. parse lowercases
     * both type and keys but keeps values as written; execute ignores any type it does not list.
     */
    static final class ParsedAction {
        String type = "";
        final HashMap<String, String> params = new HashMap<>();

        ParsedAction() {
        }

        ParsedAction(String type) {
            this.type = type;
        }

        /**
         * Returns this so fromUserIntent can chain several parameters in one expression; a
         * repeated key overwrites the earlier value.
         */
        ParsedAction with(String key, String value) {
            params.put(key, value);
            return this;
        }
    }

    /**
     * Removes every marker, then any spaces or tabs left just before a line break, then trims the
     * ends. For example "Hecho. <<<ACTION:wifi>>>\nAdiós" becomes "Hecho.\nAdiós"; null gives "".
     */
    static String stripActions(String response) {
        if (response == null) {
            return "";
        }
        return ACTION.matcher(response).replaceAll("").replaceAll("[ \\t]+\\n", "\n").trim();
    }

    /**
     * Returns one action per marker, in the order the markers appear; null input or text without
     * markers gives an empty list.
     */
    static List<ParsedAction> parse(String response) {
        List<ParsedAction> actions = new ArrayList<>();
        if (response == null) {
            return actions;
        }
        Matcher m = ACTION.matcher(response);
        while (m.find()) {
            ParsedAction a = new ParsedAction();
            a.type = m.group(1).toLowerCase(Locale.ROOT);
            String paramsPart = m.group(2) == null ? "" : m.group(2);
            // Splitting on '|' means a value can't contain '|'. The empty piece before the first
            // '|' is skipped, as is any piece without '=' or with nothing before it. Only the
            // first '=' splits, so "q=a=b" stores q as "a=b", and a later duplicate key overwrites
            // the earlier one.
            for (String part : paramsPart.split("\\|")) {
                part = part.trim();
                int eq = part.indexOf('=');
                if (eq > 0) {
                    a.params.put(part.substring(0, eq).trim().toLowerCase(Locale.ROOT), part.substring(eq + 1).trim());
                }
            }
            // Normaliza "set_volume" al esquema local <<<ACTION:volume|level=N>>>.
            if ("set_volume".equals(a.type)) {
                // Example: "<<<ACTION:set_volume|percent=40>>>" becomes type volume with level
                // "40". percent wins over level; with neither, level is stored as null, which
                // setVolume treats as no level and steps the volume up.
                a.type = "volume";
                a.params.put("level", a.params.getOrDefault("percent", a.params.get("level")));
            }
            // "dark_mode" → "theme" en modo oscuro.
            if ("dark_mode".equals(a.type)) {
                // The alias always forces mode "dark", overriding any mode parameter that came
                // with it.
                a.type = "theme";
                a.params.put("mode", "dark");
            }
            // "whatsapp_send" → send_message con app=whatsapp.
            if ("whatsapp_send".equals(a.type)) {
                // app is forced to "whatsapp" even if another app was given; the other parameters
                // are kept for sendMessage.
                a.type = "send_message";
                a.params.put("app", "whatsapp");
            }
            actions.add(a);
        }
        return actions;
    }

    // Acciones que se ejecutan en el propio dispositivo.
    static boolean isDeviceAction(String type) {
        // Returns true for 24 types that act on the phone itself; null is treated as "" and
        // returns false. web_search, open_url, play_audio and spotify_play are still run by
        // execute but return false here.
        String t = type == null ? "" : type;
        switch (t) {
            case "settings":
            case "wifi":
            case "bluetooth":
            case "flashlight":
            case "volume":
            case "brightness":
            case "theme":
            case "media":
            case "battery_status":
            case "camera":
            case "create_note":
            case "spotify_search":
            case "spotify_open":
            case "send_message":
            case "email":
            case "read_messages":
            case "call":
            case "maps_me":
            case "maps_directions":
            case "maps_nearby":
            case "open_app":
            case "set_alarm":
            case "set_timer":
            case "set_reminder":
                return true;
            default:
                return false;
        }
    }

    // Detección ligera de intención en el texto del usuario.
    static List<ParsedAction> fromUserIntent(String message, Location location) {
        // Returns at most one action. The checks run in a fixed order and the first match ends the
        // search, so volume beats theme and theme beats flashlight. Matching runs on normalized
        // text, so accents, case and punctuation don't matter: "¿Qué es…?" becomes "que es" and
        // the question filter catches it. A timer or alarm request whose time can't be read falls
        // through to the later checks. Null or unmatched text gives an empty list.
        List<ParsedAction> actions = new ArrayList<>();
        if (message == null) {
            return actions;
        }
        String t = norm(message);
        // Las preguntas ("qué es…", "cómo funciona…") son conocimiento, no
        // acciones del móvil.
        if (t.matches("^(que es|que son|como funciona|por que|cual es|explica|para que sirve).*")) {
            return actions;
        }
        // Volumen: nivel explícito, silencio, bajar o subir.
        if (t.contains("volumen") || t.matches(".*\\b(silencia|silencio)\\b.*")) {
            // The first run of one to three digits anywhere is taken as a percent, so "pon el
            // volumen al 30" gives level "30". Without digits, mute words win over lowering words,
            // and anything else means up.
            ParsedAction a = new ParsedAction("volume");
            Matcher level = Pattern.compile("(\\d{1,3})").matcher(t);
            if (level.find()) {
                a.params.put("level", level.group(1));
            } else if (t.matches(".*\\b(silencia|silencio|mute)\\b.*")) {
                a.params.put("dir", "mute");
            } else if (t.matches(".*\\b(baja|bajar|menos)\\b.*")) {
                a.params.put("dir", "down");
            } else {
                a.params.put("dir", "up");
            }
            actions.add(a);
            return actions;
        }
        // "modo oscuro" or "tema noche" ask for dark and are checked before the light phrases.
        if (t.matches(".*\\b(modo|tema) (oscuro|noche)\\b.*")) {
            actions.add(new ParsedAction("theme").with("mode", "dark"));
            return actions;
        }
        if (t.matches(".*\\b(modo|tema) (claro|dia)\\b.*")) {
            actions.add(new ParsedAction("theme").with("mode", "light"));
            return actions;
        }
        // Linterna, temporizador, alarma y abrir app se resuelven en local.
        if (t.matches(".*\\blinterna\\b.*")) {
            // A word starting with apaga, desactiva or quita turns the torch off, so "apaga la
            // linterna" gives off and "enciende la linterna" gives on.
            actions.add(new ParsedAction("flashlight").with("state",
                    t.matches(".*\\b(apaga|desactiva|quita)\\w*.*") ? "off" : "on"));
            return actions;
        }
        if (t.matches(".*\\btemporizador\\b.*")) {
            // Example: "pon un temporizador de 20 minutos" gives 1200 seconds. A result of 0 adds
            // nothing and lets the later checks run.
            int secs = durationSeconds(t);
            if (secs > 0) {
                actions.add(new ParsedAction("set_timer").with("seconds", String.valueOf(secs)));
                return actions;
            }
        }
        if (t.matches(".*\\b(alarma|despiertame)\\b.*")) {
            // Example: "despiertame a las 7 y media de la tarde" gives {19, 30} through clockTime.
            int[] clock = clockTime(t);
            if (clock != null) {
                actions.add(new ParsedAction("set_alarm")
                        .with("hour", String.valueOf(clock[0]))
                        .with("minute", String.valueOf(clock[1])));
                return actions;
            }
        }
        if (t.matches("^(abre|abrir|lanza|inicia)\\s+.+")) {
            // The name is cut from the original message, not the normalized one, so case and
            // accents survive: "Abre la app de Cámara" gives "Cámara". Only the verb and an
            // optional "la app (de)", "el" or "la" are removed; an empty remainder produces no
            // action.
            String name = message.trim().replaceFirst("(?i)^(abre|abrir|lanza|inicia)\\s+(la\\s+app\\s+(de\\s+)?|el\\s+|la\\s+)?", "").trim();
            if (!name.isEmpty()) {
                actions.add(new ParsedAction("open_app").with("name", name));
                return actions;
            }
        }
        return actions;
    }

    /**
     * Runs the actions in list order and joins their non-empty messages with single spaces. An
     * exception from one action shows a toast naming its type and does not stop the rest, so a
     * fallback that fails inside a helper ends here. Null or empty input returns "" without
     * touching the activity.
     */
    static String executeAll(Activity activity, List<ParsedAction> actions, Location location) {
        if (actions == null || actions.isEmpty()) {
            return "";
        }
        StringBuilder feedback = new StringBuilder();
        for (ParsedAction a : actions) {
            try {
                String msg = execute(activity, a, location);
                if (msg != null && !msg.isEmpty()) {
                    if (feedback.length() > 0) {
                        feedback.append(' ');
                    }
                    feedback.append(msg);
                }
            } catch (Exception e) {
                Toast.makeText(activity, "No pude ejecutar: " + a.type, Toast.LENGTH_SHORT).show();
            }
        }
        return feedback.toString();
    }

    /**
     * Dispatches on the type as set by parse or fromUserIntent; unknown types return "". Helpers
     * that start activities can throw when no app handles the intent, and executeAll catches that.
     */
    private static String execute(Activity a, ParsedAction action, Location location) {
        Map<String, String> p = action.params;
        switch (action.type) {
            case "web_search":
            case "open_url":
                String url = p.get("url");
                // web_search sends only q, so the search link is built from the encoded query; a
                // given url takes precedence over q.
                if ((url == null || url.isEmpty()) && p.get("q") != null) {
                    url = "https://www.google.com/search?q=" + Uri.encode(p.get("q"));
                }
                // A non-empty value that fails isWebUrl is refused with a message, and a missing
                // one is ignored silently. The URL is trimmed before parsing because isWebUrl
                // tested the trimmed form.
                if (!isWebUrl(url)) {
                    if (url != null && !url.isEmpty()) {
                        return "No abro ese enlace: no es una dirección web.";
                    }
                    return "";
                }
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
                return "";
            case "play_audio":
                // Solo se abre si es un enlace web.
                String au = p.get("url");
                // Anything that is not a web link, including null, is dropped without a message.
                if (isWebUrl(au)) {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(au.trim())));
                }
                return "";
            case "open_app":
                String openedName = p.get("name");
                // When openApp returns false with a name, it has already opened the store search,
                // which is what the second message tells the user.
                if (openApp(a, p.get("package"), openedName)) {
                    return "";
                }
                if (openedName == null || openedName.isEmpty()) {
                    return "No encuentro esa app instalada.";
                }
                return "No encuentro «" + openedName + "» instalada. Te abro la Play Store para buscarla.";
            case "set_alarm":
                return setAlarm(a, p.get("hour"), p.get("minute"), p.get("label"));
            case "set_timer":
                return setTimer(a, p.get("seconds"), p.get("label"));
            case "set_reminder":
                return setReminder(a, p);
            case "volume":
                return setVolume(a, p.get("level"), p.get("dir"));
            case "theme":
                return setTheme(a, p.get("mode"));
            case "brightness":
                return setBrightness(a, p.get("level"));
            case "flashlight":
                // Any state other than exactly "off", including a missing one, turns the torch on.
                return flashlight(a, !"off".equals(p.get("state")));
            case "media":
                return media(a, p.get("cmd"));
            case "settings":
                return openSettings(a, p.get("page"));
            case "wifi":
                return openSettings(a, "wifi");
            case "bluetooth":
                return openSettings(a, "bluetooth");
            case "create_note":
                return createNote(a, p.get("text"));
            case "battery_status":
                return batteryStatus(a);
            case "camera":
                return openCamera(a);
            case "spotify_search":
            case "spotify_play":
                // Both search types look up q; spotify_open passes null to launch the app without
                // a query.
                openSpotify(a, p.get("q"));
                return "";
            case "spotify_open":
                openSpotify(a, null);
                return "";
            case "read_messages":
                return readMessages(a, p.get("contact"));
            case "email":
                return email(a, p.get("to"), p.get("subject"), p.get("body"));
            case "send_message":
                return sendMessage(a, p.get("app"), p.get("contact"), p.get("message"));
            case "call":
                return call(a, p.get("contact"));
            case "maps_directions":
                // The maps helpers return nothing, so these types never add feedback text.
                openMapsDirections(a, p.get("destination"), location);
                return "";
            case "maps_nearby":
                openMapsNearby(a, p.get("q"), location);
                return "";
            case "maps_me":
                openMapsMe(a, location);
                return "";
            default:
                return "";
        }
    }

    // ----- Imágenes (Pollinations) -----
    static String imagePollinationsUrl(String imagePrompt) {
        // The prompt is trimmed and encoded, and null becomes "imagen". The seed is the current
        // time in milliseconds modulo 100000, so it stays in 0..99999 and changes between calls;
        // the size is fixed at 1024 by 1024.
        return "https://image.pollinations.ai/prompt/" + Uri.encode(imagePrompt == null ? "imagen" : imagePrompt.trim())
                + "?nologo=true&width=1024&height=1024&seed=" + (System.currentTimeMillis() % 100000);
    }

    // ----- Alarmas y temporizadores del reloj del móvil (vía la app Reloj) -----
    private static String setAlarm(Activity a, String hour, String minute, String label) {
        // Missing or unreadable values default to 08:00, and the numbers go to the clock app
        // without a range check. There are three attempts, each made only after the previous one
        // throws: set the alarm without UI, then the same intent with UI, then open a clock app by
        // name and tell the user the time, zero-padded, e.g. "07:05.".
        int h = parseInt(hour, 8);
        int m = parseInt(minute, 0);
        Intent i = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, h)
                .putExtra(AlarmClock.EXTRA_MINUTES, m)
                .putExtra(AlarmClock.EXTRA_MESSAGE, (label == null || label.isEmpty()) ? "Argos" : label)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        try {
            a.startActivity(i);
            return "";
        } catch (Exception e) {
            // Sin handler silencioso: se abre el reloj con la hora ya puesta.
            i.putExtra(AlarmClock.EXTRA_SKIP_UI, false);
            try {
                a.startActivity(i);
                return "";
            } catch (Exception e2) {
                tryOpenAppByName(a, "reloj");
                return "Abro el Reloj para que pongas la alarma a las "
                        + String.format(Locale.getDefault(), "%02d:%02d.", h, m);
            }
        }
    }

    private static String setTimer(Activity a, String seconds, String label) {
        // Missing or unreadable input gives 600 seconds, and anything below 1 becomes 1, so "0" or
        // "-5" give a one-second timer. The fallbacks run in the same order as in setAlarm.
        int secs = Math.max(1, parseInt(seconds, 600));
        Intent i = new Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, secs)
                .putExtra(AlarmClock.EXTRA_MESSAGE, (label == null || label.isEmpty()) ? "Argos" : label)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        try {
            a.startActivity(i);
            return "";
        } catch (Exception e) {
            i.putExtra(AlarmClock.EXTRA_SKIP_UI, false);
            try {
                a.startActivity(i);
                return "";
            } catch (Exception e2) {
                tryOpenAppByName(a, "reloj");
                return "Abro el Reloj para el temporizador.";
            }
        }
    }

    // ----- Recordatorios: alarma si es en menos de 20 horas, si no, calendario -----
    private static String setReminder(Activity a, Map<String, String> p) {
        // A missing message becomes the default title; the hour defaults to 9 and the minute to 0,
        // on today's date unless a date is given.
        String msg = p.get("message");
        if (msg == null || msg.isEmpty()) {
            msg = "Recordatorio de Argos";
        }
        Calendar when = Calendar.getInstance();
        String date = p.get("date");
        if (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            String[] dp = date.split("-");
            // Only the exact yyyy-MM-dd form is applied. The month is reduced by one because
            // Calendar months start at 0, so "05" becomes index 4; a date in another form is
            // ignored and today is kept.
            when.set(Integer.parseInt(dp[0]), Integer.parseInt(dp[1]) - 1, Integer.parseInt(dp[2]));
        }
        when.set(Calendar.HOUR_OF_DAY, parseInt(p.get("hour"), 9));
        when.set(Calendar.MINUTE, parseInt(p.get("minute"), 0));
        when.set(Calendar.SECOND, 0);
        // A time already past today moves to tomorrow only when no date was given. Example: at
        // 22:00 with hour 7, 07:00 today has passed, so it becomes 07:00 tomorrow, 9 hours ahead,
        // and goes to setAlarm.
        if (date == null && when.getTimeInMillis() < System.currentTimeMillis()) {
            when.add(Calendar.DAY_OF_YEAR, 1);
        }
        long delta = when.getTimeInMillis() - System.currentTimeMillis();
        // An alarm is used only for moments strictly between now and 20 hours ahead, since
        // setAlarm takes just hour and minute. Later moments, and past ones from an explicit date,
        // go to the calendar as a 15-minute event. If no calendar app takes the insert, the alarm
        // is used anyway.
        if (delta > 0 && delta < 20L * 60 * 60 * 1000) {
            return setAlarm(a, String.valueOf(when.get(Calendar.HOUR_OF_DAY)),
                    String.valueOf(when.get(Calendar.MINUTE)), msg);
        }
        Intent i = new Intent(Intent.ACTION_INSERT)
                .setData(android.provider.CalendarContract.Events.CONTENT_URI)
                .putExtra(android.provider.CalendarContract.Events.TITLE, msg)
                .putExtra(android.provider.CalendarContract.Events.HAS_ALARM, 1)
                .putExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, when.getTimeInMillis())
                .putExtra(android.provider.CalendarContract.EXTRA_EVENT_END_TIME, when.getTimeInMillis() + 15 * 60 * 1000L);
        try {
            a.startActivity(i);
            return "Confirma el recordatorio en el calendario.";
        } catch (Exception e) {
            return setAlarm(a, String.valueOf(when.get(Calendar.HOUR_OF_DAY)),
                    String.valueOf(when.get(Calendar.MINUTE)), msg);
        }
    }

    private static String setVolume(Activity activity, String levelStr, String dir) {
        // Every change acts on the music stream. Mute and unmute are handled before any level, so
        // dir "mute" wins even when a level is present.
        AudioManager am = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        if (am == null) {
            return "No pude cambiar el volumen.";
        }
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        try {
            if ("mute".equals(dir)) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
                return "";
            }
            if ("unmute".equals(dir)) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI);
                return "";
            }
            if (levelStr != null && !levelStr.isEmpty()) {
                // The percent is clamped to 0..100, and unreadable text gives 50. The stream index
                // is max × percent / 100, rounded, so max 15 at 40 % gives 6.
                int percent = Math.max(0, Math.min(100, parseInt(levelStr, 50)));
                int value = Math.round(max * percent / 100f);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
                return "";
            }
            // sin nivel explícito: subir/bajar ~15%
            int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The step is 15 % of max, rounded, and at least 1: max 15 gives 2, so lowering from
            // 10 gives 8. Any dir other than "down", including null, goes up, clamped to max.
            int step = Math.max(1, Math.round(max * 0.15f));
            int next = "down".equals(dir) ? Math.max(0, cur - step) : Math.min(max, cur + step);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, next, AudioManager.FLAG_SHOW_UI);
            return "";
        } catch (SecurityException e) {
            activity.startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));
            return "Android no me deja cambiar el volumen ahora (¿No molestar?). Te abro los ajustes de sonido.";
        }
    }

    private static String setTheme(Activity activity, String mode) {
        // Any mode other than "light" is reported as dark. The theme is never switched here; a
        // screen is opened instead, the dark-theme page from API level Q and the display page
        // before it, with display also as the fallback.
        String modeName = "light".equals(mode) ? "claro" : "oscuro";
        // No se cambia directamente: se abre el ajuste de tema oscuro.
        Intent i = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Settings.ACTION_DARK_THEME_SETTINGS
                : Settings.ACTION_DISPLAY_SETTINGS);
        try {
            activity.startActivity(i);
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
        }
        return "Te abro el ajuste del tema: actívalo en modo " + modeName + " con un toque.";
    }

    private static String setBrightness(Activity activity, String levelStr) {
        // The percent is clamped to 1..100, default 60. Without write-settings permission, only
        // this activity's window brightness changes (0.0–1.0, so 60 gives 0.6), the permission
        // screen for this package opens, and the system value is left alone.
        int percent = Math.max(1, Math.min(100, parseInt(levelStr, 60)));
        if (!Settings.System.canWrite(activity)) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = percent / 100f;
            activity.getWindow().setAttributes(lp);
            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            try {
                activity.startActivity(i);
            } catch (Exception ignored) {
            }
            return "Para cambiar el brillo del sistema, permite a Argos «Modificar ajustes del sistema» y repítemelo.";
        }
        try {
            // Manual mode is set first so that automatic brightness does not override the value.
            // System brightness runs 0..255, so 60 % gives 153.
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Math.round(255 * percent / 100f));
            return "";
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
            return "Te abro los ajustes de pantalla para el brillo.";
        }
    }

    private static String flashlight(Activity activity, boolean on) {
        try {
            CameraManager cm = (CameraManager) activity.getSystemService(Activity.CAMERA_SERVICE);
            if (cm == null) {
                return "Este móvil no tiene linterna accesible.";
            }
            // The first camera that reports a flash unit is used and the loop stops there; with
            // none, the "not found" message is returned. Any exception, such as another app
            // holding the camera, becomes a message instead of reaching executeAll.
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(id);
                Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    cm.setTorchMode(id, on);
                    return "";
                }
            }
            return "No encuentro el flash de la cámara.";
        } catch (Exception e) {
            return "No pude usar la linterna (¿la cámara está en uso?).";
        }
    }

    private static String media(Activity activity, String cmd) {
        AudioManager am = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        if (am == null) {
            return "";
        }
        int key;
        // Null or any unknown command means play. The down and up events share one timestamp, so
        // together they form a single press.
        switch (cmd == null ? "play" : cmd) {
            case "pause":
                key = KeyEvent.KEYCODE_MEDIA_PAUSE;
                break;
            case "next":
                key = KeyEvent.KEYCODE_MEDIA_NEXT;
                break;
            case "previous":
                key = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                break;
            default:
                key = KeyEvent.KEYCODE_MEDIA_PLAY;
                break;
        }
        long now = SystemClock.uptimeMillis();
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0));
        return "";
    }

    private static String openSettings(Activity activity, String page) {
        String action;
        // A null page means the main settings. From API level Q, wifi, sound and network open the
        // small settings panels instead of full screens. If the chosen screen can't open, the main
        // settings screen is tried, and a failure there reaches executeAll.
        switch (page == null ? "main" : page) {
            case "wifi":
                action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS;
                break;
            case "bluetooth":
                action = Settings.ACTION_BLUETOOTH_SETTINGS;
                break;
            case "sound":
                action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Settings.Panel.ACTION_VOLUME : Settings.ACTION_SOUND_SETTINGS;
                break;
            case "display":
                action = Settings.ACTION_DISPLAY_SETTINGS;
                break;
            case "network":
                action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Settings.Panel.ACTION_INTERNET_CONNECTIVITY : Settings.ACTION_WIRELESS_SETTINGS;
                break;
            case "battery":
                action = Intent.ACTION_POWER_USAGE_SUMMARY;
                break;
            case "location":
                action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                break;
            case "apps":
                action = Settings.ACTION_APPLICATION_SETTINGS;
                break;
            case "dnd":
                action = Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS;
                break;
            default:
                action = Settings.ACTION_SETTINGS;
                break;
        }
        try {
            activity.startActivity(new Intent(action));
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
        return "";
    }

    private static String readMessages(Activity activity, String contactRaw) {
        // Sin el lector de notificaciones no se pueden leer mensajes: se
        // explica el motivo.
        if (!ArgosNotificationListener.available(activity)) {
            // Three checks on ArgosNotificationListener run in order: available, componentOn, then
            // isEnabled. Each failure returns its own explanation, and only the isEnabled failure
            // also opens the access screen.
            return "Esta versión de Argos no incluye la lectura de mensajes:"
                    + " Android la considera una función sensible y bloquea la"
                    + " instalación. Puedo preparar y enviar mensajes (te los"
                    + " dejo listos en WhatsApp), pero no leer los que te llegan.";
        }
        if (!ArgosNotificationListener.componentOn(activity)) {
            return "La lectura de mensajes está desactivada. Actívala en Ajustes"
                    + " → «Leer mis mensajes» y vuelve a pedírmelo.";
        }
        if (!ArgosNotificationListener.isEnabled(activity)) {
            // Se abre la pantalla de Android donde se activa "Argos IA".
            try {
                activity.startActivity(ArgosNotificationListener.settingsIntent());
            } catch (Exception ignored) {
            }
            return "Para leer tus mensajes, activa «Argos IA» en Acceso a notificaciones"
                    + " (te lo acabo de abrir) y repíteme la orden. Solo se guardan en tu móvil"
                    + " los que lleguen a partir de ahora.";
        }
        // The raw contact, which may be null, is passed along with a count of 5. A null result is
        // turned into a message, naming the contact when one was given.
        String messages = ArgosNotificationListener.lastMessages(activity, contactRaw, 5);
        if (messages == null) {
            String who = contactRaw == null || contactRaw.isEmpty() ? "" : " de " + contactRaw;
            return "No tengo mensajes recientes" + who + ". Solo puedo leer los que han llegado"
                    + " como notificación desde que activaste el acceso.";
        }
        return messages;
    }

    // Escribe/envía un mensaje por una app elegida (WhatsApp por defecto).
    private static String sendMessage(Activity activity, String appKey, String contactRaw,
            String text) {
        // Channels are tried in a fixed order, and the method returns after the first one that
        // starts. The contact is resolved first with phoneFor, which gives null when the name
        // isn't found or contacts can't be read. A missing app key means "whatsapp", and any key
        // other than sms or telegram also takes the whatsapp path.
        String body = text == null ? "" : text.trim();
        String raw = phoneFor(activity, contactRaw);
        String name = contactRaw == null ? "" : contactRaw;
        String app = appKey == null || appKey.isEmpty() ? "whatsapp" : appKey;

        // 1) Respondiendo por notificación (sin abrir ninguna app).
        if (!body.isEmpty() && !name.isEmpty() && !"sms".equals(app)
                && ArgosNotificationListener.isEnabled(activity)
                && ArgosNotificationListener.reply(activity, name, body)) {
            // A direct reply through ArgosNotificationListener is tried only when both a body and
            // a contact name are present, the app is not sms, and notification access is on. If
            // reply returns false, the intent paths below run.
            return "Enviado a " + name + ": «" + body + "».";
        }
        try {
            // 2) SMS por el app de mensajes.
            if ("sms".equals(app)) {
                // With no number, the URI is just "smsto:", so the user picks the recipient; the
                // text goes in the sms_body extra.
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("smsto:" + (raw != null ? raw : "")));
                intent.putExtra("sms_body", body);
                activity.startActivity(intent);
                return raw == null && !name.isEmpty()
                        ? "No encontré a " + name + " en tus contactos: elige el destinatario."
                        : "Revisa el SMS y pulsa enviar.";
            }
            // 3) Telegram.
            if ("telegram".equals(app)) {
                activity.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, body).setPackage("org.telegram.messenger"));
                return name.isEmpty() ? "" : "Elige a " + name + " en Telegram.";
            }
            // 4) WhatsApp (por defecto): texto prellenado; si hay número, directo a su chat.
            if (raw != null) {
                // A leading "+" is dropped, a nine-digit number gets "34" in front, and any other
                // number is kept, so "600000000" becomes "34600000000".
                String phone = raw.startsWith("+") ? raw.substring(1)
                        : (raw.length() == 9 ? "34" + raw : raw);
                Intent wa = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://api.whatsapp.com/send?phone=" + phone
                                + "&text=" + Uri.encode(body)));
                // The link is pinned to the regular package when installed, otherwise the business
                // one. With neither, the package is null and any handler of the link may open it.
                String pkg = isInstalled(activity, "com.whatsapp") ? "com.whatsapp"
                        : (isInstalled(activity, "com.whatsapp.w4b") ? "com.whatsapp.w4b" : null);
                wa.setPackage(pkg);
                activity.startActivity(wa);
                return "Mensaje listo para " + name + ": pulsa enviar en WhatsApp.";
            }
            // Without a number, the body is shared to the app and the user picks the chat there.
            activity.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, body).setPackage("com.whatsapp"));
            return name.isEmpty() ? "" : "No encontré a " + name + " en tus contactos: elígelo en WhatsApp.";
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/?text=" + Uri.encode(body))));
            return "Abro WhatsApp en el navegador.";
        }
    }

    /**
     * getPackageInfo throws when the package is absent, so the catch stands for "not installed".
     */
    private static boolean isInstalled(Activity activity, String pkg) {
        try {
            activity.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String call(Activity activity, String contactRaw) {
        // Without a number, the dialer opens empty, and no message is given when no contact was
        // named.
        String number = phoneFor(activity, contactRaw);
        if (number == null) {
            activity.startActivity(new Intent(Intent.ACTION_DIAL));
            return contactRaw == null || contactRaw.isEmpty() ? "" :
                    "No encontré a " + contactRaw + " en tus contactos. Te abro el marcador.";
        }
        // With CALL_PHONE granted, the call starts at once. Without it, the number is only placed
        // in the dialer and the permission is requested so that later calls go straight through.
        // If the direct call can't start, the dialer is used instead.
        boolean granted = activity.checkSelfPermission(android.Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        try {
            activity.startActivity(new Intent(granted ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                    Uri.parse("tel:" + number)));
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        }
        if (!granted) {
            activity.requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, 4411);
            return "Pulsa llamar. Si me das permiso de llamadas, la próxima vez llamaré directamente.";
        }
        return "";
    }

    private static String email(Activity activity, String to, String subject, String body) {
        // Only a missing mail app is caught. A null address leaves the URI as "mailto:", so the
        // user fills in the recipient.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to)));
        i.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        i.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
        try {
            activity.startActivity(i);
            return "";
        } catch (ActivityNotFoundException e) {
            return "No tienes una app de correo instalada.";
        }
    }

    // Nombre de contacto (o número) → número: directo si lo es, o por agenda.
    static String phoneFor(Activity activity, String contactRaw) {
        // Text with seven or more digits, not counting '+', is taken as the number itself, so "600
        // 00 00 00" gives "600000000". Otherwise the name is looked up in the contacts, which
        // needs READ_CONTACTS; without that permission, or with null input, the result is null.
        if (contactRaw == null) {
            return null;
        }
        String direct = contactRaw.replaceAll("[^0-9+]", "");
        if (direct.replace("+", "").length() >= 7) {
            return direct;
        }
        if (activity.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // The normalized name loses a leading "mi", "a mi", "al" or "a", so "a mi madre" searches
        // for "madre".
        String needle = norm(contactRaw).replaceFirst("^(mi|a mi|al|a)\\s+", "");
        String bestNumber = null;
        int bestScore = 0;
        try (Cursor c = activity.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            if (c == null) {
                return null;
            }
            while (c.moveToNext()) {
                String name = norm(c.getString(0));
                String num = c.getString(1);
                if (name.isEmpty() || num == null) {
                    continue;
                }
                // Scores: exact name 100, name starting with the search as a whole word 85, search
                // present as a whole word 75, plain substring 60 when the search has at least 3
                // letters, and family words 70 (a search of "madre" matches a name holding
                // "mama"). For example, "ana" scores 85 against "ana garcia" and 60 against
                // "mariana". An empty search scores 0 everywhere and yields null.
                int score = 0;
                if (name.equals(needle)) {
                    score = 100;
                } else if (name.startsWith(needle + " ")) {
                    score = 85;
                } else if ((" " + name + " ").contains(" " + needle + " ")) {
                    score = 75;
                } else if (name.contains(needle) && needle.length() >= 3) {
                    score = 60;
                } else if ((needle.equals("madre") && name.matches(".*\\b(mama|madre|mami)\\b.*"))
                        || (needle.equals("mama") && name.matches(".*\\b(madre|mami)\\b.*"))
                        || (needle.equals("padre") && name.matches(".*\\b(papa|padre|papi)\\b.*"))
                        || (needle.equals("papa") && name.matches(".*\\b(padre|papi)\\b.*"))) {
                    score = 70;
                }
                // Only a strictly higher score replaces the best, so among equal scores the first
                // row the query returns wins.
                if (score > bestScore) {
                    bestScore = score;
                    bestNumber = num;
                }
            }
        } catch (Exception ignored) {
            // Se usa el mejor resultado encontrado antes del fallo.
        }
        // A best score below 60 counts as no match; the chosen number is stripped to digits and
        // '+'.
        return bestScore >= 60 && bestNumber != null ? bestNumber.replaceAll("[^0-9+]", "") : null;
    }

    private static void openSpotify(Activity activity, String query) {
        try {
            Intent intent;
            // Without a query, the app's launch intent is used, or the bare scheme URI when the
            // app has no launcher entry. With a query, a search URI with the trimmed, encoded text
            // is used. Any failure, including no handler, opens the web player with the same
            // query.
            if (query == null || query.trim().isEmpty()) {
                intent = activity.getPackageManager().getLaunchIntentForPackage("com.spotify.music");
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("spotify:"));
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("spotify:search:" + Uri.encode(query.trim())));
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            String web = query == null || query.isEmpty()
                    ? "https://open.spotify.com/"
                    : "https://open.spotify.com/search/" + Uri.encode(query);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        }
    }

    private static void openMapsDirections(Activity activity, String destination, Location location) {
        // Nothing happens without a destination. The navigation intent is pinned to the maps
        // package; if that fails, the web route opens, starting from the current location when one
        // is known.
        if (destination == null || destination.isEmpty()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(destination)));
            intent.setPackage("com.google.android.apps.maps");
            activity.startActivity(intent);
        } catch (Exception e) {
            String web = "https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(destination);
            if (location != null) {
                web += "&origin=" + location.getLatitude() + "," + location.getLongitude();
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        }
    }

    private static void openMapsNearby(Activity activity, String q, Location location) {
        // A missing query means "lugares interesantes". With no location, the geo URI uses 0,0;
        // the web fallback adds the position at zoom 14 only when it is known.
        if (q == null || q.isEmpty()) {
            q = "lugares interesantes";
        }
        try {
            Uri uri = location != null
                    ? Uri.parse("geo:" + location.getLatitude() + "," + location.getLongitude() + "?q=" + Uri.encode(q))
                    : Uri.parse("geo:0,0?q=" + Uri.encode(q));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.google.android.apps.maps");
            activity.startActivity(intent);
        } catch (Exception e) {
            String web = "https://www.google.com/maps/search/" + Uri.encode(q)
                    + (location != null ? "/@" + location.getLatitude() + "," + location.getLongitude() + ",14z" : "");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        }
    }

    private static void openMapsMe(Activity activity, Location location) {
        // Without a location, a toast asks the user to turn location on and the web map opens with
        // nothing pinned.
        if (location == null) {
            Toast.makeText(activity, "Activa la ubicación para ver dónde estás", Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps")));
            return;
        }
        // The geo URI centres on the position and drops a pin labelled "Estoy aquí". Only a
        // missing maps app is caught, and it opens the web map at the same coordinates.
        String geo = "geo:" + location.getLatitude() + "," + location.getLongitude()
                + "?q=" + location.getLatitude() + "," + location.getLongitude()
                + "(Estoy aquí)";
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
            intent.setPackage("com.google.android.apps.maps");
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps?q=" + location.getLatitude() + "," + location.getLongitude())));
        }
    }

    // ------------------------------------------------------------------
    // Apertura de apps: por paquete, por nombre contra las apps instaladas
    // y, si no está, búsqueda en la Play Store.
    // ------------------------------------------------------------------
    private static boolean openApp(Activity activity, String packageName, String appName) {
        // Tries, in order, the explicit package, then tryOpenAppByName, then a store search by
        // name through the market scheme, or the web store if that can't open. Returns true only
        // when an app was launched, so it returns false after opening the store, and also when
        // neither package nor name leads anywhere.
        PackageManager pm = activity.getPackageManager();
        if (packageName != null && !packageName.isEmpty()) {
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                activity.startActivity(intent);
                return true;
            }
        }
        if (appName != null && !appName.isEmpty()) {
            if (tryOpenAppByName(activity, appName)) {
                return true;
            }
            // No está instalada: la buscamos en la Play Store.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=" + Uri.encode(appName))));
            } catch (Exception e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/search?q=" + Uri.encode(appName))));
            }
        }
        return false;
    }

    // Busca la app instalada que mejor case con «name» y la lanza. Devuelve
    // false si no hay ninguna aceptable (sin lanzar nada).
    static boolean tryOpenAppByName(Activity activity, String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        // The normalized name loses any run of leading "el", "la", "navegador", "browser", "app"
        // or "aplicacion", so "la app Cámara" searches for "camara". Because norm trims the text,
        // the last word is never removed; q is empty only when the name has no letters or digits,
        // such as "¿?".
        String q = norm(name).replaceFirst("^(el |la |navegador |browser |app |aplicacion )+", "").trim();
        if (q.isEmpty()) {
            return false;
        }
        PackageManager pm = activity.getPackageManager();
        String bestPkg = null;
        int bestScore = 0;
        for (Map.Entry<String, String> entry : installedLaunchers(activity).entrySet()) {
            String n = norm(entry.getKey());
            String pkg = entry.getValue().toLowerCase(Locale.ROOT);
            // Each launcher label is scored: exact 100, either one starting with the other as
            // whole words 80, label containing the search when it has at least 4 letters 70,
            // package containing the search without spaces when it has at least 3 letters 55. A
            // search containing "gx" adds 30 to any label or package containing "gx", so "notas
            // gx" scores 130 against "Notas GX" but 80 against "Notas" when its package lacks gx.
            int score = 0;
            if (n.equals(q)) {
                score = 100;
            } else if (n.startsWith(q + " ") || q.startsWith(n + " ")) {
                score = 80;
            } else if (n.contains(q) && q.length() >= 4) {
                score = 70;
            } else if (pkg.contains(q.replace(" ", "")) && q.length() >= 3) {
                score = 55;
            }
            // Desambiguación típica: "opera gx" ≠ "opera".
            if (q.contains("gx") && (n.contains("gx") || pkg.contains("gx"))) {
                score += 30;
            }
            if (score > bestScore) {
                bestScore = score;
                bestPkg = entry.getValue();
            }
        }
        // Acierto fuerte con la etiqueta real del cajón.
        if (bestPkg != null && bestScore >= 80) {
            Intent intent = pm.getLaunchIntentForPackage(bestPkg);
            if (intent != null) {
                activity.startActivity(intent);
                return true;
            }
        }
        // Conocimiento de marcas muy conocidas (aunque el cajón muestre otro nombre).
        for (String[] entry : KNOWN_PACKAGES) {
            // The table is read top to bottom; its first column is a name and the rest are
            // candidate packages in order of preference. A row matches when the search equals its
            // name or starts with it plus a space, so a row "x y" must come before "x" or the
            // shorter row would catch the request first. A row whose packages are all missing does
            // not end the loop.
            String key = norm(entry[0]);
            if (q.equals(key) || q.startsWith(key + " ")) {
                // When the search contains "gx", rows whose name has "opera" but not "gx" are
                // skipped, so only rows naming the gx variant can match.
                if (q.contains("gx") && !key.contains("gx") && key.contains("opera")) {
                    continue; // pedían Opera GX y es la entrada genérica
                }
                for (int i = 1; i < entry.length; i++) {
                    Intent intent = pm.getLaunchIntentForPackage(entry[i]);
                    if (intent != null) {
                        activity.startActivity(intent);
                        return true;
                    }
                }
            }
        }
        // Coincidencia parcial suave.
        if (bestPkg != null && bestScore >= 55) {
            Intent intent = pm.getLaunchIntentForPackage(bestPkg);
            if (intent != null) {
                activity.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    // Etiqueta → paquete de las apps del menú "todas las aplicaciones".
    static Map<String, String> installedLaunchers(Context context) {
        // Maps each launcher label to its package in the order the package manager lists them. A
        // repeated label keeps its first position but ends up with the last package seen. Any
        // exception returns whatever was gathered so far, possibly an empty map.
        Map<String, String> apps = new LinkedHashMap<>();
        try {
            PackageManager pm = context.getPackageManager();
            Intent main = new Intent(Intent.ACTION_MAIN);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo ri : pm.queryIntentActivities(main, 0)) {
                CharSequence label = ri.loadLabel(pm);
                String pkg = ri.activityInfo == null ? null : ri.activityInfo.packageName;
                if (label != null && pkg != null) {
                    apps.put(label.toString(), pkg);
                }
            }
        } catch (Exception ignored) {
        }
        return apps;
    }

    // Minúsculas sin acentos, signos ni símbolos.
    static String norm(String name) {
        // Decomposes accented letters, drops the marks, lowercases, turns each run of other
        // characters into one space and trims, so "¡Hola, Mamá!" becomes "hola mama". Null gives
        // "".
        if (name == null) {
            return "";
        }
        return Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    // Apps conocidas → paquetes probables (en orden de preferencia).
    private static final String[][] KNOWN_PACKAGES = {
            {"opera gx", "com.opera.gx"},
            {"operagx", "com.opera.gx"},
            {"opera mini", "com.opera.mini.native"},
            {"opera", "com.opera.browser", "com.opera.gx", "com.opera.mini.native"},
            {"google chrome", "com.android.chrome"},
            {"chrome", "com.android.chrome", "com.chrome.beta"},
            {"navegador", "com.android.chrome", "com.sec.android.app.sbrowser", "org.mozilla.firefox"},
            {"firefox", "org.mozilla.firefox"},
            {"microsoft edge", "com.microsoft.emmx"},
            {"edge", "com.microsoft.emmx"},
            {"brave", "com.brave.browser"},
            {"spotify", "com.spotify.music"},
            {"whatsapp business", "com.whatsapp.w4b"},
            {"whatsapp", "com.whatsapp", "com.whatsapp.w4b"},
            {"telegram", "org.telegram.messenger"},
            {"instagram", "com.instagram.android"},
            {"youtube music", "com.google.android.apps.youtube.music"},
            {"youtube", "com.google.android.youtube"},
            {"google maps", "com.google.android.apps.maps"},
            {"maps", "com.google.android.apps.maps"},
            {"mapas", "com.google.android.apps.maps"},
            {"gmail", "com.google.android.gm"},
            {"correo", "com.google.android.gm", "com.samsung.android.email.provider"},
            {"google photos", "com.google.android.apps.photos"},
            {"fotos", "com.google.android.apps.photos", "com.sec.android.gallery3d"},
            {"galeria", "com.sec.android.gallery3d", "com.google.android.apps.photos", "com.miui.gallery"},
            {"camara", "com.android.camera", "com.google.android.GoogleCamera", "com.sec.android.app.camera"},
            {"camera", "com.android.camera", "com.google.android.GoogleCamera", "com.sec.android.app.camera"},
            {"calendario", "com.google.android.calendar", "com.samsung.android.calendar"},
            {"calendar", "com.google.android.calendar"},
            {"keep", "com.google.android.keep"},
            {"notas", "com.google.android.keep", "com.samsung.android.app.notes"},
            {"reloj", "com.google.android.deskclock", "com.sec.android.app.clockpackage"},
            {"alarma", "com.google.android.deskclock", "com.sec.android.app.clockpackage"},
            {"calculadora", "com.google.android.calculator", "com.sec.android.app.popupcalculator", "com.android.calculator2"},
            {"calculator", "com.google.android.calculator", "com.android.calculator2"},
            {"ajustes", "com.android.settings"},
            {"configuracion", "com.android.settings"},
            {"settings", "com.android.settings"},
            {"archivos", "com.google.android.apps.nbu.files", "com.sec.android.app.myfiles", "com.android.documentsui"},
            {"play store", "com.android.vending"},
            {"tienda", "com.android.vending"},
            {"telefono", "com.google.android.dialer", "com.samsung.android.dialer"},
            {"contactos", "com.google.android.contacts", "com.samsung.android.app.contacts"},
            {"mensajes", "com.google.android.apps.messaging", "com.samsung.android.messaging"},
            {"tiktok", "com.zhiliaoapp.musically", "com.ss.android.ugc.trill"},
            {"twitter", "com.twitter.android"},
            {"x", "com.twitter.android"},
            {"facebook", "com.facebook.katana"},
            {"netflix", "com.netflix.mediaclient"},
            {"discord", "com.discord"},
            {"signal", "org.thoughtcrime.securesms"},
            {"uber", "com.ubercab"},
            {"cabify", "com.cabify.rider"},
            {"amazon", "com.amazon.mShop.android.shopping"},
            {"wallapop", "com.wallapop"},
    };

    // ------------------------------------------------------------------
    // Helpers de tiempo ("20 minutos", "a las 23:50", "dentro de 2 horas")
    // ------------------------------------------------------------------
    static int durationSeconds(String q) {
        // Adds the first hours, minutes and seconds amounts found, each counted once: "1 hora y 30
        // minutos" gives 5400. Only when nothing matched does "media hora" count as 1800, and
        // after that a lone first number counts as minutes, so "dentro de 20" gives 1200. Without
        // any number the result is 0.
        int total = 0;
        Matcher h = Pattern.compile("(\\d+)\\s*(h|horas?)\\b").matcher(q);
        if (h.find()) {
            total += Integer.parseInt(h.group(1)) * 3600;
        }
        // The alternatives try "m" first; when more letters follow, \b fails and the regex
        // backtracks to "min", "mins" or "minutos", so "20 minutos" and "20m" both read as 20.
        Matcher m = Pattern.compile("(\\d+)\\s*(m|min|mins|minutos?)\\b").matcher(q);
        if (m.find()) {
            total += Integer.parseInt(m.group(1)) * 60;
        }
        Matcher s = Pattern.compile("(\\d+)\\s*(s|seg|segs|segundos?)\\b").matcher(q);
        if (s.find()) {
            total += Integer.parseInt(s.group(1));
        }
        if (total == 0 && q.contains("media hora")) {
            total = 1800;
        }
        if (total == 0) { // "dentro de 20" → minutos
            Matcher n = Pattern.compile("(\\d+)").matcher(q);
            if (n.find()) {
                total = Integer.parseInt(n.group(1)) * 60;
            }
        }
        return total;
    }

    // Devuelve {hora, minuto} de la petición, o null. Acepta "a las 23:50",
    // "a las 7 y media de la tarde", "en 20 minutos", "dentro de 2 horas".
    static int[] clockTime(String q) {
        // Relativo: en/dentro de X → ahora + X
        if (Pattern.compile("\\b(en|dentro de)\\s+\\d+\\s*(h|horas?|m|min|minutos?)\\b").matcher(q).find()) {
            // A relative phrase such as "en 20 minutos" or "dentro de 2 horas" is added to the
            // current time, and Calendar rolls past midnight: at 23:50, "en 20 minutos" gives {0,
            // 10}.
            int secs = durationSeconds(q);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.SECOND, secs);
            return new int[]{c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
        }
        int hour = -1;
        int minute = 0;
        // First looks for an explicit time with ':', '.' or 'h' and two-digit minutes, as in
        // "23:50", "7.30" or "7h30". Otherwise it looks for "a" or "para" followed by "la" or
        // "las", an hour, and an optional "y media" (30) or "y cuarto" (15).
        Matcher h = Pattern.compile("\\b(\\d{1,2})\\s*[:.h]\\s*(\\d{2})\\b").matcher(q);
        if (h.find()) {
            hour = Integer.parseInt(h.group(1));
            minute = Integer.parseInt(h.group(2));
        } else {
            Matcher h2 = Pattern.compile("\\b(?:a|para)\\s+las?\\s+(\\d{1,2})(?:\\s+y\\s+(media|cuarto))?").matcher(q);
            if (h2.find()) {
                hour = Integer.parseInt(h2.group(1));
                if ("media".equals(h2.group(2))) {
                    minute = 30;
                } else if ("cuarto".equals(h2.group(2))) {
                    minute = 15;
                }
            }
        }
        // No hour found, or an hour outside 0..23, gives null.
        if (hour < 0 || hour > 23) {
            return null;
        }
        // "tarde", "noche" or "pm" add 12 to hours below 12, so 8 becomes 20; the modulo keeps the
        // result within 0..23.
        if (q.matches(".*\\b(tarde|noche|pm)\\b.*") && hour < 12) {
            hour += 12; // "a las 8 de la tarde"
        }
        return new int[]{hour % 24, minute};
    }

    private static String batteryStatus(Activity activity) {
        try {
            // Reads the charge percent and the charging flag from the battery service. A missing
            // service or any exception gives the fixed failure message.
            BatteryManager bm = (BatteryManager) activity.getSystemService(Activity.BATTERY_SERVICE);
            if (bm != null) {
                int percent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                boolean charging = bm.isCharging();
                return "Te queda un " + percent + " % de batería" + (charging ? " y está cargando." : ".");
            }
        } catch (Exception ignored) {
        }
        return "No pude leer la batería.";
    }

    private static int parseInt(String s, int fallback) {
        try {
            // Trims before parsing, so " 7 " reads as 7; null, empty or non-numeric text gives the
            // fallback.
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String createNote(Activity activity, String text) {
        String safe = text == null ? "" : text;
        // The text goes first to the notes package. If that can't open, a chooser lets the user
        // pick any app that accepts plain text. Null text is sent as "".
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, safe);
        i.setPackage("com.google.android.keep");
        try {
            activity.startActivity(i);
            return "";
        } catch (Exception e) {
            Intent generic = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, safe);
            activity.startActivity(Intent.createChooser(generic, "Guardar nota"));
            return "Elige dónde guardar la nota.";
        }
    }

    private static String openCamera(Activity activity) {
        try {
            // Opens the still-image camera. If no app handles it, the "camara" lookup in
            // tryOpenAppByName runs and its result is ignored, so this action never returns a
            // message.
            activity.startActivity(new Intent(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
        } catch (Exception e) {
            tryOpenAppByName(activity, "camara");
        }
        return "";
    }
}
