package cn.zenvavan.pos.sdk;

/**
 * <p>
 * 针式打印机功能接口
 * <br>
 * {@link Weipos#openLatticePrinter()}
 */
public interface LatticePrinter extends IPrint {
	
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
		 * Sizes run in ascending order from SMALL up to EXTRALARGE. getTextFontSize returns
		 * {width, height} for one size, so measure with the same size you print with.
		 */
		EXTRALARGE
	}
	
	/** 字族 */
	public static enum FontFamily {
		/**
		 * SONG is the only family, and getTextFontSize accepts only SONG. This enum is its own
		 * type, separate from Printer.FontFamily.
		 */
		SONG
	}
	
	/**
	 * 回车走纸
	 * */
	public void submitPrint();
	
	/**
	 * 打印文本
	 * 
	 * @param content 打印文本内容
	 *                Content need to print
	 * @param family  字族样式
	 * @param size    字体大小
	 * @param style   字体样式
	 */
	public void printText(String content, LatticePrinter.FontFamily family, LatticePrinter.FontSize size, LatticePrinter.FontStyle style);
	
	/**
	 * Set Line Spacing, default is 1.0d
	 * @param gap
	 */
	public void setLineSpacing(double gap);
	
	/**
	 * 返回打印字符串需要的打印区域尺寸
	 * Get print font size by string
	 * @param str	打印的文本
	 * 				Content need to print
	 * @param ff	字族,只能传 SONG
	 * 				Font family. only SONG.
	 * @param fs	字体大小
	 * 				Font size
	 * @param fp	字体样式
	 * 				Font style
	 * @return int[] {width, height}
	 */
	public int[] getTextFontSize(String str, LatticePrinter.FontFamily ff, LatticePrinter.FontSize fs, LatticePrinter.FontStyle fp);
	
	/**
	 * 连续两次调用会使设备信息打印，第一次两个checkKey调用，之间间隔在4-6秒
	 */
	public void checkKeyPress();
	/**
	 * 写入打印的数据
	 * @param data  写入的数据
	 * @param length  长度
	 */
	public void writeData(byte[] data,int length);
}
