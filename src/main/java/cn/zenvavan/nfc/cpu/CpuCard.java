/*
 * Holds CmdResult, a card reply split into its status word and the data before it; check throws on
 * a status mismatch and shows both values as 4 hex digits.
 */
package cn.zenvavan.nfc.cpu;

public class CpuCard {
	/** 指令应答: code 为 SW1SW2, rdata 为去掉状态字的数据 */
	public static class CmdResult {
		public int code;
		public byte[] rdata;

		public CmdResult(int code, byte[] rdata) {
			this.code = code;
			this.rdata = rdata;
		}

		public void check(int expected) throws CpuCardException {
			if (code != expected) {
				throw new CpuCardException("SW:" + HEX.toBeHex(code, 2) + " != " + HEX.toBeHex(expected, 2));
			}
		}

		@Override
		public String toString() {
			// The data's length only: a reply may hold the card number or track 2.
			return "SW:" + HEX.toBeHex(code, 2) + " rdata:" + (rdata == null ? null : rdata.length + " bytes");
		}
	}
}
