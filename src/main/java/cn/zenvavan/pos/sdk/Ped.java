package cn.zenvavan.pos.sdk;

import cn.zenvavan.service.ped.PwdDlgConfig;

/**
 * PinPad 抽象接口
 */
public interface Ped extends Initializer {

	/**
	 * 密钥事件定义，在事件回调中使用
	 */
	public static final int EVENT_ERASE = 0; // 擦除密钥的事件
	/**
	 * These codes arrive as the first argument of EventCallback.onEvent. PedImp also posts some of
	 * them itself when a remote call throws.
	 */
	public static final int EVENT_WRITEKEY = 1; // 写密钥的事件
	public static final int EVENT_SHOWPWDDIALOG = 2; // 显示密码对话框的事件
	public static final int EVENT_GETMAC = 3; // 获取MAC事件
	public static final int EVENT_CALCDES = 4; // 计算DES事件
	public static final int EVENT_DIALOG_ON_CREATE = 5; //输密码对话框创建事件
	public static final int EVENT_INPUT_KEYDOWN = 6;
	public static final int EVENT_INPUT_KEYUP = 7;

	/**
	 * 密钥事件，返回码定义
	 */
	public static final int RETCODE_SUCCESS = 0; // 成功
	/**
	 * Zero is success and every failure is negative, so retCode < 0 marks an error.
	 */
	public static final int RETCODE_ERR_ERASE = -1; // 擦除密钥出错
	public static final int RETCODE_ERR_WRITEKEY = -2; // 写密钥出错

	public static final int RETCODE_ERR_PWD_MODE = -3; // 密码模式错误
	public static final int RETCODE_ERR_PWD_INIT = -4; // 初始化密码对话框失败
	public static final int RETCODE_ERR_PWD_GETPIN = -5; // 获取用户密码失败
	public static final int RETCODE_ERR_PWD_NONE = -6; // 用户没输入密码，直接点了确认
	public static final int RETCODE_ERR_PWD_CANCEL = -7; // 用户点击取消后返回
	public static final int RETCODE_ERR_PWD_OVERTIME = -8; // 获取密码超时

	/**
	 * PedImp sends this code when the remote dialog, MAC, DES or random call throws.
	 */
	public static final int RETCODE_ERR_OTHER = -100; // 其他错误
	/**
	 * Default number of buttons in the password dialog keypad.
	 */
	public static final int DEFAULT_PWD_DIALOG_BTN_COUNT = 12;
	/**
	 * 密钥类型定义
	 */
	public static final int PED_EXPRESS		= 0; // 明文
	public static final int PED_TLK 		= 1; // 终端密钥
	public static final int PED_TMK 		= 2; // 主密钥
	public static final int PED_TPK 		= 3; // PIN加密密钥
	public static final int PED_TAK 		= 4; // MAC密钥
	public static final int PED_TDK 		= 5; // 数据加/解密密钥
	public static final int PED_TEK 		= 6; // SM密钥加密密钥
	/**
	 * Values skip 7 and 8. PedImp passes key types to the service unchanged, so these numbers must
	 * match the service.
	 */
	public static final int PED_TTK			= 9; // 安全传输密钥
	/**
	 * PED_RSA_POS3 and SRC_KEY_INDEX_RSA_POS3 share 10000, but one is a key type and the other a
	 * source index, so they go in different writeKey arguments.
	 */
	public static final int PED_RSA_POS3	= 10000;
	public static final int PED_MAGNET_ENCRYPT	= 10001;
	public static final int SRC_KEY_INDEX_RSA_POS3	= 10000;
	
	/**
	 * 密钥算法类型定义
	 */
	public static final int Algthflag_DES 		= 0x00; // DES方式
	/**
	 * The cipher flags differ only in the high nibble (0x00, 0x10, 0x20). The loadkey flags are
	 * large decimal values outside that range.
	 */
	public static final int Algthflag_AES		= 0x10; // AES方式
	public static final int Algthflag_SM4		= 0x20; // SM4方式
	public static final int Algthflag_UnionPay	= 110001; //银联loadkey方式
	public static final int Algthflag_3Des		= 110002; //loadkey方式
	
	/**
	 * 终端管理密钥定义
	 */		
	public static final int KeyOfUnLockTerminal 	= 0X80 ; // 终端解锁
	public static final int KeyOfAdministrator_A 	= 0X81 ; // 终端管理员A 密钥
	public static final int KeyOfAdministrator_B 	= 0X82 ; // 终端管理员B 密钥
	
	/**
	 * The new management keys are the old ones plus 4, for example 0x80 + 4 = 0x84.
	 */
	public static final int KeyOfUnLockTerminal_NEW 	= 0X84 ; // 终端解锁
	public static final int KeyOfAdministrator_A_NEW 	= 0X85 ; // 终端管理员A 密钥
	public static final int KeyOfAdministrator_B_NEW 	= 0X86 ; // 终端管理员B 密钥
	
