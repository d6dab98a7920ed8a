/*
 * Drives the DratanixTLS plugin and the web view client that the started MainActivity installed,
 * the same way the Cordova bridge and the WebView would. Each test starts a fresh activity and
 * fetches the plugin from the plugin manager. It sends actions through execute with JSON arguments
 * and hands the installed client SslError objects built from asset certificates. The client keeps
 * its last certificate and error in static fields, so these are cleared before every test.
 */
package com.dratanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.draterex.gt.MainActivity;

/** Calls the plugin and the client that the host created at start, as the bridge and the WebView do. */
@RunWith(RobolectricTestRunner.class)
public class DratanixTLSTest {

    /**
     * Passed to the plugin exactly as written, with its leading slash, while the test's own
     * certificate helper opens asset paths without one.
     */
    private static final String ROOT = "/certs/root.crt";

    private MainActivity activity;
    private SystemWebView view;
    private DratanixTLS plugin;

    /** Records what the plugin sends back. */
    private static class Callback extends CallbackContext {
        /**
         * Holds only the most recent result, since a later send overwrites it.
         */
        PluginResult result;

        Callback() {
            // The null web view is never reached, because sendPluginResult is overridden and never
            // hands the result on.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }

        boolean ok() {
            // PluginResult reports its status as an int, so the enum's ordinal is compared.
            return result.getStatus() == PluginResult.Status.OK.ordinal();
        }
    }

    /** Records whether the client let the connection proceed. */
    private static class Handler extends SslErrorHandler {
        /**
         * Stays null if the client calls neither proceed nor cancel, and check then returns that
         * null.
         */
        Boolean proceeded;

        @Override
        public void proceed() {
            proceeded = true;
        }

        @Override
        public void cancel() {
            proceeded = false;
        }
    }

    @Before
    public void start() {
        // The client's last certificate and error are static, so without this reset a previous
        // test's check would leak into the getLastCertificate and lastCertError assertions.
        STXTLSCordovaWebview.lastValidCert = null;
        STXTLSCordovaWebview.lastCertError = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.findViewById(100);
        plugin = (DratanixTLS) view.getCordovaWebView().getPluginManager().getPlugin("DratanixTLS");
    }

