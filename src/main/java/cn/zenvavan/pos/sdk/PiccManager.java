package cn.zenvavan.pos.sdk;

import cn.zenvavan.service.picc.IPiccCallback;

/**
 * On a remote failure or a missing sub-service, int reads and writes return -1, array reads return
 * null and boolean calls return false.
 */
public interface PiccManager extends Initializer {
	/**
	 * 开始监听NFC/M1卡 调用此接口成功后 当有NFC标签进入NFC场，你的应用会收到一个NFC事件
	 */
	void startDetect();

	/**
	 * 停止监听NFC/M1卡
	 */
	void stopDetect();

	/**
	 * 设置NFC标签连接事件监听
	 * 
	 * @param callback
	 *            IPiccCallback 事件监听接口
	 */
	void setPiccCallback(IPiccCallback callback);

	/**
	 * 判断卡是否存在
	 * 
	 * @return
	 */
	boolean isCardExist();

	/**
	 * 设置当前时间
	 * 
	 * @param time
	 *            时间的long型值
	 * @return 是否成功
	 */
	boolean setCurrentTimeMillis(long time);

	/**
	 * 读卡
	 * 
	 * @param tagId
	 *            int
	 * @param outdata
	 * @param len
	 * @return
	 */
	int GetNFCTagReadBlock(int tagId, byte[] outdata, int[] len);

	/**
	 * 读卡
	 * 
	 * @param tagId
	 *            int
	 * @param len
	 * @return
	 */
	byte[] NFCTagReadBlock(int tagId, int[] len);

	/**
	 * 写卡
	 * 
	 * @param tagId
	 *            int
	 * @param inData
	 * @return
	 */
	int NFCTagWriteBlock(int tagId, byte[] inData);

}
