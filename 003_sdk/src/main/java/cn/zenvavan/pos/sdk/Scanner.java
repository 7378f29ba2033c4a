package cn.zenvavan.pos.sdk;

/**
 * 扫一扫功能模块，可扫码（二维码，条形码）<br/>
 * <br/>
 * <br/>* {@link Weipos#openScanner()}
 */
public interface Scanner extends Initializer {
	/** 成功返回扫描的二维码或条形码 */
	public static final int RESULT_OK = 0;
	/** 返回空 */
	public static final int RESULT_FAIL = 1;
	/** 用户取消扫描 */
	public static final int RESULT_CANCEL = 2;
	
	/** 二维码 */
	public static final int TYPE_QR = 1;
	/** 条形码 */
	public static final int TYPE_BAR = 2;
	
	/**
	 * Barode Scan Result Callback
	 */
	public interface OnResultListener {
		/**
		 * 返回二维码、或条形码结果信息
		 * 
		 * @param what
		 *            Result type: RESULT_OK, RESULT_FAIL, or RESULT_CANCEL
		 * @param barcode
		 *            Barode Scan Result
		 */
		void onResult(int what, String barcode);
	}

	/**
	 * 设置二维码、条形码扫描结果回调
	 * @param listener 回调接口Callback Listener
	 */
	public void setOnResultListener(OnResultListener listener);
	
	/**
	 * 扫描二维码、条形码，不区分条码类别。Scan either QR code or bar code with no distinction
	 */
	public void scanAll(OnResultListener listener);
	
	/**
	 * 停止扫描。stop scan.
	 */
	public void stopScanAll();
	
	/**
	 * 启动扫描二维码、条形码。
	 * 
	 * @param type 扫码的码类型
	 *             Set the type of scan codes
	 * @param listener 回调接口
	 *                 Callback Listener
	 */
	public void scan(int type, OnResultListener listener);
	
	/**
	 * 停止扫描。
	 */
	public void stopScan();
	
	/**
	 * Init scan engine status;
	 * @return result
	 */
	public boolean initScanpEngine();
	
	/**
	 * Decode.
	 * @param data
	 * @param width Scan width
	 * @param height Can scan height size
	 */
	public void doDecode(byte[] data,int width,int height);
	
	/**
	 * Destroy engine resources.
	 */
	public void destoryEngine();
}
