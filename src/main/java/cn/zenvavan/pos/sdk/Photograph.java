package cn.zenvavan.pos.sdk;

/**
 *<br>调用相机模块，获取拍照或图片结果。 <br>
 */
public interface Photograph extends Initializer {
	
	/** Get image for success。 */
	public static final int RESULT_OK = 1;
	/** Must be retrieved back as null */
	public static final int RESULT_ERR = 0;
	/** User cancelled */
	public static final int RESULT_CANCEL = 2;
	
	/**
	 * Receives results of takePicture and pickImage. Here RESULT_ERR is 0 and RESULT_OK is 1, the
	 * reverse of Scanner, where 0 means success, so always compare with these constants.
	 */
	public interface OnResultListener {
		/**
		 * 返回结果
		 * 
		 * @param what 返回的具体结果
		 *             result type
		 * @param image
		 *            拍照时，返回图片的原始数据。请注意，照片尺寸可能很大，最高可达上千KB。
		 * @param imageFullPath
		 *            If crop is needed, it would be null.
		 *            图片的存储路径， 可直接引用为Image控件的源。<br/>
		 */
		void onResult(int what, byte[] image, String imageFullPath);
	}
	
	/**
	 * 相机拍照
	 * 
	 * @param bCrop
	 *            是否截图
	 *            Whether image cutting is needed.
	 */
	void takePicture(boolean bCrop);
	
	/**
	 * 设置返回结果监听
	 * 
	 * @param listener	onResultListener
	 * 					result listener
	 * @see #takePicture(boolean)
	 * @see #pickImage(boolean)
	 */
	public void setResultListener(OnResultListener listener);
	
	/**
	 * select image from local files.
	 * 
	 * @param bCrop
	 *            is or not image cutting
	 *            Whether image cutting is needed.
	 */
	public void pickImage(boolean bCrop);
}
