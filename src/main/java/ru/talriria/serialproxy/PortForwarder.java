/*
 * Keeps a static registry of running forwarders keyed by TCP port, with static methods to start,
 * detach and list them. start with a tty path builds a SocatForwarder and start with a UsbDevice
 * builds a UsbSerialForwarder, each registered only if construction succeeds. A USB start on a
 * port already in the map hands the new device to the existing forwarder instead. stop(UsbDevice)
 * clears a forwarder's device but leaves its entry, so the port stays reserved for a later
 * reattach. checkProbeReply matches received bytes against a device's reply prefixes.
 */
package ru.talriria.serialproxy;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import ru.talriria.util.Logcat;
import ru.talriria.util.Util;

public class PortForwarder {
    
    public static final Logger LOGGER = Logcat.getLogger("PortForwarder");
    
    /**
     * No method here removes entries, so a started port stays taken while the class is loaded.
     */
    private static final Map<Integer, PortForwarder> FORWARDERS_MAP = new HashMap<Integer, PortForwarder>();
    
    protected DeviceOptions mDeviceOptions;
    /**
     * Subclass constructors may throw; both start methods catch this and leave the port
     * unregistered.
     */
    protected PortForwarder(DeviceOptions options) throws Exception {
        mDeviceOptions = options;
    }
    
    
    public DeviceOptions getOptions() {
        return mDeviceOptions;
    }
    
    /**
     * Base forwarders report no device, so stop(UsbDevice) never matches them unless a subclass
     * overrides this.
     */
    public UsbDevice getUsbDevice() {
        return null;
    }
    
    public void setUsbDevice(UsbDevice usb) {
        LOGGER.warning("Set USB device: not USB forwarder");
    }
    
    // forwarders stuff
    
    public static boolean start(String tty, DeviceOptions options) {
        boolean res = false;
        int port = options.tcpPort;
        
        // A taken port makes this return false without touching the existing forwarder.
        if (FORWARDERS_MAP.containsKey(port)) {
            LOGGER.severe("Already have forwarder for " + port);
        } else {
            try {
                SocatForwarder forw = new SocatForwarder(tty, options);
                
                LOGGER.info("Start socat forwarder " + port + " on " + tty);
                
                FORWARDERS_MAP.put(port, forw);
                
                res = true;
            } catch (Exception exc) {
                LOGGER.severe("Start socat exc: " + exc);
            }
        }
        
        return res;
    }

    public static boolean start(UsbDevice dev, UsbManager man, DeviceOptions options) {
        boolean res = false;
        // Used only for logging: vendor 0x1234 and product 0xabc give 1234:0abc.
        String name = String.format("%04x:%04x", dev.getVendorId(), dev.getProductId());
        int port = options.tcpPort;
        if (FORWARDERS_MAP.containsKey(port)) {
            PortForwarder old = FORWARDERS_MAP.get(port);
            LOGGER.info("Restart usbserial forwarder " + port + " on " + name);
            // Returns success by reusing the registered forwarder; an entry keeping the base
            // setUsbDevice only logs a warning.
            old.setUsbDevice(dev);
            res = true;
        } else {
            try {
                UsbSerialForwarder forw = new UsbSerialForwarder(dev, man, options);
                
                LOGGER.info("Start usbserial forwarder " + port + " on " + name);
                
                FORWARDERS_MAP.put(port, forw);
                
                res = true;
            } catch (Exception exc) {
                LOGGER.severe("Start usbserial exc: " + exc);
            }
        }
        return res;
    }
    
    public static void stop(UsbDevice dev) {
        if (dev == null) {
            return;
        }
        
        // Only the first match is detached, and its entry stays in the map.
        for (PortForwarder f : FORWARDERS_MAP.values()) {
            if (dev.equals(f.getUsbDevice())) {
                LOGGER.info("Stop usbserial forwarder " + f.getOptions().tcpPort);
                f.setUsbDevice(null);
                return;
            }
        }
    }
    
    /**
     * Names follow HashMap iteration order, which is unspecified; trim drops the trailing space,
     * and an empty map gives an empty string.
     */
    public static String getDeviceNames() {
        StringBuilder buf = new StringBuilder();
        for (PortForwarder fw : FORWARDERS_MAP.values()) {
            buf.append(fw.getOptions().name).append(" ");
        }
        return buf.toString().trim();
    }
    
    // helpers
    
    protected static boolean checkProbeReply(DeviceOptions options, byte[] buf) {
        // True at the first prefix for which Util.compareByteArrays succeeds over that prefix's
        // length; false when none match or there are no prefixes.
        boolean res = false;
        byte[][] replies = options.probeReplyPrefixes;
        for (int ic = 0; ic < replies.length; ic++) {
            byte[] reply = replies[ic];
            if (Util.compareByteArrays(buf, reply, reply.length)) {
                res = true;
                break;
            }
        }

        return res;
    }

}
