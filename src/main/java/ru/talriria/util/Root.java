package ru.talriria.util;

/** Commands run as root */
public class Root {
	/** Runs cmd through su and waits for it; returns its output */
	public static String syncExec(String cmd) {
		return Util.exec("su", "-c", cmd);
	}
}
