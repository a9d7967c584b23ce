/*
 * Wraps Google Play Billing for the Premium subscriptions and sends each completed purchase to the
 * backend. `showPaywall` builds a dialog and fills it through `queryProducts`; each product button
 * calls `launch`, and Play answers through `onPurchasesUpdated`. That callback, like `restore`,
 * hands purchases to `syncAll` on a new thread, which posts them to the backend, updates
 * `PremiumState`, acknowledges accepted ones and reports on the UI thread. Every Play operation
 * goes through `ensureConnected`, which queues work in `waiting` until a single connection attempt
 * ends, then `flushWaiting` runs or fails the whole queue.
 */
package es.valtalix.argos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capa fina sobre Google Play Billing para las suscripciones Premium.
 *
 * Aísla toda la API de Play Billing en una sola clase: las pantallas solo
 * llaman a métodos simples de aquí. Tras cada compra se mandan los datos al
 * backend (/premium/play/sync) y la app se actualiza con su respuesta.
 * Cada botón muestra el precio formateado que da Play y, si la primera fase
 * es gratuita, el texto «(con prueba gratis)».
 */
final class BillingHelper implements PurchasesUpdatedListener {

    /** Lo que necesita la app de su contenedor para sincronizar con el backend. */
    interface Host {
        /** Token de sesión actual (null o vacío si no hay sesión → no se sincroniza). */
        String currentToken();
        /** El backend acreditó una compra o el estado Premium cambió. */
        void onPremiumChanged();
    }

    /**
     * Used for UI-thread dispatch, dialogs, toasts and as the context given to `PremiumState`; the
     * billing client itself is built from the application context.
     */
    private final Activity activity;
    private final Host host;
    /**
     * Stays null when building the client threw; every operation then reaches the error callback
     * of `ensureConnected` instead of touching Play.
     */
    private BillingClient client;

    /** Operaciones en espera de que la conexión con Google Play esté lista. */
    private final List<Pending> waiting = new ArrayList<>();
    /**
     * True while one `startConnection` is outstanding; it is read and written only under the
     * `waiting` lock, together with the list, so concurrent callers start at most one connection.
     */
    private boolean connecting;

    /**
     * Receives a message in Spanish that is ready to show to the user.
     */
    private interface ErrorCallback {
        void onError(String message);
    }
    /**
     * `products` is a list in every call from this class, possibly empty, and `error` is null on
     * success; calls are posted to the UI thread.
     */
    interface ProductsCallback {
        void onProducts(List<ProductDetails> products, String error);
    }
    /**
     * Pairs the success and failure continuations of one queued operation; `flushWaiting` runs
     * exactly one of the two.
     */
    private static final class Pending {
        final Runnable ok;
        final ErrorCallback fail;
        Pending(Runnable ok, ErrorCallback fail) { this.ok = ok; this.fail = fail; }
    }

