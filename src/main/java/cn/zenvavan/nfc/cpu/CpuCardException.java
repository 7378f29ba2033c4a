package cn.zenvavan.nfc.cpu;

/**
 * Card command failure in this package, built from an error code or from a message.
 */
public class CpuCardException extends Exception {
	private static final long serialVersionUID = 1L;

	public CpuCardException(int code) {
		super("err code:" + code);
	}

	public CpuCardException(String msg) {
		super(msg);
	}
}
