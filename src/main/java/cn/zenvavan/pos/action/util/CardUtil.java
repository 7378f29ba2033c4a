/*
 * Static helpers for a card-reading flow. They start an asynchronous card read, format cent
 * amounts as two-decimal yuan strings, and check track strings against fixed regex shapes. They
 * also rebuild field 55 from a hex TLV string: decodeTLV splits the string into a map keyed by
 * lowercase tag, and transF55F or tlTransF55 then concatenate the raw entries for a fixed tag
 * list, in that list's order. decodingTLV walks the input the same way but keeps only tag to
 * value.
 */
package cn.zenvavan.pos.action.util;

import android.content.Context;
import android.text.TextUtils;

import cn.zenvavan.pos.action.AsyncTaskGetBankCardInfo;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 刷卡工具类
 * 
 */
public class CardUtil {

	/**
	 * 刷卡，异步获取卡号
	 * @param context
	 * @param listener
	 */
	public static AsyncTaskGetBankCardInfo swipingCard(Context context, AsyncTaskGetBankCardInfo.OnGetCardNo listener) {
		AsyncTaskGetBankCardInfo atgbci = new AsyncTaskGetBankCardInfo(listener);
		// AsyncTask.execute runs the work in the background, so the card number is not available
		// when this method returns.
		atgbci.execute(context);
		return atgbci;
	}
	
	
	/**
	 * The pattern "#0.00" gives at least one integer digit, exactly two decimals and no grouping,
	 * e.g. 0.5 gives "0.50" and 1234.5 gives "1234.50".
	 */
	private static DecimalFormat doubleDF = new DecimalFormat("#0.00");
	public static String formatDouble2Str4Money(double amount) {
		return doubleDF.format(amount);
	}
	
	/**
	 * 转成金额为元
	 * @param amount , 单位为分
	 * @return
	 */
	public static String fen2yuan(long amount) {
		// Dividing by 100.0 keeps the fraction, e.g. 12345 fen gives 123.45 and then "123.45", and
		// 5 fen gives "0.05".
		return formatDouble2Str4Money(amount / 100.0);
	}
    /**
	 * 验证是否"银行卡磁道数据0=银行卡磁道数据"
	 * 
	 * @param trackStr
	 *            "银行卡磁道数据0=银行卡磁道数据", 如 "6226280000002022=3092017110114723!
	 *            !01220000              0"
	 * @return true:成功, false:失败
	 */
	public static boolean isBankCardDecodeData(String trackStr) {
		// Null or empty input returns false before any regex work.
		if (TextUtils.isEmpty(trackStr))
			return false;

		// The whole string must be at least ten digits, one '=', then at least ten digits, with
		// nothing else around them.
		String pattern = "^[0-9]{10,}(=)[0-9]{10,}$";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(trackStr);
		return m.matches();
	}
	
	/**
	 * 判断是否"银行卡卡号D预留信息"
	 * @param bankCardInfo  "银联标准卡预留信息" 如 "6226280000002022D???????????????????"
	 * @return
	 */
	public static boolean isTrack2Info(String bankCardInfo) {

		// This needs exactly 16 digits, a 'D', then one or more non-whitespace characters up to
		// the end, since matches() must cover the whole input.
		String pattern = "^[0-9]{16}D\\S+";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(bankCardInfo);
		return m.matches();
	}
	
	/**
	 * 判断磁道二数据"="后第5位(服务代码首位)是否不为2或6,
	 * 为2或6时返回false
	 * 
	 * @param data2
	 * @return
	 */
	public static boolean isCanUseSwing4Huashi(String data2) {
		// In track 2, '=' is followed by a four-digit YYMM expiry, so the fifth character after
		// '=' is the first service-code digit. Without an '=', indexOf returns -1 and character 4
		// is read instead, and a non-digit there throws NumberFormatException.
		int index = data2.indexOf("=") + 5;
		int k = Integer.parseInt(data2.substring(index, index + 1));
		// The result is false only when that digit is 2 or 6.
		return (k != 2 && k != 6) ? true : false;
	}
	