    private Callback call(String action, Object... args) {
        Callback callback = new Callback();
        // Every known action must return true from execute, even when it reports failure through
        // the callback; the varargs become the JSON argument array in order.
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), callback));
        return callback;
    }

    private X509Certificate certificate(String asset) throws Exception {
        try (InputStream in = activity.getAssets().open(asset)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** Does the WebView's part: hands a server certificate to the installed client. */
    private Boolean check(String asset, int... otherErrors) throws Exception {
        Handler handler = new Handler();
        // SSL_UNTRUSTED is the primary error, as for a server chained to a root the device doesn't
        // know; the URL is only carried along.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate(asset)), "https://localhost/");
        for (int otherError : otherErrors) {
            // Extra codes join the same SslError, so one call can carry an unknown authority plus,
            // say, expiry.
            error.addError(otherError);
        }
        // The client is called directly, so the handler state read next already holds its
        // decision.
        view.getWebViewClient().onReceivedSslError(view, handler, error);
        return handler.proceeded;
    }

    @Test
    public void addRootCertificateLoadsAnAsset() {
        Callback callback = call("addRootCertificate", "root", ROOT);
        assertTrue(callback.ok());
        assertEquals("Successfully added root certificate root", callback.result.getStrMessage());
    }

    @Test
    public void addRootCertificateAnswersErrors() {
        assertFalse(call("addRootCertificate", "", ROOT).ok());
        assertFalse(call("addRootCertificate", "root", "").ok());
        // An empty name, an empty path and an asset that doesn't exist must each give a non-OK
        // result.
        assertFalse(call("addRootCertificate", "missing", "/certs/missing.crt").ok());
    }

    @Test
    public void addCertificatePinningKeyAnswersSuccess() {
        assertTrue(call("addCertificatePinningKey", "key").ok());
    }

    @Test
    public void pinningSwitchesTheClient() throws Exception {
        call("addRootCertificate", "root", ROOT);
        Object before = view.getWebViewClient();
        assertTrue(call("startCertificatePinning").ok());
        Object pinned = view.getWebViewClient();
        assertNotSame(before, pinned);
        // With pinning on and no key added, the server certificate is rejected even though its
        // root is loaded.
        assertFalse(check("certs/server.crt"));

        assertTrue(call("stopCertificatePinning").ok());
        assertNotSame(pinned, view.getWebViewClient());
        // After stopping, the replacement client falls back to root checking, which accepts the
        // same certificate.
        assertTrue(check("certs/server.crt"));
    }

    @Test
    public void checkWithoutPinningNeedsAnAddedRoot() throws Exception {
        // No root has been added yet, so the check fails with rootCertEmpty.
        assertFalse(check("certs/server.crt"));
        assertEquals("rootCertEmpty", STXTLSCordovaWebview.lastCertError);

        call("addRootCertificate", "root", ROOT);
        assertFalse(check("certs/other.crt"));
        assertEquals("mismatch", STXTLSCordovaWebview.lastCertError);
        assertTrue(check("certs/server.crt"));
        assertNull(STXTLSCordovaWebview.lastCertError);
        // A bundled root excuses only the unknown authority, not expiry or another host's name.
        assertFalse(check("certs/server.crt", SslError.SSL_EXPIRED));
        assertFalse(check("certs/server.crt", SslError.SSL_IDMISMATCH));
    }

    @Test
    public void checkWithPinningNeedsAPinnedKey() throws Exception {
        call("addRootCertificate", "root", ROOT);
        call("startCertificatePinning");
        assertFalse(check("certs/server.crt"));
        assertEquals("unpinned", STXTLSCordovaWebview.lastCertError);

        // The pinned key is given as the public key's toString text, the same form
        // getLastCertificate reports.
        call("addCertificatePinningKey", certificate("certs/server.crt").getPublicKey().toString());
        assertTrue(check("certs/server.crt"));
    }

    @Test
    public void getLastCertificateReportsTheLastCheck() throws Exception {
        // Before any check there is no stored certificate, so the action fails.
        assertFalse(call("getLastCertificate").ok());

        call("addRootCertificate", "root", ROOT);
        check("certs/server.crt");
        X509Certificate server = certificate("certs/server.crt");
        JSONObject data = new JSONObject(call("getLastCertificate").result.getMessage()).getJSONObject("certificateData");
        assertEquals("CN=localhost", data.getString("issuedTo"));
        assertEquals("CN=Test Root", data.getString("issuedBy"));
        assertEquals(server.getPublicKey().toString(), data.getString("publicKey"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(server.getEncoded());
        // BigInteger drops leading zero bytes, so the format pads back to 64 hex digits; a digest
        // starting 0x0A prints as 0A rather than A.
        assertEquals(String.format("%064X", new BigInteger(1, digest)), data.getString("fingerprint256"));

        check("certs/other.crt");
        // A rejected certificate replaces the stored data, and the JSON then carries the error
        // text.
        assertEquals("mismatch", new JSONObject(call("getLastCertificate").result.getMessage()).getString("error"));
    }

    @Test
    public void isInitializedOnceARootIsAdded() {
        // The answer is the string false, not a JSON boolean.
        assertEquals("false", call("isInitialized").result.getStrMessage());

        call("addRootCertificate", "root", ROOT);
        Object before = view.getWebViewClient();
        assertEquals("true", call("isInitialized").result.getStrMessage());
        // The soft reset restores the client after clearing the web view's data.
        assertNotSame(before, view.getWebViewClient());
    }

    @Test
    public void unknownActionAnswersAnError() {
        Callback callback = new Callback();
        // Unknown actions return false but still send an error message naming the action.
        assertFalse(plugin.execute("nothing", new JSONArray(), callback));
        assertEquals("Invalid method called: nothing", callback.result.getStrMessage());
    }
}
