/*
 * Runs the Premium paywall and purchase flow against TestStore and the backend started by
 * PhoneTestBase. sellSubscriptions lists the products, payNextAs sets how the next purchase ends,
 * and tapping the paywall buttons starts that purchase. Each test then checks the toast, the
 * acknowledgement recorded in TestStore, and the Premium badge on screen. One test calls
 * PremiumState.update directly, so the paywall offers a product that the backend then refuses.
 */
package es.valtalix.argos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;

import org.json.JSONObject;
import org.junit.Test;

public class BillingTest extends PhoneTestBase {
    /**
     * The monthly button label: the product name and its paid price, marked as having a free trial
     * because its plan starts with a zero-priced phase.
     */
    private static final String MONTHLY = "Argos Premium · 4,99 €/mes (con prueba gratis)";

    private static void sellSubscriptions() {
        // Prices are in micros, so 4_990_000 is 4.99. The periods are ISO 8601: the monthly plan
        // gives one free week (P1W), then bills monthly (P1M).
        TestStore.addSubscription("argos_premium_monthly", "Argos Premium",
                new PricingPhase("Gratis", "P1W", 0), new PricingPhase("4,99 €", "P1M", 4_990_000));
        TestStore.addSubscription("argos_premium_yearly", "Argos Premium anual", new PricingPhase("49,99 €", "P1Y", 49_990_000));
    }

    /** The user buys the monthly subscription from the paywall, and Play ends the purchase in that state. */
    private void buyMonthly(int purchaseState) throws Exception {
        // Must be set before the taps, because it decides how the purchase they start ends.
        TestStore.payNextAs(purchaseState);
        tap("Premium");
        tap(MONTHLY);
    }

    @Test
    public void paywallShowsTheBackendTextsAndAButtonPerPlaySubscription() throws Exception {
        sellSubscriptions();
        tap("Premium");
        // The dialog shows the backend's title, text and feature names, then one button per store
        // product, then restore and dismiss. The yearly label has no trial mark, and its P1Y
        // period reads as /año.
        assertEquals(" «Argos Premium»\n  Con Premium, Argos crea imágenes y responde sin límites.\n  ✓ Imágenes con IA"
                + "\n  ✓ Chat sin límites\n  4,99 €/mes [" + MONTHLY + "] [Argos Premium anual · 49,99 €/año]"
                + " [Restaurar compras] [Ahora no]", dialog());
    }

    @Test
    public void withoutPlaySubscriptionsThePaywallOffersTheWebPayment() throws Exception {
        // With no products sold, the paywall offers the web payment page instead of buttons.
        tap("Premium");
        assertTrue(dialog().contains("Las suscripciones todavía no están disponibles."));
        tap("Pagar en la web");
        assertEquals("https://pagos.example/argos/premium", next().getDataString());
    }

    @Test
    public void anAcceptedPurchaseIsAcknowledgedAndMakesTheAccountPremium() throws Exception {
        sellSubscriptions();
        signIn("ana@correo.es");
        // Signing in first lets the purchase be credited to the account and acknowledged.
        buyMonthly(Purchase.PurchaseState.PURCHASED);
        assertEquals("¡Gracias! Ya tienes Argos Premium.", toast());
        assertTrue(TestStore.owned().get(0).isAcknowledged());
        assertTrue(screen().contains("★ Argos Premium"));
    }

    @Test
    public void pendingAndRejectedPurchasesAreToldAndNotAcknowledged() throws Exception {
        sellSubscriptions();
        signIn("ana@correo.es");
        buyMonthly(Purchase.PurchaseState.PENDING);
        assertEquals("Tu pago está pendiente. Premium se activará cuando Google Play lo confirme.", toast());
        // Play sells a subscription that the backend doesn't know.
        TestStore.addSubscription("argos_old", "Argos Plus", new PricingPhase("1 €", "P1M", 1_000_000));
        // Lists only argos_old, so it is the product the paywall offers.
        PremiumState.update(activity, new JSONObject("{\"products\":[\"argos_old\"]}"));
        TestStore.payNextAs(Purchase.PurchaseState.PURCHASED);
        tap("Premium");
        tap("Argos Plus · 1 €/mes");
        assertEquals("No hemos podido activar la compra (producto desconocido: argos_old)."
                + " Si ya has pagado, pulsa «Restaurar compras» más tarde.", toast());
        // Index 1 is the refused purchase; index 0 is the pending one from before.
        assertFalse(TestStore.owned().get(1).isAcknowledged());
        assertFalse(screen().contains("★ Argos Premium"));
    }

    @Test
    public void restoreCreditsAPurchaseMadeBeforeSigningIn() throws Exception {
        sellSubscriptions();
        // Bought while signed out, the purchase is not credited; Restaurar compras credits it
        // after sign-in.
        buyMonthly(Purchase.PurchaseState.PURCHASED);
        assertEquals("Inicia sesión en Argos para activar Premium.", toast());
        signIn("ana@correo.es");
        tap("Premium");
        tap("Restaurar compras");
        assertEquals("¡Gracias! Ya tienes Argos Premium.", toast());
        assertTrue(screen().contains("★ Argos Premium"));
    }

    @Test
    public void theAppRestoresPurchasesSilentlyAtStart() throws Exception {
        sellSubscriptions();
        buyMonthly(Purchase.PurchaseState.PURCHASED);
        signIn("ana@correo.es");
        // Reopening the activity restores purchases without any tap: only the sign-in toast shows,
        // and the badge appears.
        activity = phone.open();
        assertEquals("Sesión iniciada: ana@correo.es", toast());
        assertTrue(screen().contains("★ Argos Premium"));
    }
}
