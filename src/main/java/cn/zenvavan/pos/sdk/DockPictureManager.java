package cn.zenvavan.pos.sdk;

/**
 * 电子墨水屏图片传送管理。推荐分辨率：480*800或等比例小分辨率 <br />
 */
public interface DockPictureManager {

	/** 图片路径错误 */
	public static final int IMG_PATH_INVALID = -1;	
	/** 图片过大 */
	public static final int IMG_SIZE_LARGE = -2;
	/** 图片格式错误 */
	public static final int IMG_FORMAT_INVALID = -3;
	/** 连接失败 */
	public static final int IMG_CONNECT_FAIL = -4;
	/** 未知错误 */
	public static final int IMG_UNKNOWN_ERROR = -1000;
	/** 传送成功 */
	public static final int IMG_SUCCESS = 0;

	/**
	 * 发送图片
	 * 
	 * @param imgPath 文件路径
	 * @return 结果状态
	 */
	public int sendPicture(String imgPath);
}
