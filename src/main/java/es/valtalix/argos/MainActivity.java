/*
 * Builds its whole layout in code: a top bar, an account line, a scrolling chat and an input row.
 * Each message first goes through ArgosActions.fromUserIntent, which may run it on the phone at
 * once. Only when that finds nothing is the message posted to /chat on a new thread, with the
 * answer or error returned through runOnUiThread. The session token lives in the argos preferences
 * shared with ArgosApi, and BillingHelper reads it through currentToken. Wake-word launches carry
 * a wake extra, holding either the spoken command or nothing, in which case Android's speech
 * recognizer is opened and its first result is handled like typed text.
 */
package es.valtalix.argos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla principal: el chat con Argos, la sesión, Premium y los ajustes.
 * Las órdenes del móvil se resuelven en local; el resto va al backend y las
 * acciones de su respuesta se ejecutan aquí.
 */
public class MainActivity extends Activity implements BillingHelper.Host {

    /**
     * Stored in the same preferences file as api_url.
     */
    private static final String KEY_TOKEN = "token";
    /**
     * Request codes that let the permission and activity-result callbacks tell microphone, startup
     * and speech results apart.
     */
    private static final int REQ_PERMISSIONS = 7001, REQ_AUDIO = 7002, REQ_SPEECH = 7003;

    private LinearLayout chat;
    private ScrollView chatScroll;
    private EditText input;
    private TextView account;
    /**
     * Created in onCreate; the Premium button, 402 responses and onDestroy all use it.
     */
    private BillingHelper billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any request in this class, such as refreshPremium, so that all of them use
        // the configured base URL.
        ArgosApi.init(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.addView(button("Iniciar sesión", v -> askEmail()));
        // The lambda reads billing only when tapped, after onCreate has assigned it.
        bar.addView(button("Premium", v -> billing.showPaywall("", "")));
        bar.addView(button("Ajustes", v -> showSettings()));
        root.addView(bar);
        account = new TextView(this);
        account.setPadding(24, 8, 24, 8);
        root.addView(account);

        chat = new LinearLayout(this);
        chat.setOrientation(LinearLayout.VERTICAL);
        chatScroll = new ScrollView(this);
        chatScroll.addView(chat);
        // A height of 0 with weight 1 makes the chat fill the space between the account line and
        // the input row.
        root.addView(chatScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout compose = new LinearLayout(this);
        input = new EditText(this);
        input.setHint("Escribe a Argos…");
        compose.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        compose.addView(button("Enviar", v -> {
            String text = input.getText().toString();
            // The field is cleared before handle runs; handle ignores blank text anyway.
            input.setText("");
            handle(text);
        }));
        root.addView(compose);
        setContentView(root);
        input.requestFocus();

        billing = new BillingHelper(this, this);
        billing.restore(true);
        refreshPremium();
        WakeWordService.ensureRunning(this);
        if (!BuildConfig.PLAY_STORE) UpdateChecker.check(this, false);
        // Asks only on a fresh start, not when the activity is recreated from saved state, so
        // recreating it does not ask again.
        if (savedInstanceState == null) askPermissions();
        // An activity launched by the wake word handles its command right away.
        handleWake(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with this launch.
        setIntent(intent);
        handleWake(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shared with WakeWordService through a static field; it is true only between onResume and
        // onPause.
        WakeWordService.appVisible = true;
    }

    @Override
    protected void onPause() {
        WakeWordService.appVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        billing.end();
        super.onDestroy();
    }

    private Button button(String text, View.OnClickListener click) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setText(text);
        b.setOnClickListener(click);
        return b;
    }

    private void addLine(String text) {
        TextView line = new TextView(this);
        line.setText(text);
        line.setPadding(24, 12, 24, 12);
        line.setTextIsSelectable(true);
        chat.addView(line);
        // post defers the scroll until the new line is laid out, so fullScroll reaches it.
        chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN));
    }

