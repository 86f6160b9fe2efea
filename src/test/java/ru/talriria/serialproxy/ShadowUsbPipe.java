package ru.talriria.serialproxy;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The device's side of a USB connection, for tests: bulk transfers go through one queue for each
 * endpoint, CDC line coding is kept as a device keeps it, and an interface is claimed by one
 * connection at a time.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbPipe extends ShadowUsbDeviceConnection {
    private static final Map<UsbEndpoint, BlockingQueue<byte[]>> QUEUES = new ConcurrentHashMap<>();
    private static final Map<UsbInterface, UsbDeviceConnection> CLAIMS = new ConcurrentHashMap<>();
    static final byte[] LINE_CODING = new byte[7];

    @RealObject
    private UsbDeviceConnection connection;

    static BlockingQueue<byte[]> queue(UsbEndpoint endpoint) {
        return QUEUES.computeIfAbsent(endpoint, e -> new LinkedBlockingQueue<>());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return CLAIMS.computeIfAbsent(intf, i -> connection) == connection;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return CLAIMS.remove(intf, connection);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            queue(endpoint).add(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        try {
            byte[] data = queue(endpoint).poll(timeout, TimeUnit.MILLISECONDS);
            if (data == null) {
                return -1;
            }
            System.arraycopy(data, 0, buffer, offset, data.length);
            return data.length;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        if (request == 0x20) {
            System.arraycopy(buffer, 0, LINE_CODING, 0, length);
        } else if (request == 0x21) {
            System.arraycopy(LINE_CODING, 0, buffer, 0, length);
        }
        return length;
    }
}
