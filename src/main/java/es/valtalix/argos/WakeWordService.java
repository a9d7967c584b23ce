/*
 * Runs a foreground service that records the microphone at 16 kHz, cuts out phrases by loudness
 * and asks SpeechRecognizer whether they contain the wake word; on a match it opens MainActivity.
 * Static helpers keep an on/off flag in SharedPreferences and start or stop the service.
 * onStartCommand posts the ongoing notification and starts a single worker thread running loop.
 * loop hands each finished phrase to handleUtterance, which drives the recognizer on the main
 * thread through the Handler while the worker waits on a lock, and calls trigger on a match. The
 * worker reads the running and appVisible flags to decide when to stop or pause.
 */
package es.valtalix.argos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * «Hey Argos»: servicio en primer plano que escucha el micrófono, detecta
 * frases por energía y las pasa a SpeechRecognizer (es-ES); si oye la palabra
 * de activación, abre MainActivity. Se pausa con la app visible, en ahorro de
 * energía o durante una llamada.
 */
public class WakeWordService extends Service {

    static final String PREFS = "argos_prefs";
    static final String KEY = "wake_word";
    private static final String CH_LISTEN = "argos_wake", CH_TRIGGER = "argos_wake_trigger";
    private static final int ID_LISTEN = 4101, ID_TRIGGER = 4102;
    /**
     * At 16 000 samples per second, a 1600-sample frame lasts 100 ms.
     */
    private static final int RATE = 16000;

    // «Hey Argos» y variantes; el grupo 1 es lo que sigue a la palabra.
    private static final Pattern WAKE = Pattern.compile(
            "(?i)(?:^|\\W)(?:(?:hey|hay|hi|hola|oye|ok|okey)\\s+)?(?:h?argos|argus|ar\\s?gos)\\b[\\s,.:;!¡?¿-]*(.*)$");

    /**
     * Read by shouldPause on the worker thread; volatile so writes from other threads are seen.
     */
    volatile static boolean appVisible = false;
    /**
     * Cleared by onDestroy to end loop; it also stops onStartCommand from starting a second
     * worker.
     */
    private volatile boolean running = false;
    private Thread worker;
    /**
     * Created, used, cancelled and destroyed only through the main Handler, so it is touched only
     * on the UI thread.
     */
    private SpeechRecognizer recognizer;              // se crea al vuelo, en hilo UI
    private final Handler main = new Handler(Looper.getMainLooper());