    /** Una línea de Argos en el chat, si tiene algo que decir. */
    private void say(String text) {
        if (text != null && !text.isEmpty()) addLine("Argos: " + text);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    // ---------------------------------------------------------------- chat

    /** Un mensaje del usuario: orden del móvil en local o pregunta al backend. */
    private void handle(String message) {
        // Null or whitespace-only input does nothing, not even a chat line.
        String text = message == null ? "" : message.trim();
        if (text.isEmpty()) return;
        addLine("Tú: " + text);
        // Read once and passed both to the local parse and to the handling of the backend's reply.
        Location location = lastLocation();
        List<ArgosActions.ParsedAction> local = ArgosActions.fromUserIntent(text, location);
        // Local actions run without the backend and need no session.
        if (!local.isEmpty()) {
            say(ArgosActions.executeAll(this, local, location));
            return;
        }
        // The token is read on the UI thread before the worker thread starts.
        String token = currentToken();
        new Thread(() -> {
            try {
                JSONObject answer = ArgosApi.post("/chat", token, new JSONObject().put("message", text));
                runOnUiThread(() -> showReply(answer.optString("reply", ""), location));
            } catch (ArgosApi.ApiException e) {
                runOnUiThread(() -> {
                    // A 402 opens the paywall with the feature and message from the error body.
                    // Any other error is said in the chat, such as «No hay conexión con el
                    // servidor de Argos.» for status 0.
                    if (e.status == 402) billing.showPaywall(e.body.optString("feature", ""), e.body.optString("message", ""));
                    else say(e.getMessage());
                });
            } catch (JSONException ignored) { }
        }).start();
    }

    private void showReply(String reply, Location location) {
        // Shows the reply without its action part, then runs the actions that parse reads from the
        // same text.
        say(ArgosActions.stripActions(reply));
        List<ArgosActions.ParsedAction> actions = ArgosActions.parse(reply);
        for (ArgosActions.ParsedAction a : actions) {
            // image actions also open a view of the URL built from their prompt, in addition to
            // being passed to executeAll with the rest.
            if ("image".equals(a.type)) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(ArgosActions.imagePollinationsUrl(a.params.get("prompt")))));
            }
        }
        say(ArgosActions.executeAll(this, actions, location));
    }

    private Location lastLocation() {
        // Either fine or coarse permission is enough; with neither, null is returned and no
        // provider is asked.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            // Keeps the newest fix across enabled providers: gps at time 100 and network at time
            // 250 give network's fix.
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    // ---------------------------------------------------------------- cuenta y Premium

    @Override
    public String currentToken() {
        // null until someone logs in; ArgosApi then sends no Authorization header.
        return getSharedPreferences(ArgosApi.PREFS, MODE_PRIVATE).getString(KEY_TOKEN, null);
    }

    @Override
    public void onPremiumChanged() {
        refreshPremium();
    }

    private void refreshPremium() {
        String token = currentToken();
        new Thread(() -> {
            try {
                // A failed status request leaves PremiumState as it was, and the label below is
                // still updated.
                PremiumState.update(this, ArgosApi.getObject("/premium/status", token));
            } catch (ArgosApi.ApiException ignored) { }
            // Premium takes priority over the token check; a token without Premium shows Cuenta
            // gratuita.
            runOnUiThread(() -> account.setText(PremiumState.isPremium() ? "★ Argos Premium"
                    : token == null ? "Sin sesión" : "Cuenta gratuita"));
        }).start();
    }

    private void askEmail() {
        EditText email = new EditText(this);
        email.setHint("tu@correo.es");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new AlertDialog.Builder(this)
                .setTitle("Iniciar sesión")
                .setView(email)
                .setPositiveButton("Entrar", (d, w) -> login(email.getText().toString().trim()))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void login(String email) {
        new Thread(() -> {
            try {
                JSONObject answer = ArgosApi.post("/auth/login", null, new JSONObject().put("email", email));
                // Replaces any earlier token. A response without a token field throws
                // JSONException, which is shown as a toast.
                getSharedPreferences(ArgosApi.PREFS, MODE_PRIVATE).edit()
                        .putString(KEY_TOKEN, answer.getString("token")).apply();
                runOnUiThread(() -> {
                    toast("Sesión iniciada: " + email);
                    refreshPremium();
                });
            } catch (ArgosApi.ApiException | JSONException e) {
                runOnUiThread(() -> toast(e.getMessage()));
            }
        }).start();
    }

    // ---------------------------------------------------------------- ajustes

    private void showSettings() {
        // Both states are read when the dialog opens, so each item toggles from the value it
        // displays.
        boolean wake = WakeWordService.isEnabled(this);
        boolean messages = ArgosNotificationListener.componentOn(this);
        String[] items = {
                "Escuchar «Hey Argos»: " + (wake ? "sí" : "no"),
                "Leer mis mensajes: " + (messages ? "sí" : "no"),
                "Buscar actualizaciones"};
        new AlertDialog.Builder(this)
                .setTitle("Ajustes")
                .setItems(items, (d, which) -> {
                    // 0 and 1 follow the order of the items array; any other index runs the update
                    // check.
                    if (which == 0) setWakeWord(!wake);
                    else if (which == 1) setMessageReading(!messages);
                    else UpdateChecker.check(this, true);
                })
                .show();
    }

    private void setWakeWord(boolean on) {
        // Turning the wake word on without microphone permission asks first, and
        // onRequestPermissionsResult calls back with true once it is granted; turning it off never
        // asks.
        if (on && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
            return;
        }
        WakeWordService.setEnabled(this, on);
        toast(on ? "Argos te escucha: di «Hey Argos»." : "«Hey Argos» desactivado.");
    }

    private void setMessageReading(boolean on) {
        // Enabling the component does not grant notification access;
        // ArgosNotificationListener.isEnabled checks that separately.
        getPackageManager().setComponentEnabledSetting(ArgosNotificationListener.component(this),
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        toast(on ? "Lectura de mensajes activada." : "Lectura de mensajes desactivada.");
    }

    private void askPermissions() {
        List<String> missing = new ArrayList<>();
        // The microphone is not requested here; it is asked for only when the wake word is
        // switched on.
        for (String p : new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), REQ_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the microphone request gets an answer here; the startup request's result is not
        // handled.
        if (requestCode == REQ_AUDIO) {
            // With permission now granted, setWakeWord enables the service without asking again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setWakeWord(true);
            else toast("Sin permiso de micrófono no puedo escuchar «Hey Argos».");
        }
    }

    // ---------------------------------------------------------------- «Hey Argos»

    /** Abierta por la palabra de activación: la orden que siguió, o el dictado de Android. */
    private void handleWake(Intent intent) {
        // Ordinary launches carry no wake extra and stop here.
        if (intent == null || !intent.getBooleanExtra("wake", false)) return;
        String cmd = intent.getStringExtra("wake_cmd");
        // A command spoken after the wake word is handled as typed text.
        if (cmd != null && !cmd.trim().isEmpty()) {
            handle(cmd);
            return;
        }
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES")
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Te escucho");
        // startActivityForResult throws when no app handles speech recognition, and the toast
        // reports that.
        try {
            startActivityForResult(speech, REQ_SPEECH);
        } catch (Exception e) {
            toast("Este móvil no tiene dictado por voz.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled dictation, empty data and results of other requests are ignored.
        if (requestCode != REQ_SPEECH || resultCode != RESULT_OK || data == null) return;
        ArrayList<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Only the first hypothesis, which the recognizer ranks best, is used.
        if (heard != null && !heard.isEmpty()) handle(heard.get(0));
    }
}
