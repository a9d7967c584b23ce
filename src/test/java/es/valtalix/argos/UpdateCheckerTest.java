package es.valtalix.argos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

public class UpdateCheckerTest extends PhoneTestBase {

    @Test
    public void startOffersTheNewVersionAndDownloadOpensItsApk() throws Exception {
        assertTrue(dialog().startsWith(" «Nueva versión de Argos»\n  Ya está disponible Argos 1.19.0 (tienes la 1.18.3)."));
        tap("Descargar");
        assertEquals("https://descargas.example/argos/apk/ArgosIA-1.19.0.apk", next().getDataString());
    }

    @Test
    public void automaticChecksWaitSixHoursAndSkipASnoozedVersionButManualOnesDoNot() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("argos", Context.MODE_PRIVATE);
        ArgosConsole.dialog().dismiss();
        UpdateChecker.check(activity, false);
        phone.settle();
        assertEquals("", dialog());
        prefs.edit().putLong("upd_last_check", System.currentTimeMillis() - 6L * 3600_000).commit();
        UpdateChecker.check(activity, false);
        phone.settle();
        assertTrue(dialog().contains("Nueva versión de Argos"));
        tap("Más tarde");
        prefs.edit().putLong("upd_last_check", 0).commit();
        UpdateChecker.check(activity, false);
        phone.settle();
        assertEquals("", dialog());
        tap("Ajustes");
        tap("Buscar actualizaciones");
        assertTrue(dialog().contains("Nueva versión de Argos"));
    }

    @Test
    public void aFailedCheckIsToldOnlyWhenManual() throws Exception {
        backend.stop();
        app.getSharedPreferences("argos", Context.MODE_PRIVATE).edit().putLong("upd_last_check", 0).commit();
        UpdateChecker.check(activity, false);
        phone.settle();
        assertNull(toast());
        UpdateChecker.check(activity, true);
        assertEquals("Buscando actualizaciones…", toast());
        phone.settle();
        assertEquals("No se pudo comprobar. Revisa tu conexión.", toast());
    }

    @Test
    public void versionsCompareByNumberWithMissingPartsAsZero() {
        assertEquals(0, UpdateChecker.compare("1.18", "1.18.0"));
        assertEquals(1, UpdateChecker.compare("1.18.10", "1.18.9"));
        assertEquals(-1, UpdateChecker.compare("1.18.3", "1.19.0-beta"));
        assertEquals(0, UpdateChecker.compare("1.18.3-beta", "1.18.3"));
        assertEquals(1, UpdateChecker.compare("2", "1.99.99"));
    }
}
