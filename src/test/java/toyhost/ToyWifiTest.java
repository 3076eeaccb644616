package toyhost;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The toy joins a Wi-Fi network through the example host (stubs/toyhost). A class of its own, so
 * a JVM of its own: the toy's Wi-Fi code registers its receiver when the toy starts, and
 * Robolectric drops receivers between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ToyWifiTest {

    @Test
    public void wifiNetworkIsJoined() throws Exception {
        assertEquals("Home", ToyHost.get().wifi("Home", "secret12"));
    }
}
