/*
 * Drives MainActivity from standard input inside a JUnit test, which main runs through JUnitCore
 * so that Robolectric provides the Android framework. run starts the backend and stores its
 * address before open builds the activity, because onCreate reads that setting through
 * ArgosApi.init. Each input line becomes a tap or type call; settle then waits for the app's
 * threads and main looper, and show prints only what changed since its last call, tracked by
 * counters and last-shown strings kept in fields. A pending permission request is held in
 * permissionAsked until a Permitir or Denegar line answers it.
 */
package es.valtalix.argos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import backend.ArgosBackend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Argos IA on Robolectric, which plays Android, its host, here. It starts the backend
 * stand-in on a free port of this machine, points api_url at it and opens MainActivity. Each
 * line of standard input is what a person does: «[Texto]» taps the button, list item or
 * permission answer with that text; any other line is typed into the dialog's field, or sent in
 * the chat. After each line it prints what the person sees: chat lines, toasts, dialogs,
 * permission requests and what the app asked Android to open or start.
 */
@RunWith(RobolectricTestRunner.class)
public class ArgosConsole {

    /**
     * Running the test through JUnitCore lets the Robolectric runner set up the Android
     * environment; failure traces go to stderr, and the exit code is 0 only when the test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ArgosConsole.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Robolectric's application for this run; its shadow records toasts, started activities and
     * services, and granted permissions, all of which show and tap read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Counts of chat lines and toasts already printed; show prints from these indexes onward, so
     * each one appears once.
     */
    private int linesShown, toastsShown;
    /**
     * The last printed screen and dialog texts, compared so that unchanged ones are not printed
     * again.
     */
    private String screenShown = "", dialogShown = "";
    /** Android's permission screen, while it asks. */
    private Intent permissionAsked;

