/*
 * Declares the PIN pad and key API: erasing and writing keys, PIN dialogs, MAC and DES
 * calculation, random bytes, and a small byte and string store addressed by key name. Event types,
 * return codes, key types, algorithm flags, admin key codes and PIN block and DES modes are all
 * plain ints, so nothing in the type system stops a value from one group being passed where
 * another is expected. The dialog methods return void. The only path here that carries a PIN back
 * is EventCallback.onInputPwdFinished, registered through setEventCallback.
 */
package cn.zenvavan.pos.sdk;

import cn.zenvavan.service.ped.PwdDlgConfig;

public interface Ped extends Initializer {
	public static final int EVENT_ERASE = 0;
	public static final int EVENT_WRITEKEY = 1;
	public static final int EVENT_SHOWPWDDIALOG = 2;
	public static final int EVENT_GETMAC = 3;
	public static final int EVENT_CALCDES = 4;
	public static final int EVENT_DIALOG_ON_CREATE = 5;
	public static final int EVENT_INPUT_KEYDOWN = 6;
	public static final int EVENT_INPUT_KEYUP = 7;

	/**
	 * Success is 0 and every error code is negative (-1 to -8, then -100), so a result below zero
	 * covers every failure listed here.
	 */
	public static final int RETCODE_SUCCESS = 0;
	public static final int RETCODE_ERR_ERASE = -1;
	public static final int RETCODE_ERR_WRITEKEY = -2;
	public static final int RETCODE_ERR_PWD_MODE = -3;
	public static final int RETCODE_ERR_PWD_INIT = -4;
	public static final int RETCODE_ERR_PWD_GETPIN = -5;
	public static final int RETCODE_ERR_PWD_NONE = -6;
	public static final int RETCODE_ERR_PWD_CANCEL = -7;
	public static final int RETCODE_ERR_PWD_OVERTIME = -8;
	public static final int RETCODE_ERR_OTHER = -100;
	
	public static final int DEFAULT_PWD_DIALOG_BTN_COUNT = 12; 
	
	/**
	 * Key types run from 0x00 to 0x06 and then jump to 0x09 for PED_TTK; 0x07 and 0x08 have no
	 * constant.
	 */
	public static final int PED_EXPRESS = 0x00;/* 明文密钥 */
	public static final int PED_TLK = 0x01;
	public static final int PED_TMK = 0x02;
	public static final int PED_TPK = 0x03;
	public static final int PED_TAK = 0x04;
	public static final int PED_TDK = 0x05;
	public static final int PED_TEK = 0x06;
	public static final int PED_TTK = 0x09;
	public static final int PED_RSA_POS3 = 0x2710;
	public static final int PED_MAGNET_ENCRYPT = 0x2711;
	
	/**
	 * Holds the same value as PED_RSA_POS3, so code that compares an int against both constants
	 * cannot tell which one was meant.
	 */
	public static final int SRC_KEY_INDEX_RSA_POS3 = 0x2710;
	
	/*
	 * 算法标识
	 */
	public static final int Algthflag_DES     = 0x0000;
	public static final int Algthflag_AES     = 0x0010;
	public static final int Algthflag_SM4     = 0x0020;
	/**
	 * UnionPay and 3Des sit at 0x01ADB1 and 0x01ADB2, far from the DES, AES and SM4 flags that
	 * step by 0x10 from zero, so the values never collide; the writeKey doc lists only those three
	 * for algthflag.
	 */
	public static final int Algthflag_UnionPay= 0x01ADB1;
	public static final int Algthflag_3Des    = 0x01ADB2;
	/*
	 * 管理密钥代码
	 */
	public static final int KeyOfUnLockTerminal   = 0x00000080;
	public static final int KeyOfAdministrator_A  = 0x00000081;
	public static final int KeyOfAdministrator_B  = 0x00000082;
	/**
	 * Each _NEW code is its older counterpart with bit 0x04 set: 0x80|0x04 = 0x84, 0x81|0x04 =
	 * 0x85, 0x82|0x04 = 0x86.
	 */
	public static final int KeyOfUnLockTerminal_NEW  = 0x00000084;
	public static final int KeyOfAdministrator_A_NEW 	 = 0x00000085;
	public static final int KeyOfAdministrator_B_NEW  = 0x00000086;
	
