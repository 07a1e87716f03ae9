/*
 * Wraps a stream to read 32-bit ints least significant byte first, so bytes 01 00 00 00 give 1; a
 * stream that ends partway through a value throws EOFException.
 */
package jp.gr.java_conf.ishihata.common;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * リトルエンディアンで値を読むストリーム
 */
public class DataInputStreamLE extends FilterInputStream {
	public DataInputStreamLE(InputStream in) {
		super(in);
	}

	public int readInt() throws IOException {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			if (b < 0) throw new EOFException();
			v |= b << (8 * i);
		}
		return v;
	}
}
