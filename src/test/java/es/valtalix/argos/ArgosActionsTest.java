/*
 * Drives ArgosActions both through the chat and by direct calls, and checks the intents, device
 * settings and replies that each action produces. Most tests send text with send or call run. They
 * then drain started activities with next, or with opened in start order, and compare them against
 * expected action, data and package strings. A contacts provider defined here, and notifications
 * posted straight into an ArgosNotificationListener built here, supply the data for calling,
 * messaging and reading messages. withContacts and grantNotificationAccess must run before the
 * action that needs them. The remaining tests call parse, fromUserIntent, clockTime,
 * durationSeconds, isWebUrl and tryOpenAppByName directly to pin down their rules.
 */
package es.valtalix.argos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public class ArgosActionsTest extends PhoneTestBase {

    /**
     * Turns every activity started so far, as ArgosConsole.inOrder yields them from next, into
     * "action data package" strings. A missing data or package prints as null, so "VIEW spotify:
     * null" means no package was set.
     */
    private List<String> opened() {
        List<String> all = new ArrayList<>();
        for (Intent i : ArgosConsole.inOrder(this::next)) all.add(i.getAction() + " " + i.getDataString() + " " + i.getPackage());
        return all;
    }

    @Test
    public void answerMarkersRunTheirDeviceActions() throws Exception {
        // Registers camera "0" with a flash, so the flashlight marker has a torch to switch on;
        // the torch check below reads its mode.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", flash);
        // The expected list below leaves out the markers that only change the device or only
        // reply: the javascript link, volume, brightness, flashlight, media and battery. A
        // reminder dated far ahead becomes a calendar insert rather than an alarm.
        send("Hecho <<<ACTION:web_search|q=gatos>>><<<ACTION:open_url|url=https://argos.example/ayuda>>>"
                + "<<<ACTION:open_url|url=javascript:alert(1)>>><<<ACTION:play_audio|url=https://radio.example/en-directo>>>"
                + "<<<ACTION:set_alarm|hour=7|minute=30>>><<<ACTION:set_timer|seconds=90>>>"
                + "<<<ACTION:set_reminder|message=Dentista|date=2099-01-02|hour=10>>><<<ACTION:set_volume|percent=40>>>"
                + "<<<ACTION:dark_mode>>><<<ACTION:brightness|level=50>>><<<ACTION:flashlight|state=on>>>"
                + "<<<ACTION:media|cmd=pause>>><<<ACTION:settings|page=bluetooth>>><<<ACTION:wifi>>><<<ACTION:bluetooth>>>"
                + "<<<ACTION:create_note|text=Pan>>><<<ACTION:battery_status>>><<<ACTION:camera>>>"
                + "<<<ACTION:spotify_search|q=Queen>>><<<ACTION:spotify_play|q=Abba>>><<<ACTION:spotify_open>>>"
                + "<<<ACTION:email|to=ana@correo.es|subject=Hola>>><<<ACTION:call|contact=600 123 456>>>"
                + "<<<ACTION:maps_directions|destination=Madrid>>><<<ACTION:maps_nearby|q=farmacia>>><<<ACTION:maps_me>>>");
        // spotify_play opens the same search as spotify_search. The call marker dials rather than
        // calls, with the spaces stripped from the number, because call permission is not granted;
        // that is also why the call permission is requested below.
        assertEquals(List.of(
                "android.intent.action.VIEW https://www.google.com/search?q=gatos null",
                "android.intent.action.VIEW https://argos.example/ayuda null",
                "android.intent.action.VIEW https://radio.example/en-directo null",
                "android.intent.action.SET_ALARM null null",
                "android.intent.action.SET_TIMER null null",
                "android.intent.action.INSERT content://com.android.calendar/events null",
                "android.settings.DARK_THEME_SETTINGS null null",
                "android.settings.BLUETOOTH_SETTINGS null null",
                "android.settings.panel.action.WIFI null null",
                "android.settings.BLUETOOTH_SETTINGS null null",
                "android.intent.action.SEND null com.google.android.keep",
                "android.media.action.STILL_IMAGE_CAMERA null null",
                "android.intent.action.VIEW spotify:search:Queen null",
                "android.intent.action.VIEW spotify:search:Abba null",
                "android.intent.action.VIEW spotify: null",
                "android.intent.action.SENDTO mailto:ana@correo.es null",
                "android.intent.action.DIAL tel:600123456 null",
                "android.intent.action.VIEW google.navigation:q=Madrid com.google.android.apps.maps",
                "android.intent.action.VIEW geo:0,0?q=farmacia com.google.android.apps.maps",
                "android.intent.action.VIEW https://www.google.com/maps null"), opened());
        // The marker-free text comes back from the backend first. The replies of the markers that
        // report something are then joined into one message, in marker order.
        assertTrue(chat().endsWith("Argos: Me has dicho: «Hecho».\nArgos: No abro ese enlace: no es una dirección web."
                + " Confirma el recordatorio en el calendario. Te abro el ajuste del tema: actívalo en modo oscuro con un toque."
                + " Te queda un 80 % de batería. Pulsa llamar. Si me das permiso de llamadas, la próxima vez llamaré directamente.\n"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // percent=40 sets the music stream to 40 % of its maximum, rounded; with a maximum of 15,
        // for example, that is round(6.0) = 6.
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.4f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // level=50 lands on 128 of the 0–255 brightness scale, matching 255 × 0.5 = 127.5 rounded
        // up.
        assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // maps_me still opens the maps web page, but it also toasts that location is off.
        assertEquals("Activa la ubicación para ver dónde estás", toast());
    }

    // ---------------------------------------------------------------- contacts and messages

    /** The phone's contacts, for ContactsContract's phone query. */
    public static class Contacts extends ContentProvider {
        /**
         * Returns the same four rows for any query and ignores where, args and order, so all name
         * matching happens in ArgosActions. Rows fill columns by position, so the caller must ask
         * for exactly two columns: name, then number.
         */
        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            // The rows cover each matching rule: a name that only starts with a shorter one, a
            // whole-word match, a name that a shorter query is a prefix of, and a family word with
            // an emoji and an international number.
            for (String[] row : new String[][] {{"Anabel Ruiz", "611 000 001"}, {"Ana García", "600 333 444"},
                    {"Juana", "611 000 002"}, {"Mamá ❤", "+34 600 111 222"}}) c.addRow(row);
            return c;
        }

        /**
         * The write methods do nothing, because the tests only read contacts.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Must run before the action under test. Without it phoneFor finds no names, as the first
     * assertion of the matching test shows.
     */
    private void withContacts() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /**
     * One listener instance per test, built and created by Robolectric; notify calls it directly
     * instead of going through the notification manager.
     */
    private final ArgosNotificationListener listener = Robolectric.buildService(ArgosNotificationListener.class).create().get();

    /**
     * Posts a notification from the messaging package as if the system delivered it. With canReply
     * it carries a "Responder" action whose RemoteInput key is "text"; the reading test treats a
     * notification without this action as not being a message.
     */
    private void notify(String from, String text, boolean canReply) {
        Notification.Builder n = new Notification.Builder(app, "chats").setContentTitle(from).setContentText(text);
        if (canReply) {
            // FLAG_MUTABLE lets the RemoteInput results be filled into the broadcast when the
            // reply fires; that broadcast is what the reply test reads back.
            n.addAction(new Notification.Action.Builder(null, "Responder", PendingIntent.getBroadcast(app, 0,
                    new Intent("reply"), PendingIntent.FLAG_MUTABLE)).addRemoteInput(new RemoteInput.Builder("text").build()).build());
        }
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0,
                n.build(), Process.myUserHandle(), null, 0));
    }

    /**
     * Grants listener access to the component that ArgosNotificationListener.component returns.
     * Without it, read_messages answers with instructions and opens the listener settings instead
     * of reading.
     */
    private void grantNotificationAccess() {
        shadowOf(app.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(ArgosNotificationListener.component(app), true);
    }

    /**
     * Parses the markers and runs them on the activity with a null third argument. It returns the
     * reply text that executeAll builds, so tests can assert that text without going through the
     * chat.
     */
    private String run(String markers) {
        return ArgosActions.executeAll(activity, ArgosActions.parse(markers), null);
    }

    @Test
    public void aCallToAContactDialsTheNumberFromThePhonesContacts() throws Exception {
        withContacts();
        send("<<<ACTION:call|contact=mamá>>>");
        // The spoken name matches the contact listed with a heart emoji, and the dialed number
        // keeps its + while its spaces are dropped.
        assertEquals("tel:+34600111222", next().getDataString());
    }

    @Test
    public void contactNamesMatchWholeNamesFirstThenFamilyWordsAndPartsOfNames() {
        // With no contacts provider, a name finds nothing. A phone number is still returned as is,
        // with its spaces stripped.
        assertNull(ArgosActions.phoneFor(activity, "Ana"));
        assertEquals("+34600123456", ArgosActions.phoneFor(activity, "+34 600 12 34 56"));
        withContacts();
        // The leading "a" is ignored, and the whole-word match wins over the contact whose name
        // only starts with "Ana".
        assertEquals("600333444", ArgosActions.phoneFor(activity, "a Ana"));
        // "mi madre" reaches the contact saved under the family word.
        assertEquals("+34600111222", ArgosActions.phoneFor(activity, "mi madre"));
        // No whole name equals "juan", so the name it is the start of is used instead.
        assertEquals("611000002", ArgosActions.phoneFor(activity, "juan"));
        assertNull(ArgosActions.phoneFor(activity, "Pedro"));
    }

    @Test
    public void aMessageIsAnsweredThroughTheSendersNotification() throws Exception {
        // With access granted and a reply-capable notification from the sender, whatsapp_send
        // answers through that notification. The short name "Ana" matches the first word of the
        // notification title.
        grantNotificationAccess();
        notify("Ana García", "¿Cenamos?", true);
        send("<<<ACTION:whatsapp_send|contact=Ana|message=Sí, a las 9>>>");
        assertTrue(chat().endsWith("Argos: Enviado a Ana: «Sí, a las 9».\n"));
        // The first broadcast is the reply action firing; its RemoteInput results hold the message
        // under the "text" key set in notify.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("Sí, a las 9", RemoteInput.getResultsFromIntent(sent).getCharSequence("text").toString());
    }

    @Test
    public void withoutAReplyActionMessagesGoBySmsTelegramOrWhatsapp() {
        withContacts();
        // With no reply notification, SMS opens the composer with the contact's number in smsto:
        // and the message as sms_body. An unknown contact opens an empty smsto: so the user can
        // choose.
        assertEquals("Revisa el SMS y pulsa enviar.", run("<<<ACTION:send_message|app=sms|contact=Ana|message=Hola>>>"));
        Intent sms = next();
        assertEquals("smsto:600333444 Hola", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
        assertEquals("No encontré a Pedro en tus contactos: elige el destinatario.",
                run("<<<ACTION:send_message|app=sms|contact=Pedro|message=Hola>>>"));
        assertEquals("smsto:", next().getDataString());
        // Telegram only receives its package, so the user picks the chat there.
        assertEquals("Elige a Ana en Telegram.", run("<<<ACTION:send_message|app=telegram|contact=Ana|message=Hola>>>"));
        assertEquals("org.telegram.messenger", next().getPackage());
        assertEquals("Mensaje listo para Ana: pulsa enviar en WhatsApp.", run("<<<ACTION:whatsapp_send|contact=Ana|message=Hola>>>"));
        // The number is sent in international form without + or spaces, so here 600 333 444
        // becomes 34600333444. The last case shows that send_message with no app goes to WhatsApp.
        assertEquals("https://api.whatsapp.com/send?phone=34600333444&text=Hola", next().getDataString());
        assertEquals("No encontré a Pedro en tus contactos: elígelo en WhatsApp.",
                run("<<<ACTION:send_message|contact=Pedro|message=Hola>>>"));
        assertEquals("com.whatsapp", next().getPackage());
    }

    @Test
    public void readMyMessagesListsTheLastMessagesOfAContact() throws Exception {
        // Only the notifications whose title matches the contact are listed, each as "title:
        // text".
        grantNotificationAccess();
        notify("Ana García", "¿Cenamos?", true);
        notify("Luis", "Llego tarde", false);
        send("<<<ACTION:read_messages|contact=Ana>>>");
        assertTrue(chat().endsWith("Argos: Tus últimos mensajes de Ana:\n• Ana García: ¿Cenamos?\n"));
    }

    @Test
    public void readMyMessagesKeepsOnlyMessagingNotificationsAndSaysWhyItCannotRead() {
        // Without access, the reply explains how to enable it and opens the notification listener
        // settings. With access but nothing received yet, it says there are no messages.
        assertTrue(run("<<<ACTION:read_messages>>>").startsWith("Para leer tus mensajes, activa «Argos IA» en Acceso a notificaciones"));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, next().getAction());
        grantNotificationAccess();
        assertEquals("No tengo mensajes recientes. Solo puedo leer los que han llegado como notificación desde que"
                + " activaste el acceso.", run("<<<ACTION:read_messages>>>"));
        // The third is no messaging app's: no reply action, no message category.
        for (int i = 1; i <= 8; i++) notify("Luis", "Mensaje " + i, i != 3);
        // Of the eight notifications, the third is skipped and seven remain. Only the last five, 4
        // to 8, are listed, oldest first.
        assertEquals("Tus últimos mensajes:\n• Luis: Mensaje 4\n• Luis: Mensaje 5\n• Luis: Mensaje 6\n• Luis: Mensaje 7"
                + "\n• Luis: Mensaje 8", run("<<<ACTION:read_messages>>>"));
        // A contact filter that matches nothing gets its own empty reply, which names the contact.
        assertEquals("No tengo mensajes recientes de Ana. Solo puedo leer los que han llegado como notificación desde"
                + " que activaste el acceso.", run("<<<ACTION:read_messages|contact=Ana>>>"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void parseRenamesTheBackendsActionsToTheLocalOnes() {
        // Type names are lowercased and renamed, and keys and values are trimmed, with keys
        // lowercased. set_volume becomes volume with percent also copied to level. dark_mode
        // becomes theme with mode=dark. whatsapp_send becomes send_message with app=whatsapp. Only
        // the first "=" splits key from value, so the message keeps "a=b".
        List<ArgosActions.ParsedAction> a = ArgosActions.parse("Vale <<<ACTION:SET_VOLUME| Percent = 40 >>>"
                + "<<<ACTION:dark_mode>>><<<ACTION:whatsapp_send|contact=Ana|message=a=b>>>");
        assertEquals("volume {level=40, percent=40}", show(a.get(0)));
        assertEquals("theme {mode=dark}", show(a.get(1)));
        assertEquals("send_message {app=whatsapp, contact=Ana, message=a=b}", show(a.get(2)));
        // stripActions removes the markers and drops the trailing space that is left behind.
        assertEquals("Vale", ArgosActions.stripActions("Vale <<<ACTION:dark_mode>>>"));
    }

    /**
     * The TreeMap sorts the params, so the printed form does not depend on the order of the
     * action's map.
     */
    private static String show(ArgosActions.ParsedAction a) {
        return a.type + " " + new TreeMap<>(a.params);
    }

    /**
     * Shows the first action that fromUserIntent finds, or "" when it leaves the text to the
     * backend.
     */
    private static String local(String message) {
        List<ArgosActions.ParsedAction> a = ArgosActions.fromUserIntent(message, null);
        return a.isEmpty() ? "" : show(a.get(0));
    }

    @Test
    public void userIntentFindsPhoneCommandsAndLeavesQuestionsToTheBackend() {
        // Questions and small talk get no local action, even when they name a phone feature.
        // Commands do: a bare number is a volume level, words give a direction, "7 y media de la
        // tarde" is 19:30, and "5 minutos" is 300 seconds.
        assertEquals("", local("¿Qué es el volumen?"));
        assertEquals("", local("Cuéntame un chiste"));
        assertEquals("volume {level=30}", local("Pon el volumen al 30"));
        assertEquals("volume {dir=mute}", local("Silencio"));
        assertEquals("volume {dir=down}", local("Baja el volumen"));
        assertEquals("volume {dir=up}", local("Sube el volumen"));
        assertEquals("theme {mode=dark}", local("Modo oscuro"));
        assertEquals("theme {mode=light}", local("Pon el tema claro"));
        assertEquals("flashlight {state=off}", local("Apaga la linterna"));
        assertEquals("flashlight {state=on}", local("Enciende la linterna"));
        assertEquals("set_timer {seconds=300}", local("Temporizador de 5 minutos"));
        assertEquals("set_alarm {hour=19, minute=30}", local("Alarma a las 7 y media de la tarde"));
        assertEquals("open_app {name=Spotify}", local("Abre la app de Spotify"));
    }

    @Test
    public void timesAndDurationsAreReadFromSpanishPhrases() {
        // clockTime returns {hour, minute}. "de la tarde" turns 8 into 20:00, and "9 y cuarto de
        // la noche" becomes 21:15. An hour of 25 gives null.
        assertArrayEquals(new int[] {23, 50}, ArgosActions.clockTime("a las 23:50"));
        assertArrayEquals(new int[] {20, 0}, ArgosActions.clockTime("a las 8 de la tarde"));
        assertArrayEquals(new int[] {21, 15}, ArgosActions.clockTime("para las 9 y cuarto de la noche"));
        assertNull(ArgosActions.clockTime("a las 25"));
        // The expected time for "en 20 minutos" is the current time plus 20 minutes, read from the
        // same clock.
        Calendar in20 = Calendar.getInstance();
        in20.add(Calendar.MINUTE, 20);
        assertArrayEquals(new int[] {in20.get(Calendar.HOUR_OF_DAY), in20.get(Calendar.MINUTE)},
                ArgosActions.clockTime("despiertame en 20 minutos"));
        // durationSeconds adds up the parts: 1 hora y 30 minutos = 3600 + 1800 = 5400, 2 min 10 s
        // = 130, and media hora = 1800. A bare number counts as minutes, so 20 gives 1200.
        assertEquals(5400, ArgosActions.durationSeconds("1 hora y 30 minutos"));
        assertEquals(130, ArgosActions.durationSeconds("2 min 10 s"));
        assertEquals(1800, ArgosActions.durationSeconds("media hora"));
        assertEquals(1200, ArgosActions.durationSeconds("dentro de 20"));
    }

    @Test
    public void onlyWebLinksWithAHostAreOpened() {
        // Surrounding spaces, a port, a query and a fragment are accepted. Null, other schemes, an
        // empty host, user info before the host and inner spaces are refused.
        assertTrue(ArgosActions.isWebUrl(" https://argos.example/a?b=1#c "));
        assertTrue(ArgosActions.isWebUrl("http://localhost:8080"));
        for (String bad : new String[] {null, "javascript:alert(1)", "file:///sdcard/a", "ftp://argos.example",
                "https://", "https://user@evil.example/", "https://a.es/ b", "intent://scan/#Intent;end"}) {
            assertFalse(bad, ArgosActions.isWebUrl(bad));
        }
    }

    /**
     * Adds a launcher activity with the given label, so the package manager can find the app by
     * that label.
     */
    private void install(String label, String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void appsOpenByTheirLabelOrAKnownPackage() throws Exception {
        install("Opera", "com.opera.browser");
        install("Opera GX", "com.opera.gx");
        install("Maps", "com.google.android.apps.maps");
        // The longest installed label contained in the phrase wins, so "Opera GX" beats "Opera".
        // "mapas" reaches the maps package, whose label differs. A name not installed returns
        // false and starts nothing.
        assertTrue(ArgosActions.tryOpenAppByName(activity, "el navegador Opera GX"));
        assertEquals("com.opera.gx", next().getPackage());
        assertTrue(ArgosActions.tryOpenAppByName(activity, "Opera"));
        assertEquals("com.opera.browser", next().getPackage());
        assertTrue(ArgosActions.tryOpenAppByName(activity, "mapas"));
        assertEquals("com.google.android.apps.maps", next().getPackage());
        assertFalse(ArgosActions.tryOpenAppByName(activity, "Telegram"));
        assertNull(next());
        // In the chat, an app that is not installed leads to a store search for its name.
        send("abre Spotify");
        assertEquals("market://search?q=Spotify", next().getDataString());
    }

    @Test
    public void aReminderWithinTwentyHoursIsAnAlarmAndLaterACalendarEvent() {
        // A reminder 19 hours ahead becomes an alarm and one 21 hours ahead becomes a calendar
        // insert, on either side of the 20-hour limit the test name gives; %tF writes the date as
        // yyyy-MM-dd.
        for (int hours : new int[] {19, 21}) {
            Calendar at = Calendar.getInstance();
            at.add(Calendar.HOUR_OF_DAY, hours);
            run(String.format("<<<ACTION:set_reminder|message=Pastilla|date=%tF|hour=%d|minute=%d>>>",
                    at, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
            Intent i = next();
            assertEquals(hours == 19 ? AlarmClock.ACTION_SET_ALARM : Intent.ACTION_INSERT, i.getAction());
        }
    }
}
