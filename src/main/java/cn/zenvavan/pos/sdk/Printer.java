package cn.zenvavan.pos.sdk;

/**
 * <br>
 * <br>
 * {@link Weipos#openPrinter()}
 * <br>*/
public interface Printer extends IPrint {
	/**
	 * 字体粗细
	 *
	 */
	public static enum FontStyle {
		/** 默认，取系统设置 */
		NORMAL,
		/** 粗 */
		BOLD,
		/** 斜体 */
		ITALIC
	}

	/**
	 * 字族
	 *
	 */
	public static enum FontFamily {
		/**
		 * SONG is the only family. This enum is a separate type from LatticePrinter.FontFamily, so
		 * the two are not interchangeable.
		 */
		SONG
	}

	/**
	 * 字体大小
	 *
	 */
	public static enum FontSize {
		/** 默认，取系统设置 */
		SMALL,
		/** 中 */
		MEDIUM,
		/** 大 */
		LARGE,
		/**
		 * EXTRALARGE ends the ascending scale that starts at SMALL.
		 */
		EXTRALARGE
	}

	/**
	 * 开启黑标模式 目前只支持76系列的打印机
	 */
	public void goBlackLabel();

	/**
	 * 写入数据
	 *
	 * @param data 写入的数据
	 * @param count 数据长度 length of data
	 */
	public void writeData(byte[] data, int count);

	/**
	 * 读入数据
	 *
	 * @param buf	读取的数组
	 * @param len	数据长度 length of data
	 * @return 实际读入的有效数据长度 length of true data(maybe <= len)
	 */
	public int readData(byte[] buf, int len);

	/**
	 * 打印文本
	 *
	 * @param content 文本内容
	 * @param family 字族
	 * @param size 字体大小
	 * @param style 字体样式
	 * @param align 文本对齐方式
	 */
	public void printText(String content
			, Printer.FontFamily family
			, Printer.FontSize size
			, Printer.FontStyle style, Gravity align);
}
