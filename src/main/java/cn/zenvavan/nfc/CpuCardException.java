/*
 * Wraps a failure of the card exchange in CpuCardBiz and keeps the original exception as the
 * cause.
 */
package cn.zenvavan.nfc;

/** CpuCardBiz 的卡操作失败 */
public class CpuCardException extends Exception {
	private static final long serialVersionUID = 1L;

	public CpuCardException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
