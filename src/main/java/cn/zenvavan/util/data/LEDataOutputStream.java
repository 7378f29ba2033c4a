/*
 * Serializes a String-to-String map into the inherited byte buffer; toByteArray then gives the
 * bytes that LEDataInputStream2 reads.
 */
package cn.zenvavan.util.data;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 小端数据输出, writeObject 写一个 Map&lt;String,String&gt;:
 * int32 个数, 然后每项 key, value 各为 int32 字节长度(null 为 -1) + UTF-8 字节. 读取见 LEDataInputStream2.
 */
public class LEDataOutputStream extends ByteArrayOutputStream {

	public void writeObject(Object obj) {
		// A non-Map argument, or a key or value that is not a String, throws ClassCastException.
		Map<?, ?> map = (Map<?, ?>) obj;
		writeInt(map.size());
		for (Map.Entry<?, ?> e : map.entrySet()) {
			writeString((String) e.getKey());
			writeString((String) e.getValue());
		}
	}

	private void writeString(String s) {
		if (s == null) {
			writeInt(-1);
			return;
		}
		byte[] bs = s.getBytes(StandardCharsets.UTF_8);
		writeInt(bs.length);
		write(bs, 0, bs.length);
	}

	private void writeInt(int v) {
		// Writes the low byte first. write keeps only the lowest 8 bits, then v shifts right, so
		// 258 becomes 02 01 00 00 and -1 becomes FF FF FF FF.
		for (int i = 0; i < 4; ++i, v >>= 8) write(v);
	}
}
