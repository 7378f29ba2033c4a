package cn.zenvavan.pos.sdk;

import cn.zenvavan.service.scan.ScanRuleBean;

public interface Scanner extends Initializer {

	/**
	 * Passed as the type argument of onResult. Only RESULT_OK comes with a scanned code.
	 */
	public static final int RESULT_OK = 0; // 扫描完成，结果成功获得
	public static final int RESULT_FAIL = 1; // 扫描失败，没有结果码
	public static final int RESULT_CANCEL = 2; // 扫描取消，没有结果码

	/**
	 * TYPE_SPECIAL_BAR is negative, so it cannot be confused with the positive QR or BAR values.
	 */
	public static final int TYPE_QR = 1; // 二维码扫描
	public static final int TYPE_BAR = 2; // 条形码扫描
	public static final int TYPE_SPECIAL_BAR = -1; // 特殊条形码

	/**
	 * 进行扫码，客户端传类型
	 * 
	 * @param scanType
	 *            扫描类型 QR 二维码 BAR 条形码
	 * @param listener
	 *            结果监听器
	 */
	void scan(int scanType, OnResultListener listener);

	/**
	 * 按规则扫码，开发者可初始化数据，告诉微pos机可以扫描那些类型的码。
	 * 
	 * @param scanType
	 *            扫描类型 QR 二维码 BAR 条形码
	 * @param scanRuleBeans
	 *            扫描规则Bean对像
	 * @param listener
	 *            结果监听器
	 */
	void scanFilter(int scanType, ScanRuleBean[] scanRuleBeans, OnResultListener listener);

	/**
	 * 初始化扫描引擎
	 * 
	 * @return
	 */
	boolean initScanpEngine();

	/**
	 * 解码
	 * 
	 * @param frameData
	 * @param width
	 * @param height
	 */
	void doDecode(byte[] frameData, int width, int height);

	/**
	 * 停止扫码
	 */
	void stopScan();

	/**
	 * 销毁扫码引擎
	 */
	void destoryEngine();

	/**
	 * 设置扫描结果监听器
	 * 
	 * @param listener
	 */
	void setOnResultListener(OnResultListener listener);

	void scanAll(OnResultListener listener);

	void stopScanAll();

	/**
	 * 扫描结果回调接口
	 */
	public interface OnResultListener {
		/**
		 * 获取到扫码结果后回调
		 * 
		 * @param type
		 *            结果码
		 * @param code
		 *            扫描内容
		 */
		void onResult(int type, String code);
	}

}
