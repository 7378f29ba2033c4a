/*
 * Parses the layout LEDataOutputStream.writeObject produces back into a HashMap. It walks a
 * little-endian ByteBuffer that starts from offset 0 on every call, so repeated calls return equal
 * maps.
 */
package cn.zenvavan.util.data;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** 读 LEDataOutputStream 写的小端数据 */
public class LEDataInputStream2 {
	private final byte[] data;

	public LEDataInputStream2(byte[] data) {
		this.data = data;
	}

	/** 读回 writeObject 写的 HashMap&lt;String,String&gt;; 数据不全时抛 BufferUnderflowException */
	public Object readObject() throws IOException {
		if (data == null) throw new EOFException("no data");
		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		// Entry count; a negative count skips the loop and gives an empty map.
		int n = buf.getInt();
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < n; ++i) {
			String k = readString(buf);
			// The key is read before its value, as they were written; a repeated key keeps the
			// last value.
			map.put(k, readString(buf));
		}
		return map;
	}

	private static String readString(ByteBuffer buf) {
		int len = buf.getInt();
		// Length -1 is how a null string was written.
		if (len < 0) return null;
		byte[] bs = new byte[len];
		buf.get(bs);
		return new String(bs, StandardCharsets.UTF_8);
	}
}