	/**
	 * f55域断定义
	 */
	public static String[] yinlianTags = { "9F26",// 应用密文
			"9F27",// 密文信息数据
			"9F10",// IAD(应用交易数据)
			"9F37",// UN(不可预知数)
			"9F36",// ATC
			"95",// 终端验证结果TVR
			"9A",// 交易日期
			"9C",// 交易类型
			"9F02",// 授权金额
			"5F2A",// 交易货币代码
			"82",// AIP(应用交互特征)
			"9F1A",// 终端国家代码
			"9F03",// 其它金额
			"9F33",// 终端能力
			"9F34",// 持卡人验证方法结果
			"9F35",// 终端类型
			"9F1E",// IFD序列号
			"84",// DF名称
			"9F09",// 终端应用版本号
			"9F41",// 交易序列计数器
			"91",// 发卡行认证数据
			"71",// 发卡行脚本
			"72",// 发卡行脚本
	};

	/**
	 * 解析TLV,转换F55域
	 * 
	 * @param pbocString
	 * @return
	 */
	public static String transF55ForYinLian(String pbocString) {
		// This uses the yinlianTags order, so the output order comes from that array and not from
		// the order of the input.
		return transF55F(pbocString, yinlianTags);
	}
	
	/**
	 * This holds the same tags as yinlianTags plus 9F63, DF33 and DF34, in the order used when
	 * passed to transF55F.
	 */
	public static String[] huaShi55Tags =
        { "9F26",// 应用密文
        "9F27",// 密文信息数据
        "9F10",// IAD(应用交易数据)
        "9F37",// UN(不可预知数)
        "9F36",// ATC
        "95",  // 终端验证结果TVR
        "9A",  // 交易日期
        "9C",  // 交易类型
        "9F02",// 授权金额
        "5F2A",// 交易货币代码
        "82",  // AIP(应用交互特征)
        "9F1A",// 终端国家代码
        "9F03",// 其它金额
        "9F33",// 终端能力
        "9F34",// 持卡人验证方法结果
        "9F35",// 终端类型
        "9F1E",// IFD序列号
        "84",  // DF名称
        "9F09",// 终端应用版本号
        "9F41",// 交易序列计数器
        "9F63",// 卡产品标识信息
        "91",  // 发卡行认证数据
        "71",  // 发卡行脚本
        "72",  // 发卡行脚本
        "DF33",
        "DF34"
        };
	
	public static String transF55F(String pbocString, String[] tag55) {
		StringBuilder sb = new StringBuilder();
		// decodeTLV throws RuntimeException on null, odd-length or malformed input, and this
		// method does not catch it.
		Map<String, TLV> tlvMap = decodeTLV(pbocString);
		System.out.println("得到的tlvMap:" + tlvMap.keySet());
		for (int i = 0; i < tag55.length; ++i) {
			// Map keys are lowercased in decodeTLV, so each tag is lowercased here to match. Tags
			// missing from the input are skipped silently.
			String tmp = tag55[i].toLowerCase();
			if (tlvMap.containsKey(tmp)) {
					// TLV.toString emits tag, length and value as they were read, so each element
					// is copied through unchanged.
					sb.append(tlvMap.get(tmp));
			}
		}
		return sb.toString();
	}

	 /**
     * tl通道
     * 
     * @param pbocString
     * @return
     */
    public static String tlTransF55(String pbocString) {
        // This runs the same loop as transF55F over yinlianTags, except that 9f1e is dropped even
        // when present.
        String[] tag55 = yinlianTags;
        StringBuilder sb = new StringBuilder();
        Map<String, TLV> tlvMap = decodeTLV(pbocString);
        System.out.println("得到的tlvMap:" + tlvMap.keySet());
        for (int i = 0; i < tag55.length; ++i) {
            String tmp = tag55[i].toLowerCase();
            if (tlvMap.containsKey(tmp)) {
                // 过滤"9f1e"-Device Serial Number
                if ("9f1e".equals(tmp)) {
                	continue;
                }
                sb.append(tlvMap.get(tmp));
            }
        }
        return sb.toString();
    }
    
	/**
	 * 字段定义
	 */
	public static class TLV {
		/**
		 * The fields are package-private strings holding hex text exactly as cut from the input.
		 */
		String tag;
		/**
		 * This holds the length field as read, in long form with its leading 0x8N byte.
		 */
		String length;
		String value;

		public TLV(String tag, String length, String value) {
			this.tag = tag;
			this.length = length;
			this.value = value;
		}

		/**
		 * Tag, length and value are joined back into the original hex element, which transF55F
		 * relies on to re-emit it.
		 */
		@Override
		public String toString() {
			return tag + length + value;
		}
	}

