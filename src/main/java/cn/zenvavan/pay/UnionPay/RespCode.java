/*
 * Splits "code:category:text" into code and text and drops the category.
 */
package cn.zenvavan.pay.UnionPay;

/**
 * 应答码, 格式 "应答码:类别:说明", 如 "00:A:承兑或交易成功"; 本地失败为 "FF:C:异常信息"
 */
public class RespCode {
	public final String code;
	public final String text;

	public RespCode(String s) {
		String[] ss = s.split(":", 3);
		code = ss[0];
		// A limit of 3 keeps colons that appear inside the text; with fewer than three parts, the
		// text is empty.
		text = ss.length > 2 ? ss[2] : "";
	}

	@Override
	public String toString() {
		return "[" + code + "]" + text;
	}
}
