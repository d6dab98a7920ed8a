/*
 * Starts MainActivity under Robolectric and checks that the host's startup registered the
 * DratanixTLS plugin with the plugin manager and installed an STXTLSCordovaWebview as the web
 * view's client, the two pieces the plugin tests call into.
 */
package de.draterex.gt;

import static org.junit.Assert.assertTrue;

import com.dratanix.DratanixTLS;
import com.dratanix.STXTLSCordovaWebview;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePluginAndItsClient() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CordovaActivity gives its web view the id 100.
        SystemWebView view = activity.findViewById(100);

        assertTrue(view.getCordovaWebView().getPluginManager().getPlugin("DratanixTLS") instanceof DratanixTLS);
        assertTrue(view.getWebViewClient() instanceof STXTLSCordovaWebview);
    }
}