	  /**
     * 解析TLV串
     * 
     * @param data
     * @return
     */
    public static Map<String, TLV> decodeTLV(String data) {
        // 处理TLV结构，最后的String是原始TLV, 'AB'+长度+值
        Map<String, TLV> retMap = new HashMap<String, TLV>();
        // Each byte is two hex characters, so an odd length cannot be valid. An empty string
        // passes this check, skips the loop and returns an empty map.
        if (data != null && (data.length() % 2 == 0)) {
            String tmpTag = "";
            // off is only advanced by the substring calls, and each pass consumes one whole
            // element.
            for (int off = 0; off < data.length();) {
                try {
                    // 处理Tag
                    String tag = data.substring(off, off += 2);
                    // 处理tag中的复合标签
                    int tmpTagCls = Integer.parseInt(tag, 16) & 0x1f;
                    // Low five bits all set mean the tag has a second byte, e.g. 0x9F & 0x1F =
                    // 0x1F so "9F" plus "26" gives "9F26", while 0x95 & 0x1F = 0x15 stays the
                    // one-byte tag "95". At most two tag bytes are read.
                    if (tmpTagCls == 0x1f) {
                        tag += data.substring(off, off += 2);
                    }
                    // 处理Length域
                    String len = data.substring(off, off += 2);
                    int length = Integer.parseInt(len, 16);// 这里的长度已经是字节数
                    // 长度大于128时, 低位表示后续长度字段的字节数
                    if (length > 128) {
                        // For example, "81" is 129, so one more byte follows: "81B0" gives a
                        // length of 0xB0 = 176.
                        int numBytes = length - 128;
                        len += data.substring(off, off += (2 * numBytes));
                        // substring(2) skips the leading 0x8N byte, so only the following bytes
                        // are parsed as the length.
                        length = Integer.parseInt(len.substring(2), 16);
                    }
                    // 处理值域, 乘于2因为是要取出16进制字符串
                    String value = data.substring(off, off += (2 * length));
                    System.out.println("tag:" + tag + " len:" + len);
                    // tag/(tag+len+value)
                    retMap.put(tag.toLowerCase(), new TLV(tag, len, value));

                } catch (NumberFormatException e) {
                    // Both failure types become an unchecked RuntimeException with the original
                    // exception as cause, and parsing stops at the first bad element.
                    throw new RuntimeException("Error parsing number", e);
                } catch (IndexOutOfBoundsException e) {
                    throw new RuntimeException("Error processing field", e);
                }
            }
           return retMap;
        } else {
            throw new RuntimeException("Invalid tlv, null or odd length");
        }
    }
	
	 /**
	  * This follows decodeTLV's walk, but it keys the map by the tag exactly as read, without
	  * lowercasing, and keeps only the value.
	  */
	 public static Map<String, String> decodingTLV(String data) {
	        // 处理TLV结构, tag -> 值
	        Map<String, String> retMap = new HashMap<String, String>();
	        if (data != null && (data.length() % 2 == 0)) {
	            String tmpTag = "";
	            for (int off = 0; off < data.length();) {
	                try {
	                    // 处理Tag
	                    String tag = data.substring(off, off += 2);
	                    // 处理tag中的复合标签
	                    int tmpTagCls = Integer.parseInt(tag, 16) & 0x1f;
	                    if (tmpTagCls == 0x1f) {
	                        tag += data.substring(off, off += 2);
	                    }
	                    // 处理Length域
	                    String len = data.substring(off, off += 2);
	                    int length = Integer.parseInt(len, 16);// 这里的长度已经是字节数
	                    // 长度大于128时, 低位表示后续长度字段的字节数
	                    if (length > 128) {
	                        int numBytes = length - 128;
	                        // Here len is replaced by only the bytes that follow, so it no longer
	                        // includes the 0x8N byte.
	                        len = data.substring(off, off += (2 * numBytes));
	                        length = Integer.parseInt(len, 16);
	                    }
	                    // 处理值域, 乘于2因为是要取出16进制字符串
	                    String value = data.substring(off, off += (2 * length));
	                    System.out.println("tag:" + tag + " len:" + len);
	                    // tag/value
	                    retMap.put(tag, value);

	                } catch (NumberFormatException e) {
	                    throw new RuntimeException("Error parsing number", e);
	                } catch (IndexOutOfBoundsException e) {
	                    throw new RuntimeException("Error processing field", e);
	                }
	            }
	           return retMap;
	        } else {
	            throw new RuntimeException("Invalid tlv, null or odd length");
	        }
	    }

}
