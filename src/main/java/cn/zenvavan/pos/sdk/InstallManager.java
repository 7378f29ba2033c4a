package cn.zenvavan.pos.sdk;

import java.util.List;

/**
 * @category 应用程序安装接口, 提供APK的安装和卸载功能
 */
public interface InstallManager extends Initializer {
	/**
	 * 安装APK文件
	 * 
	 * @param zipPackagePath
	 *            zip文件路径
	 */
	public boolean installPackage(String zipPackagePath);
	
	/**
	 * 非异步接口 安装APK文件
	 * 
	 * @param zipPackagePath
	 *            zip文件路径
	 */
	public boolean installPackageForPath(String zipPackagePath);

	/**
	 * 卸载应用
	 * 
	 * @param packageName
	 *            应用包名
	 */
	public boolean unInstallPackage(String packageName);

	/**
	 * @Description 下载安装包,不发送异步通知
	 * @param packageList
	 *            用于下载安装包的包名列表
	 * @return true 下载成功false 下载失败
	 * **/
	public boolean onlydownloadPackage(List<String> packageList);

	/**
	 * 下载安装包
	 * 
	 * @param packageList
	 *            用于下载安装包的包名列表
	 * @return true 下载成功false 下载失败
	 * **/
	public boolean downloadPackage(List<String> packageList);

	/**
	 * 设置安装结果回调
	 * 
	 * @param callback
	 */
	public void setInstallCallback(InstallCallback callback);
	/**
	 * 
	 *异步安装程序安装完成后的处理回调
	 * **/
	public interface InstallCallback {

		/**
		 * Called when an install started by installPackage finishes. Register it with
		 * setInstallCallback first. installPackageForPath is the non-asynchronous variant.
		 */
		public void getInstallResult(String packageName, int state);

	}
}
