/*
 * Builds ISO 8583 request messages for one payment channel over a field layout that is parsed once
 * from FORMAT into a static Field array shared by every Body this class creates. The sign-in
 * builder fills a Body from the Config_test values (sequence, terminal, merchant, batch, user ID).
 * It then writes the TPDU, a fixed header and the body, in that order, into one PayOutputStream.
 * getWorkKey reads field 62 back out of a decoded Msg.
 */
package cn.zenvavan.pay.UnionPay.test_ch;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.PayOutputStream;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.Msg;
import cn.zenvavan.pay.iso8583.Body;
import cn.zenvavan.pay.iso8583.Field;

import java.util.HashMap;

public class YinLian_test implements IChannel_test{
	/**
	 * Each entry reads "number:label,type;", where the type is a fixed-length code such as N6 or
	 * B64, or an LLVAR/LLLVAR prefix followed by the maximum length; for example, field 2 is
	 * LLVAR-N19.
	 */
	private static final String FORMAT = "2:主账号,LLVAR-N19;"
			+ "3:交易处理码,N6;" + "4:交易金额,N12;"  + "11:受卡方系统跟踪号,N6;" + "12:受卡方所在地时间,N6;" + "13:受卡方所在地日期,N4;"
			+ "14:卡有效期,N4;" + "15:清算日期,N4;" + "22:服务点输入方式码,N3;" + "23:卡序列号,N3;" + "25:服务点条件码,N2;" + "26:服务点PIN获取码,N2;"
			+ "32:受理机构标识码,LLVAR-N11;" + "35:2磁道数据,LLVAR-N37;" + "36:3磁道数据,LLLVAR-N104;" + "37:检索参考号,AN12;"
			+ "38:授权标识应答码,AN6;" + "39:应答码,AN2;" + "41:受卡机终端标识码,ANS8;" + "42:受卡方标识码,ANS15;" 
			+ "44:附加响应数据,LLVAR-AN25;" + "48:附加数据－私有,LLLVAR-N322;" + "49:交易货币代码,AN3;" + "52:个人标识码数据,B64;"
			+ "53:安全控制信息,N16;" + "54:余额,LLLVAR-AN20;" + "55:IC卡数据域,LLLVAR-AN255;"
			+ "58:PBOC电子钱包标准的交易信息,LLLVAR-ANS100;" + "60:自定义域,LLLVAR-N17;" + "61:原始信息域,LLLVAR-N29;"
			+ "62:自定义域,LLLVAR-ANS512;" + "63:自定义域,LLLVAR-AN163;"
			+ "64:自定义域,B64;";
	/**
	 * Parsed once when the class loads, and reused by every Body built here; the false flag is
	 * passed to Field.makeItems unchanged.
	 */
	protected static final Field[] fitems = Field.makeItems(FORMAT, false);
	private Config_test conf;
	
	public YinLian_test(Config_test conf) {
		this.conf = conf;
	}

	@Override
	public Config_test getConfig() {
		return conf;
	}

	@Override
	public byte[] makeQianDao() throws PayException {
		Body b = new Body(fitems);
		PayOutputStream baos = new PayOutputStream();
		b.setType("0800");
		b.setField(11, conf.getNumber());
		b.setField(41, conf.getTerminalNo());
		b.setField(42, conf.getMerchantNo());
		// Concatenates "00", the batch number and "004"; a batch of "000001" gives "00000001004".
		b.setField(60, "00" + conf.getBatchNo() + "004");
		b.setField(63, conf.getUserID());
		// The TPDU and the fixed header must precede the body bytes, and both are written
		// BCD-encoded through writeBCD_c.
		baos.writeBCD_c(conf.getTPDU());
		baos.writeBCD_c("60310000310730");
		b.toByteArray(baos);
		return baos.toByteArray();
	}

	@Override
	public byte[] makeChaXunYuE(Card card) throws PayException {

		return null;
	}

	@Override
	public byte[] makeXiaoFei(Card card, String amount,
			HashMap<Integer, String> map) throws PayException {
		
		return null;
	}

	@Override
	public byte[] makeXiaoFeiChongZheng(HashMap<Integer, String> map)
			throws PayException {
		
		return null;
	}

	@Override
	public Body printData(byte[] bt) throws PayException {
		
		return null;
	}

	@Override
	public byte[] makeQianTui() throws PayException {
		
		return null;
	}

	@Override
	public byte[] makeParamDownload() throws PayException {
		
		return null;
	}

	@Override
	public Msg decode(byte[] bs) throws PayException {
		
		return null;
	}

	@Override
	public byte[] getWorkKey(Msg msg) {
		// Returns the raw bytes of field 62 from a message that has already been decoded, so msg
		// and its body must be non-null.
		return msg.body.getFieldData(62);
	}

	@Override
	public byte[] makeXiaoFeiCheXiao(HashMap<Integer, String> map)
			throws PayException {
		
		return null;
	}
}