    static boolean isEnabled(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY, false);
    }

    /**
     * The flag is saved first, so onStartCommand, which rechecks it, sees the new value.
     */
    static void setEnabled(Context c, boolean on) {
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY, on).apply();
        if (on) start(c); else stop(c);
    }

    static void start(Context c) {
        try {
            Intent i = new Intent(c, WakeWordService.class);
            // From Android O a start from the background must use startForegroundService, and the
            // service must then call startForeground, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignored) { }
    }

    static void stop(Context c) {
        try { c.stopService(new Intent(c, WakeWordService.class)); } catch (Exception ignored) { }
    }

    /** Lo vuelve a encender si el usuario lo dejó activado. */
    static void ensureRunning(Context c) {
        if (isEnabled(c)) start(c);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives while the flag is off, such as a sticky restart after the user
        // disabled listening, stops the service at once.
        if (!isEnabled(this)) { stopSelf(); return START_NOT_STICKY; }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Sets up two channels on every start: a minimal-importance one for the ongoing listening
        // notice and a high-importance, vibrating one for the alert posted by trigger.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CH_LISTEN,
                    "Escucha «Hey Argos»", NotificationManager.IMPORTANCE_MIN));
            NotificationChannel t = new NotificationChannel(CH_TRIGGER,
                    "Argos te ha oído", NotificationManager.IMPORTANCE_HIGH);
            t.enableVibration(true);
            nm.createNotificationChannel(t);
        }
        // The «Parar» action sends this service an intent with action "stop", which is handled
        // below.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, WakeWordService.class).setAction("stop"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 2,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CH_LISTEN) : new Notification.Builder(this);
        b.setContentTitle("Argos escucha «Hey Argos»")
         .setContentText("Toca para abrir. Se desactiva en Ajustes.")
         .setSmallIcon(android.R.drawable.ic_btn_speak_now)
         .setContentIntent(open).setOngoing(true)
         .addAction(new Notification.Action.Builder(null, "Parar", stop).build());

        // The stop action clears the saved flag, which also calls stopService, and returns before
        // startForeground.
        if ("stop".equals(intent != null ? intent.getAction() : null)) {
            setEnabled(this, false); stopSelf(); return START_NOT_STICKY;
        }
        // From Android Q, a foreground service that records audio must declare the microphone
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID_LISTEN, b.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else startForeground(ID_LISTEN, b.build());

        // Repeated start commands only refresh the notification, so a single daemon worker runs
        // loop.
        if (!running) { running = true;
            worker = new Thread(this::loop, "argos-wake"); worker.setDaemon(true); worker.start(); }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Ends loop at its next check. The interrupt cuts short any sleep or lock wait, and the
        // recognizer is destroyed on the main thread where it was created.
        running = false;
        if (worker != null) worker.interrupt();
        main.post(() -> { try { if (recognizer != null) recognizer.destroy(); } catch (Exception ignored) { } recognizer = null; });
        super.onDestroy();
    }

    /** Pausa con la app en pantalla, en ahorro de energía o en llamada. */
    private boolean shouldPause() {
        if (appVisible) return true;                       // Argos está en pantalla
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && pm.isPowerSaveMode()) return true;
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null && (am.getMode() == AudioManager.MODE_IN_CALL
                || am.getMode() == AudioManager.MODE_IN_COMMUNICATION)) return true;
        return false;
    }

    /** Detector de frases por energía: aprende el ruido de fondo, guarda un
     *  pre-roll y, al detectar voz, acumula la frase hasta el silencio;
     *  entonces libera el micrófono y la pasa a {@link #handleUtterance}. */
    private void loop() {
        // The recorder buffer is the larger of the platform minimum and eight frames (12 800
        // samples).
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final int frameSize = 1600;                  // 100 ms
        final int preRollMax = 12;                   // ~1,2 s antes de la voz
        final int loudNeeded = 2;                    // frames ruidosos seguidos = voz
        final int silenceEnd = 7;                    // ~0,7 s de silencio la cierra
        final int maxFrames = 60;                    // como mucho 6 s
        // Declared outside the outer loop, so the learned noise level survives recorder restarts.
        double noise = 300;                          // RMS medio del ambiente
        short[] frame = new short[frameSize];

        while (running) {
            // While paused the microphone is not opened, and the pause state is polled every 4 s.
            if (shouldPause()) { sleep(4000); continue; }
            AudioRecord rec = null;
            try {
                rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(min, frameSize * 8));
                // A recorder that failed to initialise, for example because the mic is
                // unavailable, is retried after 8 s; the finally block still releases it.
                if (rec.getState() != AudioRecord.STATE_INITIALIZED) { sleep(8000); continue; }
                rec.startRecording();

                ArrayList<short[]> preRoll = new ArrayList<>();
                ArrayList<short[]> utter = null;
                int loud = 0, quiet = 0;
                // Leaving this loop on a pause or stop falls through to the finally block, which
                // releases the recorder.
                while (running && !shouldPause()) {
                    int n = rec.read(frame, 0, frameSize);
                    if (n <= 0) { sleep(200); continue; }
                    double sum = 0;
                    for (int i = 0; i < n; i++) sum += frame[i] * frame[i];
                    // Root mean square of the n samples just read.
                    double rms = Math.sqrt(sum / n);
                    // A copy is stored because frame is overwritten by every read.
                    short[] copy = Arrays.copyOf(frame, n);
                    // A frame counts as loud above three times the learned noise, with a floor of
                    // 700. Example: noise 300 gives a threshold of 900, while noise 150 leaves it
                    // at 700.
                    boolean isLoud = rms > Math.max(noise * 3.0, 700);
                    if (utter == null) {
                        // The noise level is updated only while no phrase is open, moving 5 %
                        // toward each frame's RMS: noise 300 and a frame at 500 give 310.
                        noise = noise * 0.95 + rms * 0.05;   // ambiente aprendido
                        preRoll.add(copy);
                        // Keeps the last 12 frames (~1.2 s), so the start of the word from before
                        // it grew loud is part of the phrase.
                        if (preRoll.size() > preRollMax) preRoll.remove(0);
                        loud = isLoud ? loud + 1 : 0;
                        // Two loud frames in a row open a phrase that begins with the whole
                        // pre-roll, those two frames included.
                        if (loud >= loudNeeded) {            // ¡frase!
                            utter = new ArrayList<>(preRoll);
                            preRoll.clear();
                            quiet = 0;
                        }
                    } else {
                        utter.add(copy);
                        quiet = isLoud ? 0 : quiet + 1;
                        // A phrase ends after 7 non-loud frames in a row, or once it holds more
                        // than 60 frames (~6 s).
                        if (quiet >= silenceEnd || utter.size() > maxFrames) break;
                    }
                }
                // Only phrases of at least 5 frames (0.5 s) are recognised. A phrase cut short by
                // a pause is still handled if it reaches that length.
                if (utter != null && utter.size() >= 5) {
                    // Below Android 13 the recognizer captures live audio itself, so the recorder
                    // must be freed first. The 1.5 s sleep then spaces out consecutive phrases.
                    rec.stop(); rec.release(); rec = null;   // libera el mic antes
                    handleUtterance(utter);
                    sleep(1500);
                }
            } catch (Exception e) {
                // Any recorder error backs off 5 s before the microphone is reopened.
                sleep(5000);
            } finally {
                if (rec != null) { try { rec.stop(); } catch (Exception ignored) { } rec.release(); }
            }
        }
    }

    /**
     * An interrupt only comes from onDestroy, which clears running first, so ending the sleep
     * early lets loop exit.
     */
    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { /* salir */ }
    }

    /** Pasa la frase (pre-roll incluido) a SpeechRecognizer en el hilo UI,
     *  espera hasta 9 s el resultado y, si contiene la palabra de activación,
     *  llama a {@link #trigger}. */
    private void handleUtterance(ArrayList<short[]> frames) {
        // The worker blocks on lock while the main thread fills heard[0]. null means no answer
        // yet; an empty string means failure or nothing recognised.
        final Object lock = new Object();
        final String[] heard = new String[] { null };
        // This side's read end of the audio pipe (API 33+), closed once the phrase is handled.
        final ParcelFileDescriptor[] source = new ParcelFileDescriptor[] { null };
        // SpeechRecognizer must be created and driven on the main thread, so all setup is posted
        // to the Handler.
        main.post(() -> {
            try {
                if (!SpeechRecognizer.isRecognitionAvailable(this)) {
                    synchronized (lock) { heard[0] = ""; lock.notifyAll(); }
                    return;
                }
                if (recognizer == null) recognizer = SpeechRecognizer.createSpeechRecognizer(this);
                recognizer.setRecognitionListener(new RecognitionListener() {
                    private void done(String r) {
                        // Only the first answer is kept, so an error arriving after results cannot
                        // overwrite them.
                        synchronized (lock) { if (heard[0] == null) heard[0] = r; lock.notifyAll(); }
                    }
                    @Override public void onPartialResults(Bundle b) { }
                    @Override public void onResults(Bundle b) {
                        ArrayList<String> hyp = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // Up to three hypotheses are joined with " | " and split apart again
                        // later, so each is tested against WAKE on its own.
                        done(hyp == null || hyp.isEmpty() ? "" : String.join(" | ", hyp));
                    }
                    @Override public void onError(int e) { done(""); }
                    @Override public void onReadyForSpeech(Bundle p) { }
                    @Override public void onBeginningOfSpeech() { }
                    @Override public void onRmsChanged(float r) { }
                    @Override public void onBufferReceived(byte[] b) { }
                    @Override public void onEndOfSpeech() { }
                    @Override public void onEvent(int t, Bundle p) { }
                });
                Intent ri = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES");
                ri.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
                ri.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                // From Android 13 the recorded frames, pre-roll included, are fed to the
                // recognizer through a pipe. Below 13 no audio source is passed and the recognizer
                // listens on its own.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // El reconocedor recibe la frase ya grabada por una tubería,
                    // en PCM 16 bits mono little-endian.
                    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                    source[0] = pipe[0];
                    ri.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0]);
                    ri.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
                    ri.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                    ri.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, RATE);
                    // A separate writer thread keeps the main thread from blocking once the pipe
                    // buffer fills. Closing the stream closes the write end, which signals the end
                    // of the audio.
                    new Thread(() -> {
                        try (OutputStream fo = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                            for (short[] f : frames) {
                                // Each sample becomes two bytes, low byte first: -2 (0xFFFE) is
                                // written as FE FF.
                                byte[] buf = new byte[f.length * 2];
                                for (int i = 0; i < f.length; i++) {
                                    buf[i * 2] = (byte) (f[i] & 0xff);
                                    buf[i * 2 + 1] = (byte) ((f[i] >> 8) & 0xff);
                                }
                                fo.write(buf);
                            }
                        } catch (Exception ignored) { }
                    }, "argos-wake-pcm").start();
                }
                recognizer.startListening(ri);
            } catch (Exception e) {
                synchronized (lock) { heard[0] = ""; lock.notifyAll(); }
            }
        });
        String texto;
        synchronized (lock) {
            // Waits up to 9 s, rechecking every 500 ms; if it times out, texto is empty. An
            // interrupt from onDestroy returns at once.
            long until = System.currentTimeMillis() + 9000;
            while (heard[0] == null && System.currentTimeMillis() < until) {
                try { lock.wait(500); } catch (InterruptedException e) { return; }
            }
            texto = heard[0] == null ? "" : heard[0];
        }
        // The cancel is posted even after results arrive, so the recognizer stops before the next
        // phrase reuses it.
        main.post(() -> { try { if (recognizer != null) recognizer.cancel(); } catch (Exception ignored) { } });
        // Then closes the read end, so that the writer thread ends once the recognizer lets go of its copy.
        main.post(() -> { try { if (source[0] != null) source[0].close(); } catch (Exception ignored) { } });
        // The first hypothesis that matches wins. Example: "vale | hey argos abre" triggers with
        // "abre".
        for (String h : texto.split(" \\| ")) {
            Matcher m = WAKE.matcher(h.trim());
            if (m.find()) { trigger(m.group(1) == null ? "" : m.group(1).trim()); return; }
        }
    }

    private void trigger(String cmd) {
        // Abre MainActivity con la orden que siguió a «Hey Argos» (si la hay)
        // y muestra una notificación de aviso.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("wake", true)
                .putExtra("wake_cmd", cmd.length() > 2 ? cmd : "");
        // Request code 3 keeps this PendingIntent separate from those in onStartCommand (1 and 2),
        // and FLAG_UPDATE_CURRENT replaces the extras each time.
        PendingIntent pi = PendingIntent.getActivity(this, 3, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CH_TRIGGER) : new Notification.Builder(this);
        b.setContentTitle("Te escucho")
         .setContentText(cmd.length() > 2 ? "«" + cmd + "»" : "Toca para hablar con Argos")
         .setSmallIcon(android.R.drawable.ic_btn_speak_now)
         .setContentIntent(pi).setAutoCancel(true)
         .setCategory(Notification.CATEGORY_MESSAGE).setPriority(Notification.PRIORITY_HIGH);
        // Reuses ID_TRIGGER, so each new trigger replaces the previous alert.
        nm.notify(ID_TRIGGER, b.build());
        // Also opens the activity directly. The system may refuse an activity start from the
        // background, in which case the notification remains the way in.
        try { startActivity(open); } catch (Exception ignored) { }   // también a pantalla
    }

    /**
     * Reports only the saved flag, e.g. "wake=true"; Locale.ROOT keeps the formatting independent
     * of the device locale.
     */
    static String describe(Context c) {
        boolean on = isEnabled(c);
        return String.format(Locale.ROOT, "wake=%s", on);
    }
}
