/*
 * Inflates a whole zlib-compressed byte array in one call and returns the result as text.
 */
package com.evvirex.agentSimulator.simulator.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZipUtil {

	/**
	 * Inflates zlib-compressed bytes, the format of the TCP channel compression.
	 */
	public static String unzipByteArray(byte[] compressed) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(compressed);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Ends when the stream finishes or the input is used up, so truncated input returns
			// what was inflated up to that point.
			while (!inflater.finished() && !inflater.needsInput()) {
				int count = inflater.inflate(buffer);
				out.write(buffer, 0, count);
			}
			// The bytes are decoded with the platform default charset.
			return new String(out.toByteArray());
		} finally {
			inflater.end();
		}
	}
}