    @Test
    public void run() throws Exception {
        ArgosBackend backend = start();
        open();
        System.out.println("Argos IA " + BuildConfig.VERSION_NAME + ", backend de prueba en 127.0.0.1:" + backend.port());
        // Prints the first screen only after startup threads, such as the premium status request,
        // have finished.
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines print nothing and trigger no settle or show.
            if (line.isEmpty()) continue;
            System.out.println("\n> " + line);
            // Only a whole line in brackets is a tap: «[Ajustes]» taps the label Ajustes, while
            // «[Ajustes» lacks the closing bracket and is typed as text.
            if (line.startsWith("[") && line.endsWith("]")) tap(line.substring(1, line.length() - 1));
            else type(line);
            settle();
            show();
        }
        // Reached only after standard input ends.
        backend.stop();
    }

    /** Starts the backend stand-in on a free port and points the app's api_url setting at it. */
    ArgosBackend start() throws IOException {
        // The port actually used is read back from port() rather than assumed.
        ArgosBackend backend = ArgosBackend.start(0);
        // commit writes synchronously, so the URL is stored before open creates MainActivity,
        // whose onCreate reads it through ArgosApi.init.
        app.getSharedPreferences(ArgosApi.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ArgosApi.KEY_URL, "http://127.0.0.1:" + backend.port()).commit();
        return backend;
    }

    /** Opens the app as its launcher icon does, and lets its start finish. */
    MainActivity open() throws InterruptedException {
        // The phone's battery, which Robolectric leaves unset.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // setup moves the activity through create, start and resume, so onCreate's threads and its
        // permission request begin here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Lets the app's threads and UI work finish (10 s at most). */
    void settle() throws InterruptedException {
        // Ten-second deadline: a thread that never ends makes settle give up instead of hanging
        // the console.
        long until = System.currentTimeMillis() + 10_000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            // idle runs the main looper's queued tasks, including runOnUiThread callbacks posted
            // by the app's network threads.
            main.idle();
            // The sleep gives background threads time to post their results before the loop checks
            // again.
            Thread.sleep(50);
        } while ((appThreadRunning() || !main.isIdle()) && System.currentTimeMillis() < until);
    }

    private static boolean appThreadRunning() {
        // The app starts its background work on plain, unnamed threads.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("Thread-\\d+"));
    }

    private void show() {
        LinearLayout chat = chat();
        // The chat subtree is skipped, so the screen text stays the same as messages arrive; chat
        // lines are printed one at a time below.
        String screen = texts(activity.getWindow().getDecorView(), chat);
        if (!screen.equals(screenShown)) System.out.println("Pantalla:" + (screenShown = screen));
        for (; linesShown < chat.getChildCount(); linesShown++) {
            // Each chat child is a TextView added by MainActivity.addLine, so the cast holds.
            System.out.println("  " + ((TextView) chat.getChildAt(linesShown)).getText());
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast's text is read from its shadow's field by reflection.
            System.out.println("Aviso: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        // inOrder drains the recorded Intents, so each started activity or permission request is
        // printed only once.
        for (Intent i : inOrder(shadowOf(app)::getNextStartedActivity)) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                System.out.println("Android abre: " + describe(i));
                continue;
            }
            // Kept so that a later [Permitir] or [Denegar] can send the result back to the
            // activity.
            permissionAsked = i;
            System.out.println("Android pregunta: ¿permitir a Argos IA "
                    + Arrays.toString(i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + "? [Permitir] [Denegar]");
        }
        for (Intent i : inOrder(shadowOf(app)::getNextStartedService)) System.out.println("Android arranca: " + describe(i));
        for (Intent i : inOrder(shadowOf(app)::getNextStoppedService)) System.out.println("Android para: " + describe(i));
        Dialog d = dialog();
        String text = d == null ? "" : describe(d);
        // dialogShown resets to empty whenever no dialog is showing, so reopening the same dialog
        // prints it again.
        if (!text.isEmpty() && !text.equals(dialogShown)) System.out.println("Diálogo:" + text);
        dialogShown = text;
    }

    LinearLayout chat() {
        // Takes the first shown ScrollView in the activity's tree, which in MainActivity is
        // chatScroll, and returns its only child, the chat layout.
        return (LinearLayout) ((ScrollView) findView(activity.getWindow().getDecorView(), v -> v instanceof ScrollView)).getChildAt(0);
    }

    /** Takes the Intents that Robolectric hands back newest first, and puts them in the order asked. */
    static List<Intent> inOrder(Supplier<Intent> next) {
        List<Intent> all = new ArrayList<>();
        // Inserting at index 0 reverses the order: items handed back as C, B, A end up as A, B, C.
        for (Intent i; (i = next.get()) != null; ) all.add(0, i);
        return all;
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so it is neither printed nor searched by tap and
        // type.
        return d != null && d.isShowing() ? d : null;
    }

    static String describe(Dialog d) {
        StringBuilder b = new StringBuilder();
        // An AlertDialog is read from its shadow in reading order: title, message, list items,
        // custom view, then the neutral, negative and positive buttons. Any other dialog falls
        // back to the texts of its window.
        if (d instanceof AlertDialog) {
            ShadowAlertDialog s = shadowOf((AlertDialog) d);
            if (s.getTitle() != null) b.append(" «").append(s.getTitle()).append("»");
            if (s.getMessage() != null && s.getMessage().length() > 0) b.append("\n  ").append(s.getMessage());
            for (CharSequence item : items(d)) b.append("\n  [").append(item).append("]");
            if (s.getView() != null) b.append(texts(s.getView(), null));
            for (int which : new int[] {AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                // getButton returns null for a button that was never set; texts then returns an
                // empty string because null equals the null skip argument.
                b.append(texts(((AlertDialog) d).getButton(which), null));
            }
            return b.toString();
        }
        return texts(d.getWindow().getDecorView(), null);
    }

    private static CharSequence[] items(Dialog d) {
        // Only an AlertDialog built with items has a ListView; any other dialog, or a null one,
        // yields no items, and tap relies on this when no dialog shows.
        boolean list = d instanceof AlertDialog && ((AlertDialog) d).getListView() != null;
        return list ? shadowOf((AlertDialog) d).getItems() : new CharSequence[0];
    }

    /** The texts a person reads in a view tree (buttons in brackets, fields by their hint). */
    static String texts(View v, View skip) {
        // A hidden or skipped view contributes nothing, and neither does its subtree.
        if (v == skip || !v.isShown()) return "";
        // EditText and Button both extend TextView, so they must be tested before the TextView
        // case.
        if (v instanceof EditText) return "\n  (campo: " + ((EditText) v).getHint() + ")";
        if (v instanceof Button) return ((Button) v).getText().length() == 0 ? "" : " [" + ((Button) v).getText() + "]";
        if (v instanceof TextView) {
            return ((TextView) v).getText().length() == 0 ? "" : "\n  " + ((TextView) v).getText();
        }
        StringBuilder b = new StringBuilder();
        // A view that is neither text nor a group ends here with an empty string, because the loop
        // condition fails at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i), skip));
        }
        return b.toString();
    }

    private static String describe(Intent i) {
        // Joins the action, data, short class name, package and extras; the final replace removes
        // every «null » in the text, which drops a missing action in front of an explicit Intent.
        StringBuilder b = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) b.append(' ').append(i.getData());
        if (i.getComponent() != null) b.append(' ').append(i.getComponent().getShortClassName());
        if (i.getPackage() != null) b.append(" (").append(i.getPackage()).append(')');
        if (i.getExtras() != null) {
            for (String k : i.getExtras().keySet()) b.append(' ').append(k).append('=').append(i.getExtras().get(k));
        }
        return b.toString().replace("null ", "");
    }

    private static View findView(View v, Predicate<View> m) {
        // Depth-first search, parent before children, where the first match wins; children of a
        // hidden view are still visited, but isShown is false for them too, so they never match.
        if (v.isShown() && m.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findView(((ViewGroup) v).getChildAt(i), m);
            if (found != null) return found;
        }
        return null;
    }

    void tap(String label) {
        // Permission answers take priority only while a request is pending; otherwise Permitir and
        // Denegar are looked up like any other label.
        if (permissionAsked != null && (label.equals("Permitir") || label.equals("Denegar"))) {
            String[] asked = permissionAsked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // A new array starts at 0, which is PERMISSION_GRANTED, so only Denegar has to fill it
            // with PERMISSION_DENIED.
            int[] results = new int[asked.length];
            // Granting also updates the application shadow, so later checkSelfPermission calls
            // return granted.
            if (label.equals("Permitir")) shadowOf(app).grantPermissions(asked);
            else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            // Delivers the result Intent that Android's permission screen returns, keyed to the
            // request Intent recorded in show.
            shadowOf(activity).receiveResult(permissionAsked, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            permissionAsked = null;
            return;
        }
        // Requires an exact text match on shown TextViews and Buttons; input fields are excluded.
        Predicate<View> named = v -> v instanceof TextView && !(v instanceof EditText) && label.equals(((TextView) v).getText().toString());
        Dialog d = dialog();
        CharSequence[] items = items(d);
        for (int i = 0; i < items.length; i++) {
            // List items match by prefix: [Leer mis mensajes] taps «Leer mis mensajes: sí».
            if (items[i].toString().startsWith(label)) {
                shadowOf((AlertDialog) d).clickOnItem(i);
                return;
            }
        }
        // A shown dialog is searched before the activity, so its buttons win over a same-named
        // view behind it.
        View v = d == null ? null : findView(d.getWindow().getDecorView(), named);
        if (v == null) v = findView(activity.getWindow().getDecorView(), named);
        if (v != null) v.performClick();
        else System.out.println("(no veo «" + label + "»)");
    }

    void type(String text) {
        Dialog d = dialog();
        // When a dialog with a field is showing, the text only fills that field, and a tap such as
        // [Entrar] must follow. Otherwise the text goes into the chat input and Enviar sends it.
        View field = d == null ? null : findView(d.getWindow().getDecorView(), v -> v instanceof EditText);
        if (field != null) {
            ((EditText) field).setText(text);
            return;
        }
        ((EditText) findView(activity.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        tap("Enviar");
    }
}
