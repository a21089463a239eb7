/*
 * Decodes Base64 text written to it as characters and writes the resulting bytes to a file.
 * Characters collect in a buffer whose size must be a multiple of 4, so a full buffer always ends
 * on a group boundary. The buffer is decoded when it fills, and on flush and close. Decoding
 * restarts after every padded group, so separately encoded pieces joined together still decode.
 */
package net.fenlenex.cms.base.backup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;

import net.fenlenex.cms.logic.codec.base64.Base64Encoder;
import net.fenlenex.cms.logic.util.Log2;

public class Base64FileWriter extends Writer {

	int bufferSize;
	FileOutputStream out;
	char[] buffer;
	/**
	 * Number of characters buffered but not yet decoded.
	 */
	int position = 0;

	public Base64FileWriter(File file, int bufferSize)
			throws FileNotFoundException {
		if (bufferSize % 4 != 0) {
			throw new IllegalArgumentException("Buffer % 4 must be 0");
		}
		this.bufferSize = bufferSize;
		buffer = new char[bufferSize];
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		out = new FileOutputStream(file);
	}

	public Base64FileWriter(File file) throws FileNotFoundException {
		this(file, 512 * 1024);
	}

	public void writeChar(char ch) throws IOException {
		buffer[position++] = ch;
		if (position == bufferSize) {
			encodeBuffer(position);
		}
	}

	public void close() throws IOException {
		if (position % 4 != 0) {
			Log2.log(Log2.WARN_LEVEL, getClass(), "Stream is incomplete");
		}
		// Up to three trailing characters cannot form a group and are dropped; out is closed even
		// if the final decode throws.
		position -= position % 4;
		try {
			encodeBuffer(position);
		} finally {
			out.close();
		}
	}

	public void write(char[] chr, int off, int len) throws IOException {
		// Example with bufferSize 8, position 6 and len 5: two chars fill the buffer, it is
		// decoded, and the recursive call writes the remaining three.
		if (len + position > bufferSize) {
			int len2 = bufferSize - position;
			System.arraycopy(chr, off, buffer, position, len2);
			off += len2;
			len -= len2;
			encodeBuffer(bufferSize);
			write(chr, off, len);
		}
		else {
			try {
				System.arraycopy(chr, off, buffer, position, len);
				position += len;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (position == bufferSize) {
			encodeBuffer(position);
		}
		out.flush();
	}

	// Decodes the buffered Base64 text up to len and writes the bytes, split after each padded block.
	private void encodeBuffer(int len) throws IOException {
		int c = 0;
		for (int x = 0; x < len; x += 1) {
			if (buffer[x] == '=') {
				// Example: with "QUJDQQ==" buffered, the '=' at x=6 moves x to 8, the end of its
				// group, so chars 0 to 8 are decoded as one piece and c becomes 8.
				x += (4 - (x % 4));
				out.
						write(Base64Encoder.decode(new String(buffer, c, x - c)));
				c = x;
			}
		}
		if (len != c) {
			out.write(Base64Encoder.decode(new String(buffer, c, len - c)));
		}
		position = 0;
	}

	public void flush() throws IOException {
		int rest = position % 4;
		int len = position - rest;
		encodeBuffer(len);
		System.arraycopy(buffer, len, buffer, 0, rest);
		position = rest;
		out.flush();
	}

}
