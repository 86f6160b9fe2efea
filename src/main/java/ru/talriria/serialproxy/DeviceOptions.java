/*
 * Holds the serial and probe settings for one device and builds two static lookup tables from the
 * device_options XML resource. load walks the resource with a pull parser, gathering attributes
 * and probe text for each serial-device element into local variables. At that element's end tag it
 * turns them into an immutable DeviceOptions stored by name and listed under its usb-id. Each
 * usb-id list is then sorted by ascending probe order. getOptions and getDevicesOnUsbId only read
 * these shared maps, so load must have run first. getTtysLayout separately maps tty port names to
 * device names for the layout named in a file on the sdcard.
 */
package ru.talriria.serialproxy;

import android.content.res.XmlResourceParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.talriria.util.Logcat;
import ru.talriria.util.Paths;
import ru.talriria.util.StaticApplication;
import ru.talriria.util.Util;

public class DeviceOptions {
    
    public static final Logger LOGGER = Logcat.getLogger("DeviceOptions");
    
    public static final String TAG_SERIAL_DEVICE = "serial-device";
    public static final String TAG_OPTIONS = "options";
    public static final String TAG_TCP = "tcp";
    public static final String TAG_PORT = "port";
    public static final String TAG_PROBE = "probe";
    public static final String TAG_REPLY = "reply";
    public static final String TAG_LAYOUT = "layout";
    
    public static final String ATTR_NAME = "name";
    public static final String ATTR_USB_ID = "usb-id";
    public static final String ATTR_BAUDRATE = "baudrate";
    public static final String ATTR_BITS = "bits";
    public static final String ATTR_PARITY = "parity";
    public static final String ATTR_STOPBITS = "stopbits";
    public static final String ATTR_PORT = "port";
    public static final String ATTR_ORDER = "order";
    public static final String ATTR_ARCH = "arch";
    public static final String ATTR_DEVICE = "device";

    /**
     * A missing property yields an empty string, which matches no X86_ARCH entry, so IS_X86 is
     * then false.
     */
    public static final String ARCH = System.getProperty("os.arch", "").toLowerCase();
    public static final List<String> X86_ARCH = Arrays.asList(
        "x86", "x86_64", "i686"
    );
    
    public static final boolean IS_X86 = X86_ARCH.contains(ARCH);

    public final String name;
    public final int baudrate;
    public final int bits;
    public final int stopbits;
    /**
     * toString tests oddParity first, so it prints O whenever oddParity is set, else E for
     * evenParity, else N.
     */
    public final boolean oddParity;
    public final boolean evenParity;
    /**
     * PortForwarder keys running forwarders by this port, so two devices sharing it cannot each
     * get their own forwarder.
     */
    public final int tcpPort;
    /**
     * Lower values come first in each usb-id list after sortUsbIds; load assigns 9999 to a device
     * with no probe element.
     */
    public final int probeOrder;
    /**
     * Bytes of the probe element's hex text; probeReplyPrefixes holds one array per reply element,
     * in document order.
     */
    public final byte[] probeRequest;
    public final byte[][] probeReplyPrefixes;
    
    
    /**
     * Arrays are stored by reference. A null parity throws NullPointerException at toLowerCase,
     * and load catches that and drops the device.
     */
    public DeviceOptions(String devName, int baud, int bitCount, int stopBits, String parity,
        int tcpPort, int order, byte[] request, byte[][] replies) {

        name = devName;
        baudrate = baud;
        bits = bitCount;
        stopbits = stopBits;
        // Matching is case-insensitive, so ODD and odd act alike; any other value, such as none,
        // leaves both flags false.
        String parityName = parity.toLowerCase();
        if (parityName.equals("odd")) {
            oddParity = true;
            evenParity = true;
        } else if (parityName.equals("even")) {
            oddParity = false;
            evenParity = true;
        } else {
            oddParity = false;
            evenParity = false;
        }
        this.tcpPort = tcpPort;
        probeOrder = order;
        probeRequest = request;
        probeReplyPrefixes = replies;

    }
    
