package ru.talriria.util;

import android.os.Environment;

import java.io.File;

/** Well-known folders */
public class Paths {
	public static File getSdcardDir() {
		return Environment.getExternalStorageDirectory();
	}
}
