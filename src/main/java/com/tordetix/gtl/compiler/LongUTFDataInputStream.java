package com.tordetix.gtl.compiler;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what LongUTFDataOutputStream writes. readUTF takes an int byte count and then the UTF-8
 * bytes, so a string may pass 64 KB. DataInputStream.readUTF is final, so the stream wraps one
 * for the other reads instead of extending it.
 */
public class LongUTFDataInputStream extends FilterInputStream implements DataInput {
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

	public void readFully(byte[] b) throws IOException {
		dis.readFully(b);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		dis.readFully(b, off, len);
	}

	public int skipBytes(int n) throws IOException {
		return dis.skipBytes(n);
	}

	public boolean readBoolean() throws IOException {
		return dis.readBoolean();
	}

	public byte readByte() throws IOException {
		return dis.readByte();
	}

	public int readUnsignedByte() throws IOException {
		return dis.readUnsignedByte();
	}

	public short readShort() throws IOException {
		return dis.readShort();
	}

	public int readUnsignedShort() throws IOException {
		return dis.readUnsignedShort();
	}

	public char readChar() throws IOException {
		return dis.readChar();
	}

	public int readInt() throws IOException {
		return dis.readInt();
	}

	public long readLong() throws IOException {
		return dis.readLong();
	}

	public float readFloat() throws IOException {
		return dis.readFloat();
	}

	public double readDouble() throws IOException {
		return dis.readDouble();
	}

	@SuppressWarnings("deprecation")
	public String readLine() throws IOException {
		return dis.readLine();
	}
}
