package exporter;

import android.os.FileUtils;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Contains platform specific code needed to copy two fd.
 */
public final class FileCopier {

	/**
	 * Copies all the contents of the source file descriptor into the destination file descriptor.
	 *
	 * @param src  the source file (aka 'from')
	 * @param dst the destination file (aka 'to')
	 * @throws IOException if an error occurred.
	 */
	public static void copy(FileDescriptor src, FileDescriptor dst) throws IOException {
		// Copies with the platform helper between descriptors; neither descriptor is closed here,
		// so callers own both.
		FileUtils.copy(src, dst);
	}
}
