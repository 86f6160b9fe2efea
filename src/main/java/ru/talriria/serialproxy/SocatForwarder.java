/*
 * Builds socat command lines from DeviceOptions and uses them in two ways. A forwarder keeps one
 * socat bridging a tty to a loopback TCP port, restarting it whenever it exits. A probe runs socat
 * once with stdio in place of the port, writes the probe request, reads until socat exits and
 * checks the reply. killall kills every process named like the socat binary.
 */
package ru.talriria.serialproxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.talriria.util.Util;

public class SocatForwarder extends PortForwarder {
	public static final String COMMAND = "socat";
	/**
	 * Pause passed to Util.sleep between a socat exit and its restart.
	 */
	public static final int RESTART_INTERVAL = 500;

	private String mTtyFullFName = "";
	private String fullCommandLine = "";

	private Thread mThread;

	class CommandThread extends Thread {
		/**
		 * Loops with no exit condition; each pass blocks until socat ends, for example after the
		 * 30-second idle timeout, then starts it again.
		 */
		@Override public void run() {
			while (true) {
				String reply = Util.execShell(fullCommandLine);
				LOGGER.fine("Reply: " + reply);
				Util.sleep(RESTART_INTERVAL);
			}
		}
	}

	/**
	 * Throws before any thread exists if the tty file is missing; otherwise socat starts at once.
	 */
	protected SocatForwarder(String ttyFullFName, DeviceOptions o) throws Exception {
		super(o);
		mTtyFullFName = ttyFullFName;
		File ttyFile = new File(mTtyFullFName);
		if (!ttyFile.exists()) {
			throw new Exception("No tty file: " + mTtyFullFName);
		}
		fullCommandLine = getSocatCmdline(mTtyFullFName, mDeviceOptions, false);
		LOGGER.fine("Prepare: " + fullCommandLine);
		mThread = new CommandThread();
		mThread.start();
	}

	public static void killall() {
		// Only the file name is matched, so a full path ending in "socat" gives "socat".
		String procname = (new File(getBaseCommand())).getName();
		Util.exec("pkill", "-9", procname);
		Util.exec("busybox", "pkill", "-9", procname);
	}

	private static String getBaseCommand() {
		return Util.libExecFullPath(COMMAND);
	}

	private static String getSocatCmdline(String ttyFullFName, DeviceOptions o, boolean isServer) {
		// "exec" makes the shell replace itself with socat, so the process Java holds is socat
		// itself.
		StringBuilder fullCommandLine = new StringBuilder("exec ");
		fullCommandLine.append(getBaseCommand());
		if (isServer) {
			// The one-second idle timeout ends socat shortly after the device stops answering,
			// which ends the probe's read loop.
			fullCommandLine.append(" -T1 stdio");
		} else {
			fullCommandLine.append(" -T30");
			// Listens on loopback only; reuseaddr lets a restarted socat bind the port again.
			fullCommandLine.append(" tcp4-listen:").append(o.tcpPort).append(",bind=127.0.0.1,reuseaddr");
		}
		fullCommandLine.append(" file:").append(ttyFullFName);
		fullCommandLine.append(",nonblock,raw,echo=0,b").append(o.baudrate);
		fullCommandLine.append(",cs").append(o.bits);
		// Any stop-bit count other than 2 gives one stop bit.
		fullCommandLine.append(",cstopb=").append((o.stopbits == 2) ? "1" : "0");
		fullCommandLine.append(",parenb=").append(o.evenParity ? "1" : "0");
		fullCommandLine.append(",parodd=").append(o.oddParity ? "1" : "0");
		return fullCommandLine.toString();
	}

	public static boolean probeDevice(String ttyFullFName, String deviceName) {
		DeviceOptions o = DeviceOptions.getOptions(deviceName);
		// A device without a probe request can never be detected, so no process is started.
		if ((o == null) || (o.probeRequest == null) || (o.probeRequest.length == 0)) { return false; }
		LOGGER.info("Probe " + deviceName + " on "  + ttyFullFName);
		String fullCommandLine = getSocatCmdline(ttyFullFName, o, true);
		LOGGER.fine("probe cmd: " + fullCommandLine);
		Process p = null;
		try {
			ProcessBuilder pb = new ProcessBuilder();
			pb.redirectErrorStream(false);
			pb.command("sh", "-c", fullCommandLine);
			p = pb.start();
			OutputStream procInput = p.getOutputStream();
			InputStream procOutput = p.getInputStream();
			procInput.write(o.probeRequest, 0, o.probeRequest.length);
			procInput.flush();
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads until end of stream, which comes when socat exits after its idle timeout.
			while (true) {
				int n = procOutput.read(buf);
				if (n == -1) { break; }
				bao.write(buf, 0, n);
			}
			
			byte[] reply = bao.toByteArray();
			if (reply.length < 1) { return false; }
			LOGGER.fine("probe reply " + Util.hexBytes(reply));
			if (checkProbeReply(o, reply)) {
				LOGGER.info("Found " + deviceName);
				return true;
			}
		} catch (IOException e) {
			LOGGER.fine("probe exc: " + e);
		} finally {
			// Closes the process's streams; socat has usually exited already.
			if (p != null) { p.destroy(); }
		}
		return false;
	}
}
