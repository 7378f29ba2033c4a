/*
 * Checked failure for payment processing, with or without an underlying cause.
 */
package cn.zenvavan.pay;

/** 支付处理中的异常(网络、报文、密钥等) */
public class PayException extends Exception {
	private static final long serialVersionUID = 1L;

	public PayException(String msg) {
		super(msg);
	}

	public PayException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
