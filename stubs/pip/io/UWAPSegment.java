/*
 * Stand-in for the phone's device library class pip.io.UWAPSegment (not served): a typed data
 * segment. Writes append to a byte buffer in DataOutputStream form; reads read it back from a
 * position that reset() rewinds to the start. The array forms write the element count first.
 */
package pip.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UWAPSegment {

	public byte type;

	private Buffer bytes = new Buffer();

	private DataOutputStream out = new DataOutputStream(bytes);

	private DataInputStream in = new DataInputStream(new InputStream() {
		public int read() {
			return bytes.read();
		}
	});

	private static class Buffer extends ByteArrayOutputStream {
		int pos;

		int read() {
			return pos < count ? buf[pos++] & 0xff : -1;
		}
	}

	public UWAPSegment(byte type) {
		this.type = type;
	}

	public void reset() {
		bytes.pos = 0;
	}

	public void writeInt(int i) throws IOException {
		out.writeInt(i);
	}

	public void writeShort(short s) throws IOException {
		out.writeShort(s);
	}

	public void writeByte(byte b) throws IOException {
		out.writeByte(b);
	}

	public void writeBoolean(boolean b) throws IOException {
		out.writeBoolean(b);
	}

	public void writeString(String s) throws IOException {
		out.writeUTF(s);
	}

	public void writeInts(int[] a) throws IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	public void writeShorts(short[] a) throws IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeShort(a[i]);
		}
	}

	public void writeBytes(byte[] a) throws IOException {
		out.writeInt(a.length);
		out.write(a);
	}

	public void writeBooleans(boolean[] a) throws IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeBoolean(a[i]);
		}
	}

	public void writeStrings(String[] a) throws IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeUTF(a[i]);
		}
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean readBoolean() {
		try {
			return in.readBoolean();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String readString() {
		try {
			return in.readUTF();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int[] readInts() {
		int[] a = new int[readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = readInt();
		}
		return a;
	}

	public short[] readShorts() {
		short[] a = new short[readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = readShort();
		}
		return a;
	}

	public byte[] readBytes() {
		byte[] a = new byte[readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = readByte();
		}
		return a;
	}

	public boolean[] readBooleans() {
		boolean[] a = new boolean[readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = readBoolean();
		}
		return a;
	}

	public String[] readStrings() {
		String[] a = new String[readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = readString();
		}
		return a;
	}
}
