package de.draterex.gt;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host creates the web view, reads res/xml/config.xml and starts DratanixTLS.
        loadUrl(launchUrl);
    }
}
