/*
 * Cordova plugin that lets JavaScript register X.509 root certificates from app assets and pinning
 * keys, switch certificate pinning on or off, and read details of the last certificate kept by
 * STXTLSCordovaWebview. execute maps each action name to a private handler, and each handler
 * answers through the CallbackContext, with thrown exceptions turned into error callbacks. The
 * certificate list, key list and pinning flag are passed into a new STXTLSCordovaWebview that
 * overrideWebView installs as the WebView's client on the UI thread. That happens at initialize,
 * whenever the flag changes, and after the soft reset that isInitialized triggers.
 * getLastCertificate reads static fields of that client class, not this plugin's state.
 */
package com.dratanix;

import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;

public class DratanixTLS extends CordovaPlugin {

    private final static String TAG = "DratanixTLS";
    /**
     * Uppercase hex digits indexed by a nibble value from 0 to 15.
     */
    private final static char[] HEX_ARRAY_STX = "0123456789ABCDEF".toCharArray();

    /**
     * Root certificates in the order they were added. Each new client receives this list, and
     * isInitialized reports true once it holds at least one entry.
     */
    private List<Certificate> rootCertArray = new ArrayList<Certificate>();
    /**
     * Pinning keys exactly as JavaScript passed them, with no validation and with duplicates kept.
     */
    private List<String> pinningKeyArray = new ArrayList<String>();
    /**
     * Changed only by startCertificatePinning and stopCertificatePinning, and passed to every
     * client that overrideWebView builds.
     */
    private boolean certificatePinningActive = false;
    /**
     * Static, so it is shared by every instance of the plugin. It is assigned in overrideWebView
     * and only logged in getLastCertificate.
     */
    private static STXTLSCordovaWebview customWebView;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The base class must store cordova and webView first, because overrideWebView reads both
        // fields.
        super.initialize(cordova, webView);
        LOG.d(TAG, "Plugin initialized.");

        // Replace WebViewClient with custom one to allow certificate Pinning
        this.overrideWebView();
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        if (action.equals("addRootCertificate")) {
            try {
                // args[0] is used only as a display name. args[1] is the asset path.
                this.addRootCertificate(args.getString(0), args.getString(1), callbackContext);
            } catch (Exception e) {
                Log.e(TAG, "Loading root certificate failed!");
                callbackContext.error("Loading root certificate failed! " + e.getMessage());
            }
            return true;
        }

        if (action.equals("addCertificatePinningKey")) {
            try {
                this.addCertificatePinningKey(args.getString(0), callbackContext);
            } catch (Exception e) {
                Log.e(TAG, "Adding public key of trusted certificate failed!");
                callbackContext.error("Adding public key of trusted certificate failed! " + e.getMessage());
            }
            return true;
        }

        if (action.equals("startCertificatePinning")) {
            try {
                this.startCertificatePinning(callbackContext);
            } catch (Exception e) {
                Log.e(TAG, "Activating SSL Pinning failed!");
                callbackContext.error("Activating SSL Pinning failed! " + e.getMessage());
            }
            return true;
        }

        if (action.equals("stopCertificatePinning")) {
            try {
                this.stopCertificatePinning(callbackContext);
            } catch (Exception e) {
                Log.e(TAG, "Deactivating SSL Pinning failed!");
                callbackContext.error("Deactivating SSL Pinning failed! " + e.getMessage());
            }
            return true;
        }

        if (action.equals("getLastCertificate")) {
            try {
                this.getLastCertificate(callbackContext);
            } catch (Exception e) {
                Log.e(TAG, "Loading last valid Certificate failed!");
                callbackContext.error("Loading last valid Certificate failed! " + e.getMessage());
            }
            return true;
        }

        if (action.equals("isInitialized")) {
            try {
                this.isInitialized(callbackContext);
            } catch (Exception e) {
                Log.e(TAG, "isInitialized internal error!");
                callbackContext.error("isInitialized internal error! " + e.getMessage());
            }
            return true;
        }

