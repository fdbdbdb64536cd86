package com.eltatec.emailmepro.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.eltatec.emailmepro.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * A plain path parsed as a URI comes back as it was given, and a file URI gives its path. A
	 * content URI gives the MediaStore _data column. Anything else, or a provider without that
	 * column, gives null.
	 */
	public static String getPath(Context context, Uri uri) {
		String scheme = uri.getScheme();

		if (scheme == null) {
			return uri.toString();
		}
		if ("file".equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}

		if ("content".equalsIgnoreCase(scheme)) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index >= 0) {
						return cursor.getString(index);
					}
				}
			} catch (Exception ex) {
				Utils.LogError("Unable to get a path for " + uri, ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return null;
	}

	/**
	 * Copies the stream to fileName in the app's external files directory and closes it. That
	 * directory lies outside the app's data directory, so Share still hands the copy on. An
	 * existing file of the same name is kept and the copy gets " (1)", " (2)" and so on.
	 */
	public static String writeToFile(Context context, InputStream in, String fileName)
			throws IOException {
		try {
			File dir = context.getExternalFilesDir(null);
			if (dir == null) {
				throw new IOException("External storage is not available");
			}
			dir.mkdirs();

			String name = new File(fileName).getName();
			String base = name;
			String ext = "";
			int dot = name.lastIndexOf('.');
			if (dot > 0) {
				base = name.substring(0, dot);
				ext = name.substring(dot);
			}
			File file = new File(dir, name);
			for (int i = 1; file.exists(); i++) {
				file = new File(dir, base + " (" + i + ")" + ext);
			}

			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}

			return file.getPath();
		} finally {
			in.close();
		}
	}
}