	/**
	 * 密码模式定义，密码对话框使用
	 */
	public static final int MODE_ISO9564_0 = 0; // ISO9564_0格式
	/**
	 * There is no mode 2. The value is passed through as the pin block format.
	 */
	public static final int MODE_ISO9564_1 = 1; // ISO9564_1格式
	public static final int MODE_ISO9564_3 = 3; // ISO9564_3格式
	public static final int MODE_HK_EPS = 4; // HK_EPS格式

	/**
	 * Bit 0 selects encrypt (1) or decrypt (0), and bit 1 selects CBC. For example, 3 = CBC
	 * encrypt.
	 */
	public static final int DES_MODE_DECRYPT = 0; // DES模式定义，解密操作
	public static final int DES_MODE_ENCRYPT = 1; // DES模式定义，加密操作
	public static final int DES_CBC_DECRYPT = 2; // DES_CBC模式定义，解密操作
	public static final int DES_CBC_ENCRYPT = 3; // DES_CBC模式定义，加密操作
	

	/**
	 * 擦除所有密钥，包括TMK,TPK,TSK等
	 * 
	 * @return 是否成功
	 */
	boolean erase();

	/**
	 * 写密钥
	 * 
	 * @param srcKeyType
	 *            源密钥类型，如果新密钥是明文，则srcKeyType传PED_EXPRESS
	 * @param srcKeyIdx
	 *            源密钥索引
	 * @param dstKeyType
	 *            目标密钥类型
	 * @param dstKeyIdx
	 *            目标密钥索引，写TMK/TLK时，传目标密钥的类型
	 * @param algthflag
	 *            目标算法
	 * @param bufIn
	 *            密钥内容，密文或者明文，目标密钥的明文。
	 * @param mode
	 * @param aucCheckBufIn
	 *            校验Buf
	 * @return 是否成功
	 */
	boolean writeKey(int srcKeyType, int srcKeyIdx, int dstKeyType,
			int dstKeyIdx, int algthflag, byte[] bufIn, int mode,
			byte[] aucCheckBufIn);

	/**
	 * 显示密码对话框
	 * 
	 * @param title
	 *            标题文本
	 * @param keyIdx
	 *            将要使用的密钥索引
	 * @param expPinLenIn
	 *            期望的密码长度，用，分隔
	 * @param cardNum
	 *            卡号，字符串形式
	 * @param mode
	 *            密码模式,即密码块的类型。取值如：MODE_ISO9564_0
	 * @param timeout
	 *            超时时间
	 */
	void showTPPwdDialog(String title, int keyIdx, String expPinLenIn,
			String cardNum, int mode, long timeout);

	/**
	 * 显示自定义密码对话框
	 * 
	 * @param config
	 *            对话框配置
	 * @throws Exception
	 */
	public void showCustomPwdDialog(PwdDlgConfig config) throws Exception;

	/**
	 * 设置密码对话框事件回调
	 * 
	 * @param callback
	 */
	void setEventCallback(EventCallback callback);

	/**
	 * 计算mac
	 * 
	 * @param keyIdx
	 * @param dataIn
	 * @param mode
	 * @return
	 */
	byte[] getMac(byte keyIdx, byte[] dataIn, int mode);

	/**
	 * 计算DES
	 * 
	 * @param keyIdx
	 * @param dataIn
	 * @param mode
	 * @return
	 */
	byte[] calcDES(byte keyIdx, byte[] dataIn, int mode);

	/**
	 * 获取随机数
	 * 
	 * @param len
	 * @return
	 */
	byte[] getRandom(int len);

	/**
	 * 设置byte数据
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	boolean setBytesValue(String key, byte[] value);

	/**
	 * 获取byte数据
	 * 
	 * @param key
	 * @return
	 */
	byte[] getBytesValue(String key);

	/**
	 * 设置String数据
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	boolean setStringValue(String key, String value);

	/**
	 * 获取String数据
	 * 
	 * @param key
	 * @return
	 */
	String getStringValue(String key);

	/**
	 * 移除数据
	 * 
	 * @param key
	 * @return
	 */
	boolean removeValue(String key);

	/**
	 * 设置密码对话框事件单击文字 如“取消”“确定”等按钮文字
	 * 
	 * @param viewId
	 *            对话框中TextView的View的id
	 * @param value
	 *            需要设置的文字对象
	 */
	void setPwdDialogText(int viewId, CharSequence value);
	
	
	/**
	 * PedImp forwards this byte unchanged to the PED service.
	 */
	void setSupportbypass(byte supportbypass);

	/**
	 * 密钥事件回调接口
	 */
	public interface EventCallback {
		/**
		 * 密钥事件回调
		 * 
		 * @param event
		 *            事件码
		 * @param retCode
		 *            返回码
		 */
		void onEvent(int event, int retCode);

		/**
		 * 输密码对话框点击确定按钮回调
		 * 
		 * @param pinblk
		 *            输入的密码
		 */
		void onInputPwdFinished(byte[] pinblk);
	}

}