        Log.e(TAG, "Invalid method called! " + action);
        callbackContext.error("Invalid method called: " + action);
        return false;
    }

    private void addRootCertificate(String fileName, String filePath, CallbackContext callbackContext) throws Exception {
        LOG.d(TAG, "Adding root certificate: " + fileName);

        // This check also ensures filePath has at least one character, so the substring(1) call
        // below cannot throw.
        if (fileName.isEmpty() || filePath.isEmpty()) {
            throw new Exception("Certificate name or path are empty. No certificate added.");
        }

        AssetManager assetManager = this.cordova.getActivity().getAssets();
        InputStream inStream;
        try {
            // Drops the first character so the path becomes relative to the asset root, as
            // AssetManager.open expects. For example, "/www/certs/root.cer" becomes
            // "www/certs/root.cer".
            inStream = assetManager.open(filePath.substring(1));
        } catch (Exception e) {
            throw new Exception("Loading root certificate from filesystem failed", e);
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Parses one certificate from the stream. The callback reports success only after the
            // add has succeeded.
            this.rootCertArray.add(cf.generateCertificate(inStream));
            callbackContext.success("Successfully added root certificate " + fileName);
        } catch (CertificateException e) {
            throw new CertificateException("Generating Certificate Object from Root Certificate failed", e);
        } finally {
            // Closes the stream on success and on failure alike.
            inStream.close();
        }
    }

    private void addCertificatePinningKey(String key, CallbackContext callbackContext) throws Exception {
        LOG.d(TAG, "Adding public key of trusted certificate");

        try {
            // The key is stored as received and sent back in the success message.
            this.pinningKeyArray.add(key);
            callbackContext.success("Successfully added trusted certificate: " + key);
        } catch (NumberFormatException e) {
            throw new Exception("Invalid certificate public key for certificate pinning");
        }
    }

    private void initSession(CallbackContext callbackContext) {
        callbackContext.success("true");
        return;
    }

    private void isInitialized(CallbackContext callbackContext) {
        // The reply is the string "true" or "false", not a boolean.
        if (this.rootCertArray.isEmpty()) {
            LOG.d(TAG, "isInitialized: false");
            callbackContext.success("false");
        } else {
            LOG.d(TAG, "isInitialized: true");
            callbackContext.success("true");
            // Runs after the reply is sent, and only when certificates are present. The reset is
            // posted to the UI thread.
            this.resetCon();
        }
        return;
    }

    private void startCertificatePinning(CallbackContext callbackContext) {
        LOG.d(TAG, "Activating certificate Pinning. Only trusted certificates allowed.");

        // When pinning is already active, the client is not rebuilt, but the call still reports
        // success.
        if (!this.certificatePinningActive) {
            this.certificatePinningActive = true;
            this.overrideWebView();
        }

        callbackContext.success("Activated SSL pinning");
    }

    private void stopCertificatePinning(CallbackContext callbackContext) throws IOException {
        LOG.d(TAG, "Deactivating certificate Pinning");

        try {
            // Clears the WebView's stored SSL error decisions on the UI thread before pinning is
            // switched off.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SystemWebView wv = (SystemWebView) webView.getView();
                    wv.clearSslPreferences();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Got unkown error during passing to UI Thread", e);
        }

        // Rebuilds the client only if pinning was on, so a repeated stop just clears SSL
        // preferences.
        if (this.certificatePinningActive) {
            this.certificatePinningActive = false;
            this.overrideWebView();
        }

        callbackContext.success("Deactivated SSL pinning");
    }

    /**
     * There are three outcomes: a certificate gives certificateData, no certificate with an error
     * string gives error, and neither makes the method throw, so execute sends an error callback.
     */
    private void getLastCertificate(CallbackContext callbackContext) throws Exception {
        LOG.d(TAG, "Retriving information for last valid certificate");

        JSONObject jsonRes = new JSONObject();
        X509Certificate crt = null;
        String certError = null;
        try {
            Log.e(TAG, "Which customWebView: " + customWebView);
            // Reads static state kept by STXTLSCordovaWebview. Any exception leaves crt and
            // certError null, which ends in the exception below.
            crt = (X509Certificate) STXTLSCordovaWebview.lastValidCert;
            certError = STXTLSCordovaWebview.lastCertError;
        } catch (Exception e) {
            // fail silently
        }

        if (crt != null) {
            byte[] cert_der_encoded = crt.getEncoded();
            byte[] cert_der_fingerprint256 = new byte[0];
            // Fingerprint256 is the SHA-256 digest of the DER encoding. If hashing fails, the
            // empty array makes it an empty string.
            MessageDigest md256 = MessageDigest.getInstance("SHA256");

            try {
                md256.update(cert_der_encoded);
                cert_der_fingerprint256 = md256.digest();
                Log.e(TAG, "cert_der_fingerprint: " + bytesToHex_STX(cert_der_fingerprint256));
            } catch (Exception e) {
                // fail silently
            }

            String issuer = crt.getIssuerX500Principal().getName();
            String subject = crt.getSubjectX500Principal().getName();
            String publicKey = crt.getPublicKey().toString();
            // This is the hex of the certificate's signature bytes. It is logged but not sent to
            // JavaScript.
            String fingerprint = bytesToHex_STX(crt.getSignature());

            LOG.d(TAG, "Retriving information for last valid certificate");
            Log.e(TAG, "issuedBy: " + issuer);
            Log.e(TAG, "issuedTo: " + subject);
            Log.e(TAG, "publicKey: " + publicKey);
            Log.e(TAG, "fingerprint: " + fingerprint);

            // Data is returned only when subject, issuer and public key text are all non-empty.
            // Otherwise the reply carries an error marker instead.
            if (!subject.isEmpty() && !issuer.isEmpty() && !publicKey.isEmpty()) {
                JSONObject certInfo = new JSONObject();
                certInfo.put("issuedTo", subject);
                certInfo.put("issuedBy", issuer);
                certInfo.put("publicKey", publicKey);
                certInfo.put("fingerprint256", bytesToHex_STX(cert_der_fingerprint256));

                jsonRes.put("certificateData", certInfo);
            } else {
                jsonRes.put("error", "certificateDataIncomplete");
            }

            callbackContext.success(jsonRes);
        } else if (certError != null) {
            jsonRes.put("error", certError);
            callbackContext.success(jsonRes);
        } else {
            throw new Exception("Internal error while getting last certificate");
        }
    }

    /**
     * Clears history, cache, SSL preferences, cookies and web storage, then reinstalls a client
     * built from the current lists and flag.
     */
    private void resetCon() {
        LOG.d(TAG, "Resetting WebView connection (soft reset)");

        cordova.getActivity().runOnUiThread(() -> {
            try {
                // Get WebView from Cordova
                SystemWebView wv = (SystemWebView) webView.getView();

                // Soft-Reset: Only remove data, restore Pinning afterwards
                wv.clearHistory();
                wv.clearCache(true);
                wv.clearSslPreferences();

                // Passing null means no completion callback is used. flush then writes the cookie
                // store to persistent storage.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();

                WebStorage.getInstance().deleteAllData();

                // Resetting only clears, so restore previous state
                overrideWebView();

                LOG.d(TAG, "WebView reset (soft) successfully");
            } catch (Exception e) {
                Log.e(TAG, "Error resetting WebView", e);
            }
        });
    }

    private void overrideWebView() {
        LOG.d(TAG, "Overriding custom Webview");

        // A one-element array lets the anonymous Runnable pass the new client out, because a
        // captured local variable must be effectively final.
        final STXTLSCordovaWebview[] tempWebviewClient = {null};

        try {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SystemWebView wv = (SystemWebView) webView.getView();

                        // Override WebViewClient with custom wrapper
                        STXTLSCordovaWebview customWebView = new STXTLSCordovaWebview((SystemWebViewEngine) webView.getEngine(),
                                cordova,
                                rootCertArray,
                                pinningKeyArray,
                                certificatePinningActive);

                        // Clears the cache and SSL decisions and stops the current load before the
                        // client is swapped. This keeps earlier results from carrying over to the
                        // new client.
                        webView.clearCache();
                        wv.clearSslPreferences();
                        webView.stopLoading();

                        // Let WebView use the new client
                        wv.setWebViewClient(customWebView);

                        tempWebviewClient[0] = customWebView;
                    } catch (Exception e) {
                        Log.e(TAG, "Got unkown error during setting webview in activity", e);
                    }
                }
            });
            customWebView = tempWebviewClient[0];
            Log.e(TAG, "Store customWebView: " + customWebView);
        } catch (Exception e) {
            Log.e(TAG, "Got unkown error during passing to UI Thread", e);
        }
    }

    /**
     * Gives two uppercase hex digits per byte, high nibble first, and an empty array gives an
     * empty string. For example, byte -81 becomes 175 after & 0xFF, and 175 >>> 4 = 10 gives "A"
     * while 175 & 0x0F = 15 gives "F", so the result is "AF".
     */
    public static String bytesToHex_STX(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask removes sign extension, so a negative byte becomes a value from 0 to 255
            // and both indexes stay within the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY_STX[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY_STX[v & 0x0F];
        }
        return new String(hexChars);
    }
}