    /**
     * For a device named gps at 9600 baud, 8 bits, no parity, 1 stop bit and port 5000 this gives
     * gps:9600.8N1->5000 probe#9999, followed by the hex request and each reply prefix when a
     * request is set.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(name).append(":");
        buf.append(baudrate).append(".");
        buf.append(bits);
        buf.append(oddParity ? "O" : (evenParity ? "E" : "N"));
        buf.append(stopbits);
        buf.append("->").append(tcpPort);
        buf.append(" probe#").append(probeOrder);
        if (probeRequest != null) {
            buf.append(":").append(Util.hexString(probeRequest)).append(" ");
            if (probeReplyPrefixes != null) {
                for (int ic = 0; ic < probeReplyPrefixes.length; ic++) {
                    buf.append("reply#").append(ic).append(":");
                    buf.append(Util.hexString(probeReplyPrefixes[ic])).append(" ");
                }
            }
        }
        
        return buf.toString();
    }
    
    /**
     * A later serial-device with the same name replaces the earlier entry here.
     */
    private static final Map<String, DeviceOptions> DEVICE_OPTIONS = new HashMap<String, DeviceOptions>();
    /**
     * Devices without a usb-id sit under the empty-string key; each list is sorted by probe order
     * at the end of load.
     */
    private static final Map<String, List<String>> DEVICE_USB_IDS = new HashMap<String, List<String>>();
    
    /**
     * Returns null for names load did not store, including devices whose values failed to decode.
     */
    public static final DeviceOptions getOptions(String devName) {
        if (!DEVICE_OPTIONS.containsKey(devName)) {
            return null;
        }
        return DEVICE_OPTIONS.get(devName);
    }
    
    /**
     * Unknown or null ids fall back to the empty-string list of devices declared without a usb-id;
     * the result is null when that key is absent too, as before load runs.
     */
    public static final List<String> getDevicesOnUsbId(String usbNm) {
        if (!DEVICE_USB_IDS.containsKey(usbNm)) {
            usbNm = "";
        }
        return DEVICE_USB_IDS.get(usbNm);
    }
    
    /**
     * Clearing first makes each call replace earlier results instead of merging with them.
     */
    public static final void load() {
        DEVICE_OPTIONS.clear();
        DEVICE_USB_IDS.clear();
        
        XmlResourceParser p = StaticApplication.getContext().getResources().getXml(R.xml.device_options);
        
        String dev = "";
        String usb = "";
        String baud = "";
        String bits = "";
        String stop = "";
        String parity = "";
        String tcp = "";
        // This 0 applies only before the first serial-device tag; each serial-device start resets
        // order to 9999, so devices without a probe sort after probed ones.
        String order = "0";
        String probe = "";
        List<String> replies = new ArrayList<String>();
        
        try {
            int eventType = p.getEventType();
            // These flags tell the TEXT branch whether text lies inside a probe or reply element.
            boolean inProbe = false, inReply = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Element names are trimmed and lowercased, so they match case-insensitively;
                    // attribute names are not.
                    String tag = p.getName().trim().toLowerCase();
                    if (tag.equals(TAG_SERIAL_DEVICE)) {
                        // A missing usb-id leaves usb null, and addUsbId then files the device
                        // under the empty key.
                        dev = p.getAttributeValue(null, ATTR_NAME);
                        usb = p.getAttributeValue(null, ATTR_USB_ID);
                        baud = "";
                        bits = "";
                        stop = "";
                        parity = "";
                        tcp = "";
                        order = "9999";
                        probe = "";
                        replies.clear();
                        inProbe = false;
                        inReply = false;
                    } else if (tag.equals(TAG_OPTIONS)) {
                        baud = p.getAttributeValue(null, ATTR_BAUDRATE);
                        bits = p.getAttributeValue(null, ATTR_BITS);
                        stop = p.getAttributeValue(null, ATTR_STOPBITS);
                        parity = p.getAttributeValue(null, ATTR_PARITY);
                    } else if (tag.equals(TAG_TCP)) {
                        tcp = p.getAttributeValue(null, ATTR_PORT);
                    } else if (tag.equals(TAG_PROBE)) {
                        // A probe without an order attribute sets order to null, so Integer.decode
                        // throws at the end tag and the device is skipped.
                        order = p.getAttributeValue(null, ATTR_ORDER);
                        inProbe = true;
                    } else if (tag.equals(TAG_REPLY)) {
                        inReply = true;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tag = p.getName().trim().toLowerCase();
                    if (tag.equals(TAG_SERIAL_DEVICE)) {
                        try {
                            // Integer.decode accepts decimal, 0x or # hex and leading-zero octal,
                            // so a port of 0x1F90 gives 8080 and 010 gives 8; a missing or
                            // malformed value throws and the catch drops only this device.
                            int baudrate = Integer.decode(baud);
                            int bitCount = Integer.decode(bits);
                            int stopBits = Integer.decode(stop);
                            int port = Integer.decode(tcp);
                            int probeOrder = Integer.decode(order);
                            byte[] probeRequest = Util.hexStringToBytes(probe);
                            byte[][] probeReply = Util.hexStringsToBytes(replies);
                            DeviceOptions options = new DeviceOptions(dev, baudrate, bitCount, stopBits, parity,
                                port, probeOrder, probeRequest, probeReply);
                            // Reached only when every value decoded and the constructor succeeded.
                            DEVICE_OPTIONS.put(dev, options);

                            addUsbId(usb, dev);

                        } catch (Exception exc) {
                            System.err.println("Read serial-device exc: "  + exc);
                        }
                        // Reset after every device, stored or not, so values never carry into the
                        // next serial-device; usb is reassigned at the next start tag instead.
                        dev = "";
                        baud = "";
                        bits = "";
                        stop = "";
                        parity = "";
                        tcp = "";
                        order = "0";
                        probe = "";
                        replies.clear();
                        inProbe = false;
                        inReply = false;
                    } else if (tag.equals(TAG_PROBE)) {
                        inProbe = false;
                    } else if (tag.equals(TAG_REPLY)) {
                        inReply = false;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // When both flags are set, reply wins, so reply text never overwrites the
                    // request. Each reply adds one entry, while probe text replaces any earlier
                    // value.
                    String value = p.getText().trim();
                    if (inReply) {
                        replies.add(value);
                    } else if (inProbe) {
                        probe = value;
                    }
                }
                eventType = p.next();
            }
        } catch (XmlPullParserException|IOException exc) {
            System.err.println("xml exc " + exc);
        }
        p.close();
        
        sortUsbIds();
        
        LOGGER.fine("Known devices: " + DEVICE_OPTIONS);
        LOGGER.fine("Scan order: " + DEVICE_USB_IDS);
    }
    
