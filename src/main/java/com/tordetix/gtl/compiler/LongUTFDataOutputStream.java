package com.tordetix.gtl.compiler;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the ETD. writeUTF writes an int byte count and then the UTF-8 bytes, so a string may pass
 * 64 KB; LongUTFDataInputStream reads it back. DataOutputStream.writeUTF is final, so the stream
 * wraps one for the other writes instead of extending it.
 */
public class LongUTFDataOutputStream extends FilterOutputStream {
	private DataOutputStream dos;

	public LongUTFDataOutputStream(OutputStream out) {
		super(new DataOutputStream(out));
		dos = (DataOutputStream) this.out;
	}

	public void writeUTF(String str) throws IOException {
		byte[] buf = str.getBytes("UTF-8");
		dos.writeInt(buf.length);
		dos.write(buf);
	}

	public void writeByte(int v) throws IOException {
		dos.writeByte(v);
	}

	public void writeShort(int v) throws IOException {
		dos.writeShort(v);
	}

	public void writeInt(int v) throws IOException {
		dos.writeInt(v);
	}
}
