/*
 * Decides whether a Cordova system WebView may continue past a TLS certificate error. It checks
 * the server certificate against a configured list of root certificates and, when pinning is on,
 * first against a list of allowed public-key strings. onReceivedSslError turns the SslError's
 * certificate into an X.509 certificate through getX509Certificate, applies the pin check, and
 * hands off to checkCertificate, which calls proceed or cancel on the handler. The outcome is
 * recorded in the static fields lastValidCert and lastCertError, which every error callback clears
 * first and all instances share.
 */
package com.dratanix;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class STXTLSCordovaWebview extends SystemWebViewClient{

    public static final String TAG = "DratanixTLS-Webview";

    private CordovaInterface cordovaContext;
    private List<Certificate> rootCertArray;
    /**
     * Each entry is compared by string equality with toString() of the server certificate's public
     * key, so it must be written in exactly that form.
     */
    private List<String> pinningKeyArray;

    private boolean certificatePinningActive;

    // Last certificate
    public static String lastCertError;
    /**
     * Static, so these hold the result of the most recent error callback on any instance.
     * lastCertError is "unpinned", "issuedCertEmpty", "mismatch" or "rootCertEmpty" after a
     * cancel, and null after a proceed.
     */
    public static Certificate lastValidCert;


    /**
     * The lists are kept as passed in. A null list would make the pinning loop or the root checks
     * throw on the first TLS error.
     */
    public STXTLSCordovaWebview(SystemWebViewEngine parentEngine, CordovaInterface context, List<Certificate> rootCertificateList, List<String> pinningPublicKeys, boolean pinningActive) {
        super(parentEngine);
        Log.d(TAG, "STXTLSCordovaWebview");
        cordovaContext = context;
        rootCertArray = rootCertificateList;
        pinningKeyArray = pinningPublicKeys;
        certificatePinningActive = pinningActive;
    }

    /**
     * Without pinning, the certificate goes straight to the root check. With pinning, its key must
     * first match a pinned entry.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.d(TAG, "Received certificate request. Initializing verification");
        LOG.d(TAG, "Received certificate request. Initializing verification");

        // Extract certificate from SslError object
        Certificate deviceCertificate = getX509Certificate(error.getCertificate());

        Log.v(TAG, "Device certificate: " + deviceCertificate);

        // Cleared before any check so that a result left from an earlier connection is not read as
        // the outcome of this one.
        lastValidCert = null;
        lastCertError = null;

        // Is pinning active ?
        if (! certificatePinningActive) {

            Log.d(TAG, "Certificate Pinning inactive");

            // Certificate validation against the root certificates.
            checkCertificate(deviceCertificate, handler, error);

        } else {

            Log.d(TAG, "Certificate Pinning active");

            // Get the public key from ssl server certificate
            String deviceCertificatePublicKey = deviceCertificate != null ? deviceCertificate.getPublicKey().toString() : "";

            // The string is empty only when the certificate could not be parsed, so that case is
            // cancelled as issuedCertEmpty without reaching the root check.
            if (!deviceCertificatePublicKey.isEmpty()) {

                Log.v(TAG, "Device key is: " + deviceCertificatePublicKey);

                for (String pinningKey: pinningKeyArray) {

                    Log.v(TAG, "Current public key is: " + pinningKey);

                    if (deviceCertificatePublicKey.equals(pinningKey)) {

                        Log.d(TAG, "Device certificate is pinned");
                        // Certificate validation against the root certificates.
                        checkCertificate(deviceCertificate, handler, error);
                        // Returning here means the unpinned cancel below runs only when no pinned
                        // entry matched.
                        return;
                    }
                }

                Log.e(TAG, "Device certificate is not pinned!");
                lastCertError = "unpinned";
                handler.cancel();

            }
            else {
                Log.e(TAG, "Device certificate public key is null!");
                lastCertError = "issuedCertEmpty";
                handler.cancel();
            }
        }
    }

    /**
     * Tries each root's public key against the server certificate's signature. A verifying root
     * leads to proceed unless the SslError also carries a date, host-name or invalid-certificate
     * error. Every other outcome cancels and sets a reason.
     */
    private void checkCertificate(Certificate currentCertificate, SslErrorHandler handler, SslError error){

        Log.d(TAG, " Function checkCertificate called");

        // Both a parsed certificate and at least one root are needed. A null certificate with an
        // empty root list is reported as rootCertEmpty, because that branch is tested first.
        if ( (currentCertificate != null) && !rootCertArray.isEmpty() ) {

            boolean isValid = false;

            // Loop through array
            for (Certificate rootCert : rootCertArray) {
                Log.v(TAG, "Root certificate looks like this: " + rootCert.toString());
                try {
                    // Verify the device certificate's signature with the root public key.
                    // If any error is thrown, the root certificate did not sign it.
                    currentCertificate.verify(rootCert.getPublicKey());
                    // The root only stands in for the unknown authority: any other error refuses.
                    if (error.hasError(SslError.SSL_NOTYETVALID) || error.hasError(SslError.SSL_EXPIRED)
                            || error.hasError(SslError.SSL_IDMISMATCH) || error.hasError(SslError.SSL_DATE_INVALID)
                            || error.hasError(SslError.SSL_INVALID)) {
                        // Leaving the loop with isValid still false makes the code below cancel as
                        // mismatch. For example, an expired certificate signed by a listed root is
                        // refused.
                        break;
                    }
                    // Certificate matches with this one.
                    isValid = true;
                    Log.d(TAG, "Device certificate valid. Proceeding...");
                    // Save currently connected certificate.
                    lastValidCert = currentCertificate;
                    Log.d(TAG, "Save certificate: " + lastValidCert);
                    lastCertError = null;
                    handler.proceed();
                } catch (CertificateException e) {
                    // Each exception from verify is logged and the loop moves on to the next root,
                    // so a single root's failure does not refuse the certificate by itself.
                    e.printStackTrace();
                    Log.e(TAG, "Verifying issued Certificate failed. Unsupported signature algorithms.", e);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Verifying issued Certificate failed. Incorrect key.", e);
                } catch (SignatureException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Verifying issued Certificate failed. Signature error", e);
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Verifying issued Certificate failed. No default provider.", e);
                } catch (InvalidKeyException e) {
                    Log.v(TAG, "Verifying issued Certificate failed. Encoding error. Certificates might not match.", e);
                } catch (Exception e) {
                    Log.v(TAG, "Something happen: ", e);
                }
            }
            // Root certificates did not match, or the error held more than the unknown authority
            if (!isValid) {
                Log.e(TAG, "Device certificate does not match with any root certificate!");
                lastCertError = "mismatch";
                handler.cancel();
            }
        }
        else if (rootCertArray.isEmpty() ) {
            Log.e(TAG, "Root certificate list is empty");
            lastCertError = "rootCertEmpty";
            handler.cancel();
        }
        else if (currentCertificate == null) {
            Log.e(TAG, "Issued certificate is empty");
            lastCertError = "issuedCertEmpty";
            handler.cancel();
        }
    }

    /**
     * Rebuilds a java.security certificate from the platform SslCertificate by reading its encoded
     * bytes from the saved-state Bundle under "x509-certificate". It returns null when those bytes
     * are absent or cannot be parsed, and the callers treat null as issuedCertEmpty.
     */
    private Certificate getX509Certificate(final SslCertificate sslCertificate) {
        final Bundle bundle = SslCertificate.saveState(sslCertificate);
        final byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes == null) {
            return null;
        } else {
            try {
                final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                return certFactory.generateCertificate(new ByteArrayInputStream(bytes));
            } catch (CertificateException e) {
                return null;
            }
        }
    }
}
