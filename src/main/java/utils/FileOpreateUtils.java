package utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies.
 */
public class FileOpreateUtils {

	/** Copies a file; a missing source copies nothing, an existing target is kept unless overwrite. */
	public static void copyfile(File from, File to, boolean overwrite) {
		if (!from.isFile() || (to.exists() && !overwrite)) {
			return;
		}
		to.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			Logger.e("FileOpreateUtils", "copyfile: " + e.getMessage());
		}
	}
}
