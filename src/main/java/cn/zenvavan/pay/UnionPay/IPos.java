/*
 * Describes the terminal that a payment channel runs on: key storage and encryption, MAC, file
 * storage, network sending and terminal parameters. HuaShi and TongLian call sendData for each
 * exchange, mac to sign and check messages, and readFile/writeFile to keep a pending reversal.
 */
package cn.zenvavan.pay.UnionPay;

import cn.zenvavan.pay.PayException;

import java.util.HashMap;

/** 渠道使用的终端接口: 密钥、MAC、通讯、参数 */
public interface IPos {
	/** 签到后下发的工作密钥密文 PIK, MAK, ADK */
	void setWorkKey(HashMap<String, byte[]> keys) throws PayException;

	byte[] encrypt(byte[] data, String keyName) throws PayException;

	byte[] decrypt(byte[] data, String keyName) throws PayException;

	/** data为null时删除 */
	void writeFile(String name, byte[] data);

	/**
	 * HuaShi reads a null return as nothing stored.
	 */
	byte[] readFile(String name);

	/**
	 * Callers treat a null return as a network failure.
	 */
	byte[] sendData(byte[] msg) throws PayException;

	byte[] mac(byte[] data) throws PayException;

	PosConfig getConfig();

	String getTerminalNo();

	String getMerchantNo();

	String getBatchNo();

	/** 流水号, 每次调用递增 */
	String getNumber();

	void setParam(HashMap<String, String> p);

	void setParam(String key, String value);

	/** 返回加密后的卡信息副本(PIN块等) */
	Card encrypt(Card c);
}