    /**
     * Creates the list on first use; a null usb goes under the empty key that getDevicesOnUsbId
     * falls back to.
     */
    private static void addUsbId(String usb, String dev) {
        if (usb == null) {
            usb = "";
        }
        if (!DEVICE_USB_IDS.containsKey(usb)) {
            DEVICE_USB_IDS.put(usb, new ArrayList<String>());
        }
        DEVICE_USB_IDS.get(usb).add(dev);
    }
    
    private static void sortUsbIds() {
        // Names missing from DEVICE_OPTIONS count as 10000, after every default 9999. Example:
        // orders 1 and 9999 give 1 - 9999 = -9998, signum -1, so the first sorts earlier.
        class ProbeOrderComparator implements Comparator<String> {
            
            public int compare(String k1, String k2) {
                DeviceOptions o1 = DEVICE_OPTIONS.get(k1);
                DeviceOptions o2 = DEVICE_OPTIONS.get(k2);
                int order1 = o1 == null ? 10000 : o1.probeOrder;
                int order2 = o2 == null ? 10000 : o2.probeOrder;
                int rc = order1 - order2;
                return Integer.signum(rc);
            }
        }
        
        ProbeOrderComparator comparator = new ProbeOrderComparator();
        
        for (String usb : DEVICE_USB_IDS.keySet()) {
            // Collections.sort is stable, so devices with equal probe order keep their XML
            // declaration order.
            Collections.sort(DEVICE_USB_IDS.get(usb), comparator);
        }
    }
    
    /*
     * Reads the layout name from ttys.layout on the sdcard and returns the
     * port name to device map of that layout from R.xml.ttys_layout.
     */
    public static Map<String, String> getTtysLayout() {
        Map<String, String> res = new HashMap<String, String>();
        String layout = "";
        // An IOException while reading the file returns an empty map without opening the XML.
        try {
            File f = new File(Paths.getSdcardDir(), "ttys.layout");
            String p = Util.readFile(f).trim();
            if (p != null && !p.isEmpty()) {
                layout = p;
            }
        } catch (IOException ioe) {
            return res;
        }
        
        XmlResourceParser p = StaticApplication.getContext().getResources().getXml(R.xml.ttys_layout);
        
        boolean inLayout = false;
        
        try {
            int eventType = p.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = p.getName().trim().toLowerCase();
                    if (tag.equals(TAG_LAYOUT)) {
                        String name = p.getAttributeValue(null, ATTR_NAME);
                        
                        // Each layout tag switches collection on or off until the next layout tag;
                        // a layout without a name never matches because equals(null) is false.
                        inLayout = layout.equals(name);
                        
                    } else if (tag.equals(TAG_PORT) && inLayout) {
                        String tty = p.getAttributeValue(null, ATTR_NAME);
                        String dev = p.getAttributeValue(null, ATTR_DEVICE);
                        // A port without a device maps to an empty string, one without a name is
                        // skipped, and a repeated name keeps the last device.
                        if (dev == null) {
                            dev = "";
                        }
                        if (tty != null) {
                            res.put(tty, dev);
                        }
                    }
                }
                eventType = p.next();
            }
        } catch (XmlPullParserException|IOException exc) {
            System.err.println("xml exc " + exc);
        }
        p.close();
        
        LOGGER.fine("TTYs layout: '" + layout + "' " + res);
        
        return res;
    }

}