    /**
     * The host supplies the session token and is told when Premium changes.
     */
    BillingHelper(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        // Any Throwable from the builder is caught here rather than thrown, so a device without
        // Play services can still open the screen.
        try {
            client = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts().build())
                    .build();
        } catch (Throwable t) {
            client = null; // sin cliente de facturación: las operaciones informan del error
        }
    }

    /**
     * Closes the Play connection if a client exists, ignoring any failure.
     */
    void end() {
        try {
            if (client != null) client.endConnection();
        } catch (Throwable ignored) {}
    }

    /** Garantiza una conexión lista antes de ejecutar una operación. */
    private void ensureConnected(Runnable ok, ErrorCallback fail) {
        // With no client there is nothing to connect, so the failure message is given at once.
        if (client == null) {
            fail.onError("Los pagos de Google Play no están disponibles en este dispositivo.");
            return;
        }
        // A ready client runs `ok` synchronously on the caller's thread, which is why `launch`
        // posts its own work to the UI thread.
        if (client.isReady()) { ok.run(); return; }
        boolean start;
        // Only the first caller while no attempt is in progress gets `start` true. For example,
        // three calls made before setup finishes queue three entries and trigger one
        // `startConnection`; all three are flushed together.
        synchronized (waiting) {
            waiting.add(new Pending(ok, fail));
            start = !connecting;
            connecting = true;
        }
        if (!start) return;
        try {
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // Any code other than OK fails every queued operation with the message from
                    // `friendly`.
                    boolean ready = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    flushWaiting(ready, ready ? null
                            : friendly(result));
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect also flushes the queue and resets `connecting`, so the next
                    // call finds the client not ready and opens a new connection.
                    flushWaiting(false, "Se perdió la conexión con Google Play. Inténtalo de nuevo.");
                }
            });
        } catch (Throwable t) {
            // If `startConnection` itself throws, the queue is failed at once and `connecting` is
            // cleared.
            flushWaiting(false, "No se pudo conectar con Google Play. Inténtalo más tarde.");
        }
    }

    /**
     * Copies and clears the queue under the lock, then runs the callbacks outside it. A callback
     * that calls `ensureConnected` again therefore adds to the emptied list rather than the one
     * being iterated.
     */
    private void flushWaiting(boolean ready, String error) {
        List<Pending> toRun;
        synchronized (waiting) {
            connecting = false;
            toRun = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Pending p : toRun) {
            try {
                // Each callback's exception is swallowed so one failure does not stop the rest of
                // the queue.
                if (ready) p.ok.run(); else p.fail.onError(error);
            } catch (Throwable ignored) {}
        }
    }

    /** Carga los detalles (precio, periodos) de los productos de suscripción. */
    void queryProducts(List<String> productIds, ProductsCallback cb) {
        // Copies the IDs before the deferred lambda, so later changes to the caller's list do not
        // alter the query.
        final List<String> ids = new ArrayList<>(productIds);
        ensureConnected(() -> {
            try {
                List<QueryProductDetailsParams.Product> list = new ArrayList<>();
                for (String id : ids) {
                    list.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                }
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(list).build();
                // Products and error are derived independently, so a non-OK result still passes
                // along any list that came back. The callback is moved to the UI thread.
                client.queryProductDetailsAsync(params, (result, details) -> {
                    List<ProductDetails> products = new ArrayList<>();
                    if (details != null && details.getProductDetailsList() != null) {
                        products.addAll(details.getProductDetailsList());
                    }
                    String error = result.getResponseCode() == BillingClient.BillingResponseCode.OK
                            ? null : friendly(result);
                    activity.runOnUiThread(() -> cb.onProducts(products, error));
                });
            } catch (Throwable t) {
                // Errors while building the query are reported as an empty list with a generic
                // message.
                activity.runOnUiThread(
                        () -> cb.onProducts(new ArrayList<>(), "No se pudieron cargar las suscripciones."));
            }
        }, error -> activity.runOnUiThread(() -> cb.onProducts(new ArrayList<>(), error)));
    }

    /** Abre la hoja de compra de Google Play para un producto concreto. */
    void launch(ProductDetails product) {
        // `ok` may run on a Play callback thread, so the whole purchase flow is posted to the UI
        // thread because `launchBillingFlow` needs the activity.
        ensureConnected(() -> activity.runOnUiThread(() -> {
            try {
                // The first offer is always the one bought, and its token selects the plan; a
                // product with no offers only shows a toast.
                ProductDetails.SubscriptionOfferDetails offer = firstOffer(product);
                if (offer == null) {
                    toast("Esta suscripción aún no tiene un plan disponible.");
                    return;
                }
                BillingFlowParams.ProductDetailsParams pp = BillingFlowParams.ProductDetailsParams
                        .newBuilder().setProductDetails(product)
                        .setOfferToken(offer.getOfferToken()).build();
                BillingFlowParams flow = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(pp)).build();
                BillingResult result = client.launchBillingFlow(activity, flow);
                int code = result.getResponseCode();
                // OK and USER_CANCELED stay silent here; the real outcome of an OK launch arrives
                // later through `onPurchasesUpdated`.
                if (code != BillingClient.BillingResponseCode.OK
                        && code != BillingClient.BillingResponseCode.USER_CANCELED) {
                    toast(friendly(result));
                }
            } catch (Throwable t) {
                toast("No se pudo abrir el pago de Google Play.");
            }
        }), error -> activity.runOnUiThread(() -> toast(error)));
    }

    /** Llega tras completar (o cancelar) el flujo de Google Play. */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        // `syncAll` makes one backend post per purchase in sequence, so it runs on a new thread
        // instead of the Play callback.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            List<Purchase> list = new ArrayList<>(purchases);
            new Thread(() -> syncAll(list, false)).start();
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // La compra ya existe en esta cuenta: recupérala y actívala.
            restore(false);
        } else if (code != BillingClient.BillingResponseCode.USER_CANCELED) {
            // The message is computed before posting so the toast only needs a string.
            String msg = friendly(result);
            activity.runOnUiThread(() -> toast(msg));
        }
    }

    /** Recupera las compras activas de la cuenta (p. ej. tras reinstalar). */
    void restore(boolean silent) {
        // Without a session this returns with no message, even when `silent` is false.
        String token = host.currentToken();
        if (token == null || token.isEmpty()) return; // sin sesión no hay dónde guardarlo
        ensureConnected(() -> {
            try {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS).build();
                // Only subscriptions are queried. `silent` suppresses every toast for failure or
                // an empty result and is passed on to `syncAll`.
                client.queryPurchasesAsync(params, (result, purchases) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        if (!silent) activity.runOnUiThread(() -> toast(friendly(result)));
                        return;
                    }
                    List<Purchase> list = purchases == null ? new ArrayList<>() : new ArrayList<>(purchases);
                    if (list.isEmpty()) {
                        if (!silent) activity.runOnUiThread(() ->
                                toast("No hay suscripciones activas en esta cuenta de Google Play."));
                        return;
                    }
                    new Thread(() -> syncAll(list, silent)).start();
                });
            } catch (Throwable t) {
                if (!silent) activity.runOnUiThread(() -> toast("No se pudieron consultar tus compras."));
            }
        }, error -> { if (!silent) activity.runOnUiThread(() -> toast(error)); });
    }

    /** Manda las compras concluidas al backend y actualiza el estado Premium. */
    private void syncAll(List<Purchase> purchases, boolean silent) {
        // The token is read again on the worker thread, and a missing session stops the sync
        // before any backend call.
        String token = host.currentToken();
        if (token == null || token.isEmpty()) {
            if (!silent) activity.runOnUiThread(() -> toast("Inicia sesión en Argos para activar Premium."));
            return;
        }
        int accepted = 0;
        int pending = 0;
        String rejectedReason = "";
        // Each purchased item is sent in its own request with a one-element `purchases` array.
        for (Purchase purchase : purchases) {
            // Pending purchases are only counted, not sent; any other non-PURCHASED state is
            // skipped.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                pending++;
                continue;
            }
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            try {
                List<String> products = purchase.getProducts();
                // Only the first product of a purchase is reported; an empty string is sent when
                // there is none.
                String productId = (products == null || products.isEmpty()) ? "" : products.get(0);
                JSONObject item = new JSONObject()
                        .put("productId", productId)
                        .put("purchaseToken", purchase.getPurchaseToken())
                        .put("originalJson", purchase.getOriginalJson())
                        .put("signature", purchase.getSignature());
                JSONObject resp = ArgosApi.post("/premium/play/sync", token,
                        new JSONObject().put("purchases", new JSONArray().put(item)));
                // Every backend response updates `PremiumState` before `accepted` is checked.
                PremiumState.update(activity, resp);
                int acc = resp.optInt("accepted", 0);
                if (acc > 0) {
                    accepted += acc;
                    // Purchases are acknowledged only after the backend accepts them, and only if
                    // Play has not already acknowledged them.
                    if (!purchase.isAcknowledged()) acknowledge(purchase.getPurchaseToken());
                } else {
                    JSONArray rejected = resp.optJSONArray("rejected");
                    if (rejected != null && rejected.length() > 0) {
                        // Only the first entry of `rejected` is kept, and a later purchase's
                        // reason overwrites an earlier one.
                        rejectedReason = rejected.optString(0, "");
                    }
                }
            } catch (Exception e) {
                // A failed request or JSON build records its exception message as the reason and
                // moves on to the next purchase.
                rejectedReason = (e.getMessage() == null) ? "" : e.getMessage();
            }
        }
        final int acceptedFinal = accepted;
        final int pendingFinal = pending;
        final String reasonFinal = rejectedReason;
        // Any acceptance wins over pending or failure. For example, one accepted and one pending
        // purchase gives the thanks toast. `onPremiumChanged` is called even when `silent` is
        // true.
        activity.runOnUiThread(() -> {
            if (acceptedFinal > 0) {
                if (!silent) toast("¡Gracias! Ya tienes Argos Premium.");
                host.onPremiumChanged();
            } else if (!silent) {
                if (pendingFinal > 0) {
                    toast("Tu pago está pendiente. Premium se activará cuando Google Play lo confirme.");
                } else {
                    toast("No hemos podido activar la compra"
                            + (reasonFinal.isEmpty() ? "" : " (" + reasonFinal + ")")
                            + ". Si ya has pagado, pulsa «Restaurar compras» más tarde.");
                }
            }
        });
    }

    /**
     * The acknowledgement result is ignored; a failure only leaves the purchase unacknowledged.
     */
    private void acknowledge(String purchaseToken) {
        try {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken).build();
            client.acknowledgePurchase(params, result -> { /* best-effort */ });
        } catch (Throwable ignored) {}
    }

    /**
     * Muestra el paywall: las ventajas Premium (textos del backend) y un botón
     * por cada suscripción real con su precio, cargada desde Google Play. Si
     * no hay suscripciones disponibles, lo indica sin romper nada — y, si el
     * backend ofrece una URL de pago web, muestra un botón para abrirla.
     *
     * @param feature clave de la función que la disparó (puede ser vacía)
     * @param message mensaje específico del backend (puede ser vacío)
     */
    void showPaywall(String feature, String message) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        box.setPadding(pad, dp(8), pad, 0);

        // A non-empty `message` is used as given. Otherwise a non-empty `feature` yields a
        // sentence with its display name, and with both empty no intro is added.
        String intro = (message == null || message.isEmpty()) && feature != null && !feature.isEmpty()
                ? ("«" + PremiumState.featureName(feature) + "» es una función Premium.") : message;
        if (intro != null && !intro.isEmpty()) box.addView(text(intro, 15, true));
        box.addView(text(PremiumState.text("paywall_text",
                "Desbloquea todas las funciones y apoya el desarrollo de la app."), 14, false));
        for (String f : PremiumState.premiumFeatureNames()) {
            box.addView(text("✓ " + f, 14, false));
        }
        String price = PremiumState.text("price_text", "");
        if (!price.isEmpty()) box.addView(text(price, 17, true));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.VERTICAL);
        // The placeholder is removed once `queryProducts` answers.
        buttons.addView(text("Cargando opciones de pago…", 13, false));
        box.addView(buttons);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(PremiumState.text("paywall_title", "Hazte Premium"))
                .setView(scroll)
                .setNeutralButton("Restaurar compras", (d, w) -> {
                    toast("Buscando tus compras…");
                    restore(false);
                })
                .setNegativeButton("Ahora no", null)
                .create();
        // If the dialog cannot be shown, products are not queried at all.
        try {
            dialog.show();
        } catch (Exception e) {
            return;
        }

        queryProducts(PremiumState.productIds(), (products, error) -> {
            // The answer may arrive after the user dismissed the dialog; it is then dropped.
            if (!dialog.isShowing()) return;
            buttons.removeAllViews();
            if (products.isEmpty()) {
                String msg = error != null ? error :
                        "Las suscripciones todavía no están disponibles. Vuelve a intentarlo más tarde.";
                buttons.addView(text(msg + "\n\nPara suscribirte, instala Argos IA desde Google Play.", 13, false));
                String webUrl = PremiumState.text("web_checkout_url", "");
                if (webUrl.startsWith("https://")) {
                    Button web = new Button(activity);
                    web.setText("Pagar en la web");
                    web.setOnClickListener(v -> {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
                        } catch (Exception e) {
                            toast("No se pudo abrir el navegador");
                        }
                    });
                    buttons.addView(web);
                }
                return;
            }
            // One button per product; a click closes the paywall before opening the Play sheet.
            for (ProductDetails product : products) {
                Button b = new Button(activity);
                b.setAllCaps(false);
                b.setText(label(product));
                b.setOnClickListener(v -> {
                    dialog.dismiss();
                    launch(product);
                });
                buttons.addView(b);
            }
        });
    }

    // ---- helpers ----

    /** Primera oferta de suscripción de un producto. */
    private static ProductDetails.SubscriptionOfferDetails firstOffer(ProductDetails product) {
        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
        // A null or empty offer list yields null, which `launch` and `label` both handle.
        return (offers == null || offers.isEmpty()) ? null : offers.get(0);
    }

    /** Etiqueta de un botón: «<nombre> · <precio>/<periodo>». */
    private static String label(ProductDetails product) {
        // The name falls back to the title, then to a fixed word.
        String name = product.getName();
        if (name == null || name.isEmpty()) name = product.getTitle();
        if (name == null || name.isEmpty()) name = "Suscripción";
        ProductDetails.SubscriptionOfferDetails offer = firstOffer(product);
        if (offer != null) {
            List<ProductDetails.PricingPhase> phases =
                    offer.getPricingPhases().getPricingPhaseList();
            if (phases != null && !phases.isEmpty()) {
                // The last phase is taken as the recurring price. A free trial is reported when
                // there are several phases and the first costs 0 micros; for example, phases of 0
                // micros for P1W then a price for P1M give "Name · price/mes (con prueba gratis)".
                ProductDetails.PricingPhase last = phases.get(phases.size() - 1);
                name = name + " · " + last.getFormattedPrice() + period(last.getBillingPeriod());
                if (phases.size() > 1
                        && phases.get(0).getPriceAmountMicros() == 0L) {
                    name += " (con prueba gratis)";
                }
            }
        }
        return name;
    }

    /**
     * Maps a few ISO 8601 billing periods to a suffix; any other value, such as "P2W", gives an
     * empty suffix, so the label shows the price alone.
     */
    private static String period(String iso) {
        if (iso == null) return "";
        switch (iso) {
            case "P1M":  return "/mes";
            case "P3M":  return "/3 meses";
            case "P6M":  return "/6 meses";
            case "P1Y":  return "/año";
            case "P1W":  return "/semana";
            default:     return "";
        }
    }

    /**
     * Turns a Play response code into a user message; unlisted codes include the raw number.
     */
    private static String friendly(BillingResult result) {
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "Pago cancelado.";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "No hay conexión con Google Play. Inténtalo más tarde.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Los pagos de Google Play no están disponibles en este dispositivo o cuenta.";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "Esta suscripción aún no está disponible.";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "Los pagos aún no están configurados para esta versión de la app.";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "Tu versión de Google Play no admite suscripciones. Actualiza Google Play.";
            default:
                return "Google Play no ha podido completar la operación (código "
                        + result.getResponseCode() + ").";
        }
    }

    /**
     * Builds the paywall's text rows with size in sp and padding scaled by `dp`.
     */
    private TextView text(String s, int sp, boolean bold) {
        TextView tv = new TextView(activity);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setPadding(0, dp(6), 0, dp(4));
        tv.setTextIsSelectable(false);
        tv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return tv;
    }

    /**
     * A failure to show the toast is ignored.
     */
    private void toast(String msg) {
        try { Toast.makeText(activity, msg, Toast.LENGTH_LONG).show(); } catch (Exception ignored) {}
    }

    /**
     * Converts dp to pixels using screen density; for example, 20 at density 2.75 gives 55.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }
}