	public static final int MODE_ISO9564_0 = 0x00;
	public static final int MODE_ISO9564_1 = 0x01;
	public static final int MODE_ISO9564_3 = 0x03;
	
	/**
	 * 香港EPS 算法: cardInfo 加密
	 * */
	public static final int MODE_HK_EPS = 0x04;
	
	/**
	 * Bit 0 gives the direction and bit 1 gives CBC: 0 decrypt, 1 encrypt, 2 CBC decrypt, 3 CBC
	 * encrypt, so (mode & 1) is 1 exactly for the two encrypt values.
	 */
	public static final int DES_MODE_DECRYPT = 0x00;
	public static final int DES_MODE_ENCRYPT = 0x01;
	public static final int DES_CBC_DECRYPT = 0x02;
	public static final int DES_CBC_ENCRYPT = 0x03;
	
	public interface EventCallback {
		public void onEvent(int eventType, int data);
		public void onInputPwdFinished(byte[] pin);
	}
	
	/**
	 * 清除加密单元中所有密钥
	 */
	public boolean erase();

	/**
	 * 写入密钥
	 * @param keyType    key类型:
	 *                   PED_EXPRESS/PED_TLK/PED_TMK/PED_TPK/PED_TAK/PED_TDK/PED_TEK/PED_TTK
	 * @param keyIndex   key索引
	 * @param   algthflag    算法: Algthflag_DES/Algthflag_AES/Algthflag_SM4
	 * @param   KeyOfIndex    密钥索引(主密钥索引)
	 * @param   usage    密钥用途
	 * @param   keyData    密钥密文
	 * @param   dataLen    长度
	 * @param   CV    密钥校验值
	 */
	public boolean writeKey(int keyType, 
							int keyIndex, 
							int algthflag, 
							int KeyOfIndex,
							int usage,
							byte[] keyData, 
							int dataLen,
							byte[] CV);

	/**
	 * 显示密码输入框
	 * @param dlgTitle       密码框上方显示的标题文字
	 * @param bitsLength     密码位数
	 * @param cardNo         卡号（银行卡密码可用）
	 * @param transAmount    交易金额
	 * @param mTimeoutMillis 超时时间
	 * @param pedMode        加密模式
	 */

	public void showTPPwdDialog(String dlgTitle, int bitsLength,
			String cardNo, String transAmount, int mTimeoutMillis, long pedMode);

	/**
	 * 显示自定义密码输入框
	 * @param pwdConfig  密码输入框配置
	 */
	public void showCustomPwdDialog(PwdDlgConfig pwdConfig) throws Exception;

	/**
	 * 设置密码输入框事件回调
	 * @param eventCallback
	 */
	public void setEventCallback(EventCallback eventCallback);

	/**
	 * 获取mac
	 * 
	 * @param keyIndex       密钥索引
	 * @param transData      交易数据
	 * @param mTimeoutMillis 超时时间
	 */
	public byte[] getMac(byte keyIndex, byte[] transData, int mTimeoutMillis);

	/**
	 * mode is a byte while the DES_* constants are int, and Java does not narrow int constants in
	 * method arguments, so callers must write (byte) DES_MODE_ENCRYPT; getMac's keyIndex is a byte
	 * as well.
	 */
	public byte[] calcDES(byte mode, byte[] srcData, int keyindexBeReadSM);
	
	public byte[] getRandom(int rndLen);
	
	/**
	 * 保存byte[]的数据
	 * @param bytesKey
	 * @param srcBytesValue
	 */
	public boolean setBytesValue(String bytesKey, byte[] srcBytesValue);

	/**
	 * 读取某个byte[]的数据
	 * @param bytesKey
	 */
	public byte[] getBytesValue(String bytesKey);
	
	
	public boolean setStringValue(String stringKey, String srcStringValue);
	
	public String getStringValue(String stringKey);

	public boolean removeValue(String simpleKey);
	
	public void setPwdDialogText(int btnId, CharSequence text);
}
