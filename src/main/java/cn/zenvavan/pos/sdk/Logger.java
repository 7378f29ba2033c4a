/*
 * Declares the logging calls a client makes: five levels that each take a tag and text, plus calls
 * to list exported zips and compress stored or cached logs. Its release call, destory, comes from
 * Initializer.
 */
package cn.zenvavan.pos.sdk;

import java.util.List;

/**
 * 调试日志接口<br/>
 * Writes log lines to the device's log service ("service_logs") and exports them as zip files.
 * {@link Weipos#getService(Class)} with Logger.class
 */
public interface Logger extends Initializer {

	public void v(String tag, String message);

	public void d(String tag, String message);

	public void i(String tag, String message);

	public void w(String tag, String message);

	public void e(String tag, String message);

	/**
	 * @return names of the zip files already exported, or null when the service cannot be reached
	 */
	public List<String> queryZipLogFileNames();

	/**
	 * 压缩日志文件并删除原文件
	 * @param fileName file name of the zip to write
	 */
	public void zipLogFileAndDelOrg(String fileName);

	/**
	 * 压缩缓存的日志
	 */
	public void zipLogCached();
}
