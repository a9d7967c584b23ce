/*
 * Shared setup for the app tests. Each test gets a freshly started backend and the opened main
 * activity, with the activities started during opening already drained. After the test the console
 * settles, the backend stops and TestStore is reset. The helpers follow each input with a settle
 * so assertions see finished work, and they read back the chat, dialog, screen, started activities
 * and latest toast.
 */
package es.valtalix.argos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.ArgosBackend;

import com.android.billingclient.api.TestStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app opened from its start, with the backend stand-in on a free local port. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    final ArgosConsole phone = new ArgosConsole();
    ArgosBackend backend;
    MainActivity activity;

    @Before
    public void openApp() throws Exception {
        // Kept so that closeApp can stop this backend.
        backend = phone.start();
        activity = phone.open();
        // Drains the activities started during opening, so a test's first next() sees only what
        // the test itself caused.
        while (next() != null) { }
    }

    @After
    public void closeApp() throws Exception {
        // Lets pending work finish before the backend stops; TestStore is static, so it is reset
        // to keep products and purchases from reaching the next test.
        phone.settle();
        backend.stop();
        TestStore.reset();
    }

    /**
     * Every input is followed by settle, so assertions run after the app has handled it.
     */
    void send(String text) throws Exception {
        phone.type(text);
        phone.settle();
    }

    void tap(String label) throws Exception {
        phone.tap(label);
        phone.settle();
    }

    void signIn(String email) throws Exception {
        // Types the email between opening the sign-in form and confirming it.
        tap("Iniciar sesión");
        phone.type(email);
        tap("Entrar");
    }

    String chat() {
        LinearLayout chat = phone.chat();
        StringBuilder b = new StringBuilder();
        // Casts each chat child to TextView and writes one line per message.
        for (int i = 0; i < chat.getChildCount(); i++) b.append(((TextView) chat.getChildAt(i)).getText()).append('\n');
        return b.toString();
    }

    /** What the showing dialog says, as the console prints it; "" when none shows. */
    static String dialog() {
        return ArgosConsole.dialog() == null ? "" : ArgosConsole.describe(ArgosConsole.dialog());
    }

    /** What the app's screen shows besides the chat. */
    String screen() {
        return ArgosConsole.texts(activity.getWindow().getDecorView(), phone.chat());
    }

    /**
     * Pops the next started activity, or null when none are left; each call consumes one.
     */
    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
