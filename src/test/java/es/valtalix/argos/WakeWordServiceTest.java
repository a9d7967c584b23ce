package es.valtalix.argos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class WakeWordServiceTest extends PhoneTestBase {

    /** «Escuchar «Hey Argos»» in «Ajustes», and Android starting the service that it asks for. */
    private ServiceController<WakeWordService> switchOn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("Ajustes");
        tap("Escuchar «Hey Argos»");
        return Robolectric.buildService(WakeWordService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void listeningRunsInTheForegroundUntilStopIsTapped() throws Exception {
        ServiceController<WakeWordService> service = switchOn();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Argos escucha «Hey Argos»", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Parar", n.actions[0].title);
        n.actions[0].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(WakeWordService.isEnabled(app));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void aPhraseWithTheWakeWordOpensTheAppWithWhatFollowsIt() throws Exception {
        ComponentName recognizer = new ComponentName("com.example.voz", "com.example.voz.Reconocedor");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // The microphone hears three loud frames of 100 ms, then silence.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int frames;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, (short) (++frames <= 3 ? 8000 : 0));
                return size;
            }
        });
        WakeWordService.appVisible = false;
        ServiceController<WakeWordService> service = switchOn();
        long until = System.currentTimeMillis() + 10_000;
        while (ShadowSpeechRecognizer.getLatestSpeechRecognizer() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("los embargos", "oye Argos, pon música")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        Intent open = null;
        while (open == null && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            open = next();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ParcelFileDescriptor phrase = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor.class);
        service.destroy();
        ShadowAudioRecord.clearSource();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("wake", false));
        assertEquals("pon música", open.getStringExtra("wake_cmd"));
        // The app's own read end of the phrase's pipe is closed once the phrase is handled.
        assertFalse(phrase.getFileDescriptor().valid());
    }
}
