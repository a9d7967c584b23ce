/*
 * Checks the main screen end to end. It covers the chat echo and marker handling, which text runs
 * on the phone and which goes to the backend, the Premium gate on images, sign-in, wake intents
 * with speech input, and the switch that turns message reading off. Each test acts through the
 * PhoneTestBase helpers and reads back the chat, dialogs, toasts and started activities.
 */
package es.valtalix.argos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.AlarmClock;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends PhoneTestBase {

    @Test
    public void chatShowsTheAnswerWithoutMarkersAndRunsItsActions() throws Exception {
        send("Hola <<<ACTION:web_search|q=gatos>>> <<<ACTION:battery_status>>>");
        // The user's line keeps its markers. The reply lines drop them, and each action's reply
        // follows as its own line.
        assertEquals("Tú: Hola <<<ACTION:web_search|q=gatos>>> <<<ACTION:battery_status>>>\n"
                + "Argos: Me has dicho: «Hola».\nArgos: Te queda un 80 % de batería.\n", chat());
        assertEquals("https://www.google.com/search?q=gatos", next().getDataString());
    }

    @Test
    public void phoneCommandsRunOnThePhoneAndQuestionsGoToTheBackend() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A phone command runs on the device and adds no reply to the chat. Here 50 sets the music
        // stream to half its maximum, rounded.
        send("volumen al 50");
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        send("temporizador de 5 minutos");
        assertEquals(300, next().getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        // A question that mentions a timer goes to the backend, which only echoes it. No timer
        // starts, so the final next() is null.
        send("qué es un temporizador de 5 minutos");
        assertEquals("Tú: volumen al 50\nTú: temporizador de 5 minutos\nTú: qué es un temporizador de 5 minutos\n"
                + "Argos: Me has dicho: «qué es un temporizador de 5 minutos».\n", chat());
        assertNull(next());
    }

    @Test
    public void imageOpensForPremiumAndOtherwiseThePaywall() throws Exception {
        send("Dibuja <<<ACTION:image|prompt=un gato>>>");
        // Without Premium, the image marker opens the paywall, which names the feature.
        assertTrue(dialog().contains("«Imágenes con IA» es una función Premium."));
        tap("Ahora no");
        signIn("ana@correo.es");
        // Posting straight to the sync endpoint with the account token makes the account Premium
        // without going through the store.
        ArgosApi.post("/premium/play/sync", activity.currentToken(), new JSONObject(
                "{\"purchases\":[{\"productId\":\"argos_premium_monthly\",\"purchaseToken\":\"t1\"}]}"));
        send("Dibuja <<<ACTION:image|prompt=un gato>>>");
        // Once the account is Premium, the marker opens the image URL with the prompt
        // percent-encoded.
        assertTrue(next().getDataString().startsWith("https://image.pollinations.ai/prompt/un%20gato?nologo=true"));
    }

    @Test
    public void signInKeepsTheBackendTokenAndRefusesAnEmptyEmail() throws Exception {
        // A blank email is refused with a toast and leaves no token. The assertion below expects a
        // second login with the same email to get the same token that the activity kept.
        signIn(" ");
        assertEquals("Escribe tu correo electrónico.", toast());
        assertNull(activity.currentToken());
        signIn("ana@correo.es");
        assertEquals(ArgosApi.post("/auth/login", null, new JSONObject().put("email", "ana@correo.es")).getString("token"),
                activity.currentToken());
    }

    @Test
    public void wakeCommandIsHandledAsTypedAndWithoutOneSpeechInputStarts() throws Exception {
        // A wake intent with a command runs it as if typed. With an empty command it starts speech
        // input in es-ES. Only the first recognition result is run.
        activity.onNewIntent(new Intent().putExtra("wake", true).putExtra("wake_cmd", "temporizador de 2 minutos"));
        assertEquals(120, next().getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        activity.onNewIntent(new Intent().putExtra("wake", true).putExtra("wake_cmd", ""));
        Intent speech = next();
        assertEquals("es-ES", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("temporizador de 3 minutos", "otra"))));
        assertEquals(180, next().getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
    }

    @Test
    public void readMyMessagesSwitchTurnsTheListenerComponentOffAndOn() throws Exception {
        // Each tap on the setting flips the listener component; while it is off, read_messages
        // answers that reading is disabled.
        tap("Ajustes");
        tap("Leer mis mensajes");
        assertFalse(ArgosNotificationListener.componentOn(app));
        send("<<<ACTION:read_messages>>>");
        assertTrue(chat().contains("La lectura de mensajes está desactivada."));
        tap("Ajustes");
        tap("Leer mis mensajes");
        assertTrue(ArgosNotificationListener.componentOn(app));
    }
}
