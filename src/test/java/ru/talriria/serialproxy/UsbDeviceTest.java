package ru.talriria.serialproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** USB devices made with UsbDevice.Builder; ShadowUsbPipe plays their side of each transfer */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPipe.class)
public class UsbDeviceTest {
    private Application app;
    private UsbManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        Host.prepare(null);
    }

    private static UsbEndpoint bulk(int address) {
        return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    }

    private static UsbInterface iface(int id, int cls, UsbEndpoint... endpoints) {
        UsbInterface i = new UsbInterface(id, 0, "if" + id, cls, 0, 0);
        i.setEndpoints(endpoints);
        return i;
    }

    /** A device with bulk IN endpoint 0x81 and OUT endpoint 0x02 on its last interface */
    private static UsbDevice device(String name, int vendor, int product, boolean printer) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        UsbInterface data = iface(printer ? 0 : 1, printer ? UsbConstants.USB_CLASS_PRINTER
                : UsbConstants.USB_CLASS_CDC_DATA, bulk(0x81), bulk(0x02));
        config.setInterfaces(printer ? new UsbInterface[] {data}
                : new UsbInterface[] {iface(0, UsbConstants.USB_CLASS_COMM), data});
        return new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private static UsbEndpoint endpoint(UsbDevice device, int index) {
        return device.getInterface(device.getInterfaceCount() - 1).getEndpoint(index);
    }

    /** What the device receives, until n bytes are in */
    private static byte[] received(UsbDevice device, int n) throws InterruptedException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        while (got.size() < n) {
            byte[] chunk = ShadowUsbPipe.queue(endpoint(device, 1)).poll(5, TimeUnit.SECONDS);
            if (chunk == null) {
                break;
            }
            got.write(chunk, 0, chunk.length);
        }
        return got.toByteArray();
    }

    /** Bytes both ways between a client on port and the device */
    private static void assertForwarded(UsbDevice device, int port) throws Exception {
        try (Socket client = Host.connect(InetAddress.getLocalHost(), port)) {
            client.getOutputStream().write("hello".getBytes());
            assertArrayEquals("hello".getBytes(), received(device, 5));
            ShadowUsbPipe.queue(endpoint(device, 0)).add("world".getBytes());
            assertArrayEquals("world".getBytes(), Host.read(client.getInputStream(), 5));
        }
    }

    private static void assertClosedAtOnce(int port) throws IOException {
        try (Socket client = Host.connect(InetAddress.getLocalHost(), port)) {
            assertEquals(-1, client.getInputStream().read());
        } catch (SocketException reset) {
            // closed at once, with a reset
        }
    }

    private SerialProxyService start() {
        return Robolectric.buildService(SerialProxyService.class).create().get();
    }

    private static boolean lists(SerialProxyService service, String name, long ms) {
        return Host.idleUntil(() -> (" " + Host.notificationText(service) + " ").contains(" " + name + " "), ms);
    }

    @Test
    public void serialDevicePresentAtStartIsProbedAndForwarded() throws Exception {
        UsbDevice arduino = device("/dev/bus/usb/001/010", 0x2341, 0x0043, false);
        ShadowUsbPipe.queue(endpoint(arduino, 0)).add("READY\r\n".getBytes());
        shadowOf(manager).addOrUpdateUsbDevice(arduino, true);
        SerialProxyService service = start();
        assertTrue(lists(service, "arduino", 10000));
        assertArrayEquals(new byte[] {0x3f, 0x0a}, received(arduino, 2));
        assertForwarded(arduino, 5010);
        ByteBuffer coding = ByteBuffer.wrap(ShadowUsbPipe.LINE_CODING).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(115200, coding.getInt(0));
        assertEquals(8, coding.get(6));
    }

    @Test
    public void printerAttachedLaterThroughUsbEventReceiverIsForwarded() throws Exception {
        SerialProxyService service = start();
        UsbDevice printer = device("/dev/bus/usb/001/020", 0x04b8, 0x0202, true);
        shadowOf(manager).addOrUpdateUsbDevice(printer, true);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, printer);
        ActivityController<UsbEventReceiver> activity = Robolectric.buildActivity(UsbEventReceiver.class, attached);
        activity.setup();
        assertTrue(activity.get().isFinishing());
        assertTrue(lists(service, "Printer", 10000));
        assertForwarded(printer, 9100);
    }

    private static long permissionRequests() {
        return ShadowLog.getLogsForTag("SerialProxy").stream()
                .filter(log -> log.msg.startsWith("Request device permissions")).count();
    }

    private static Intent permissionReply(UsbDevice device, boolean granted) {
        return new Intent(SerialProxyService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
    }

    @Test
    public void deviceWithoutPermissionIsForwardedOnceGranted() throws Exception {
        UsbDevice reader = device("/dev/bus/usb/001/030", 0x16c0, 0x0483, false);
        shadowOf(manager).addOrUpdateUsbDevice(reader, false);
        SerialProxyService service = start();
        assertFalse(lists(service, "reader", 2000));
        assertEquals(1, permissionRequests());
        // A denial is not asked again.
        app.sendBroadcast(permissionReply(reader, false));
        assertFalse(lists(service, "reader", 500));
        assertEquals(1, permissionRequests());
        shadowOf(manager).addOrUpdateUsbDevice(reader, true);
        app.sendBroadcast(permissionReply(reader, true));
        assertTrue(lists(service, "reader", 10000));
        assertForwarded(reader, 5012);
    }

    @Test
    public void detachedDeviceClosesClientsAndServesAgainOnReattach() throws Exception {
        UsbDevice display = device("/dev/bus/usb/001/040", 0x0483, 0x5740, false);
        shadowOf(manager).addOrUpdateUsbDevice(display, true);
        SerialProxyService service = start();
        assertTrue(lists(service, "display", 10000));

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, display));
        Host.idleUntil(() -> false, 200);
        assertClosedAtOnce(5011);

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, display));
        Host.idleUntil(() -> false, 1000);
        assertForwarded(display, 5011);
    }

    @Test
    public void forwarderKeepsItsDeviceAndStopUnbindsOnlyItsHolder() throws Exception {
        UsbDevice first = device("/dev/bus/usb/002/001", 0x1234, 0x0001, false);
        UsbDevice second = device("/dev/bus/usb/002/002", 0x1234, 0x0002, false);
        DeviceOptions one = new DeviceOptions("one", 9600, 8, 1, "none", 5091, 0, null, null);
        DeviceOptions two = new DeviceOptions("two", 9600, 8, 1, "none", 5092, 0, null, null);
        assertTrue(PortForwarder.start(first, manager, one));
        assertTrue(PortForwarder.start(second, manager, two));
        // Port 5091 is bound to the first device, and another one does not take it over.
        assertTrue(PortForwarder.start(second, manager, one));
        assertForwarded(first, 5091);

        PortForwarder.stop(first);
        assertClosedAtOnce(5091);
        assertForwarded(second, 5092);
    }
}
