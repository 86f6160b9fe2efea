/*
 * Checks under Robolectric that the shipped device options load with the expected device lists per
 * USB id and the expected text forms, and that probe replies are accepted when they start with one
 * of a device's reply prefixes and rejected otherwise in the cases tried.
 */
package ru.talriria.serialproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceOptionsTest {

    @Test
    public void shippedOptionsLoadInProbeOrderWithUsbIdFallback() {
        DeviceOptions.load();
        assertEquals(Arrays.asList("scale", "modem"), DeviceOptions.getDevicesOnUsbId(""));
        assertEquals(Arrays.asList("arduino"), DeviceOptions.getDevicesOnUsbId("2341:0043"));
        // An unknown USB id yields the same list as the empty id.
        assertEquals(Arrays.asList("scale", "modem"), DeviceOptions.getDevicesOnUsbId("ffff:0001"));
        assertEquals("scale:9600.7O1->5002 probe#10:570d reply#0:02 ", DeviceOptions.getOptions("scale").toString());
        assertEquals("reader:19200.8E1->5012 probe#9999: ", DeviceOptions.getOptions("reader").toString());
        // An unknown device name returns null rather than throwing.
        assertNull(DeviceOptions.getOptions("nothing"));
    }

    @Test
    public void probeReplyMustStartWithOneOfThePrefixes() {
        DeviceOptions modem = new DeviceOptions("modem", 9600, 8, 1, "none", 5001, 20, "AT\r".getBytes(),
                new byte[][] {"OK".getBytes(), "AT\r".getBytes()});
        assertTrue(PortForwarder.checkProbeReply(modem, "OK\r\n".getBytes()));
        // The echoed "AT\r" prefix alone is enough, even though "OK" appears later.
        assertTrue(PortForwarder.checkProbeReply(modem, "AT\r\r\nOK".getBytes()));
        // "O" is shorter than the "OK" prefix, so a partial match is rejected.
        assertFalse(PortForwarder.checkProbeReply(modem, "O".getBytes()));
        assertFalse(PortForwarder.checkProbeReply(modem, "ERROR".getBytes()));
    }
}
