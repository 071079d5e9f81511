/*
 * Delivers BOOT_COMPLETED straight to BootReceiver without calling load(), and checks that the
 * host still finishes loading and has a model.
 */
package yo.host;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import yo.widget.BootReceiver;

public class BootReceiverTest extends HostTestSupport {
    @Test
    public void bootBringsTheHostUp() throws Exception {
        writeOptions(new JSONObject());

        new BootReceiver().onReceive(host, new Intent(Intent.ACTION_BOOT_COMPLETED));

        waitUntil(() -> host.isLoaded());
        assertTrue(host.getModel() != null);
    }
}
