/*
 * Copies an input stream to an output stream in 8 KB chunks until end of stream, printing then
 * rethrowing any read or write error and leaving both streams open.
 */
package com.cyvirix.download.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 8192;

		try {
			byte[] bytes = new byte[buffer_size];

			for (;;) {
				int count = is.read(bytes);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

}
