/*
 * Picks the encoding lazily on the first read. reader() peeks up to four bytes, matches them
 * against byte order marks, pushes back every byte that is not part of the mark, and wraps the
 * pushback stream in one InputStreamReader. All later reads use that reader. close closes it when
 * it exists, and otherwise the raw stream.
 */
package com.ralsalor.adapters.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads a text in the encoding its byte order mark names (UTF-8, UTF-16 or UTF-32, the mark
 * itself skipped), or in the default encoding when it has none.
 */
public class UnicodeReader extends Reader {

	private final PushbackInputStream in;
	private final String defaultEncoding;
	private InputStreamReader reader;

	public UnicodeReader(InputStream in, String defaultEncoding) {
		// A pushback capacity of 4 equals the most bytes peeked, so the unread at the end of
		// detection always fits.
		this.in = new PushbackInputStream(in, 4);
		this.defaultEncoding = defaultEncoding;
	}

	private Reader reader() throws IOException {
		if (reader == null) {
			byte[] bom = new byte[4];
			// One read may return fewer than four bytes, or -1 at the end; with n of 0 or -1 no
			// mark matches, the default encoding is used and nothing is pushed back.
			int n = in.read(bom, 0, 4);
			String encoding;
			int skip;
			// The UTF-32LE test comes before the UTF-16LE one because its first two bytes, FF FE,
			// are the UTF-16LE mark; in the other order a UTF-32LE text would decode as UTF-16LE.
			if (n >= 4 && bom[0] == 0 && bom[1] == 0 && (bom[2] & 0xFF) == 0xFE && (bom[3] & 0xFF) == 0xFF) {
				encoding = "UTF-32BE"; skip = 4;
			} else if (n >= 4 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE && bom[2] == 0 && bom[3] == 0) {
				encoding = "UTF-32LE"; skip = 4;
			} else if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
				encoding = "UTF-8"; skip = 3;
			} else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
				encoding = "UTF-16BE"; skip = 2;
			} else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
				encoding = "UTF-16LE"; skip = 2;
			} else {
				encoding = defaultEncoding; skip = 0;
			}
			// For example, a UTF-8 mark followed by "A": n=4 and skip=3, so only the byte of 'A'
			// is pushed back. With no mark, all n bytes go back.
			if (n > skip) {
				in.unread(bom, skip, n - skip);
			}
			reader = new InputStreamReader(in, encoding);
		}
		return reader;
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		return reader().read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		if (reader != null) {
			reader.close();
		} else {
			in.close();
		}
	}
}
