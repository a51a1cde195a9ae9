package com.tordetix.gtl.compiler;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what LongUTFDataOutputStream writes. readUTF takes an int byte count and then the UTF-8
 * bytes, so a string may pass 64 KB. DataInputStream.readUTF is final, so the stream wraps one
 * for the other reads instead of extending it.
 */
public class LongUTFDataInputStream extends FilterInputStream {
	private DataInputStream dis;

	public LongUTFDataInputStream(InputStream in) {
		super(new DataInputStream(in));
		dis = (DataInputStream) this.in;
	}

	public String readUTF() throws IOException {
		byte[] buf = new byte[dis.readInt()];
		dis.readFully(buf);
		return new String(buf, "UTF-8");
	}

	public byte readByte() throws IOException {
		return dis.readByte();
	}

	public short readShort() throws IOException {
		return dis.readShort();
	}

	public int readInt() throws IOException {
		return dis.readInt();
	}
}
