/*
 * Declares what a test channel must offer. It builds request messages as byte arrays from its
 * configuration and, for card transactions, from a Card, an amount or a map of earlier fields. It
 * also turns received bytes into a Body or Msg, and getWorkKey extracts key data from the Msg.
 */
package cn.zenvavan.pay.UnionPay.test_ch;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.Msg;
import cn.zenvavan.pay.iso8583.Body;

import java.util.HashMap;

public interface IChannel_test {
	byte[] makeQianDao() throws PayException;

	byte[] makeQianTui() throws PayException;

	byte[] makeParamDownload() throws PayException;

	byte[] makeChaXunYuE(Card card) throws PayException;

	byte[] makeXiaoFei(Card card, String amount, HashMap<Integer, String> map)
			throws PayException;

	byte[] makeXiaoFeiChongZheng(HashMap<Integer, String> map)
			throws PayException;

	byte[] makeXiaoFeiCheXiao(HashMap<Integer, String> map) throws PayException;

	Config_test getConfig();

	Body printData(byte[] bt) throws PayException;

	Msg decode(byte[] bs) throws PayException;

	byte[] getWorkKey(Msg msg);
}
