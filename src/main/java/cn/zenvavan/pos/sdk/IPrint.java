package cn.zenvavan.pos.sdk;

/**
 * This module interface is used for print service of the wei pos device.
 * Functions are provided that use native printer functions for printing.
 * @see Weipos#openPrinter()
 * @see Weipos#openLatticePrinter()
 */
public interface IPrint extends Initializer {
	/** 未知打印状态 */
	public static final int EVENT_UNKNOW = 0;
	/** no Paper */
	public static final int EVENT_NO_PAPER = 1;
	/** Paper jam */
	public static final int EVENT_PAPER_JAM = 2;
	/** OK */
	public static final int EVENT_OK = 3;
	/** high temperature */
	public static final int EVENT_HIGH_TEMP = 4;
	/** connection established */
	public static final int EVENT_CONNECTED = 5;
	/** connection disconnected */
	public static final int EVENT_CONNECT_FAILD = 6;
	/** status OK */
	public static final int EVENT_STATE_OK = 7;
	/** print faild, could be power out,overheat ,low power. */
	public static final int EVENT_PRINT_FAILD = 8;
	
	/**
	 * 文本对齐类型
	 */
	public static enum Gravity {
		/**
		 * This alignment is taken by printQrCode, printImage and Printer.printText. printBarCode
		 * takes its align as a plain int instead.
		 */
		LEFT,
		CENTER,
		RIGHT
	}
	
	/**
	 * 一维码样式<br>
	 * {@link IPrint#printBarCode(String, int, int, int)}
	 */
	public static final int BARTYPE_CODE_39 = 4;
	/**
	 * Code-39 is 4 and code-128 is 73. The printBarCode doc names these as the only supported
	 * types. Being plain ints, nothing at compile time stops other values being passed.
	 */
	public static final int BARTYPE_CODE_128 = 73;
	
	
	
	/**
	 * 打印状态监听器
	 * 
	 * @see IPrint#setOnEventListener(OnEventListener)
	 */
	public interface OnEventListener {
		/**
		 * 当打印机事件发生时会回调这里
		 * 
		 * @param what 发生的消息
		 *        status of the printer
		 * @param error 错误内容
		 */
		public void onEvent(int what, String error);
	}
	
	/**
	 * Used to set status to listen the onEventlistener.
	 * @param listener
	 */
	public void setOnEventListener(OnEventListener listener);
	
	/**
	 * 换行
	 */
	public void startNewLine();

	/**
	 * 打印二维码
	 * @param content  二维码内容
	 *                 content of two-dimensional code
	 * @param qrSize  二维码尺寸，不宜过大，建议100~300,(微信打印会出现部分无法识别)
	 *                 size of QR-code.
	 * @param align 对齐方式
	 *              orientation to align
	 */
	public void printQrCode(String content, int qrSize, Gravity align);
	
	/**
	 * 打印一维码(目前只支持code-39和code-128)
	 * @param content  一维码内容
	 * @param align 位置
	 * @param width 宽度
	 * @param height 高度
	 * @see #startNewLine()
	 */
	public void printBarCode(String content, int align, int width, int height);
	
	/**
	 * 按宽度等比例打印图片<br>
	 *  Print image with proportional width.<br>
	 * @param image	图片原始数据 <br>
	 * @param align
	 *            位置
	 */
	public void printImage(byte[] image, Gravity align);

	/**
	 * 切纸
	 */
	public void cutting();

	/**
	 * 打印空行， 每行20像素
	 * 
	 * @param line
	 *            空行数量
	 */
	public void feed(int line);
	
	/**
	 * Query printer status
	 * @return 0：normal other: failed
	 */
	public int queryPrinterState();
	
	/**
	 * Query printer status in ip address
	 * @param ip
	 */
	public void checkPrinterState(String ip);
	
	/**
	 * 设置行间距为固定值
	 * @param id  间距id 取值为 0 为无间距，1为1/6行距，2为2倍行距。
	 *             取值范围在[0,255]
	 */
	public void setLineSpacingExt(float id, float speed);
}
