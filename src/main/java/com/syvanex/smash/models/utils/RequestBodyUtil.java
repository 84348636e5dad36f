/*
 * Wraps a length-limited input stream as an OkHttp request body for one part. While writing, it
 * computes a CRC32 of the bytes sent and stores it on the part.
 */
package com.syvanex.smash.models.utils;

import com.syvanex.smash.models.data.SMPart;
import com.syvanex.smash.models.utils.collections.ConstrainedInputStream;

import java.io.IOException;
import java.util.zip.CRC32;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class RequestBodyUtil {

	private static final String TAG = RequestBodyUtil.class.getName();

	/**
	 * @param inputStream limited stream which cannot pass limit of few bytes
	 */
	public static RequestBody create(final ConstrainedInputStream inputStream, SMPart part) {

		return new RequestBody() {
			@Override
			public MediaType contentType() {
				// With a null media type, OkHttp sends no Content-Type for this body.
				return null;
			}

			@Override
			public long contentLength() {
				// The length reported to OkHttp comes from the stream, not from counting the bytes
				// written.
				return inputStream.getLength();
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				CRC32 crc32 = new CRC32();
				// Chunks are at most 1024 bytes and shrink to fit what is left, so 2500 bytes go
				// out as 1024, 1024 and 452.
				byte[] buf = new byte[Math.min(1024, inputStream.available())];
				while (inputStream.available() != 0) {
					inputStream.read(buf, buf.length);

					crc32.update(buf, 0, buf.length);
					sink.write(buf, 0, buf.length);

					buf = new byte[Math.min(1024, inputStream.available())];
				}
				// Each writeTo starts a new CRC32, so the part holds the checksum of the most
				// recent write.
				part.setCrc32(crc32.getValue());
			}
		};

	}
}
