/*
 * Declares the package install facade: callers ask for download and install, download only,
 * install or uninstall, and get results per business code through InstallCallback.
 */
package cn.zenvavan.pos.sdk;

import java.util.List;

public interface InstallManager extends Initializer{
	//下载安装
	 boolean downloadPackage(List<String> bizCode);
	//仅下载
	boolean onlydownloadPackage(List<String> bizCode);
    //安装
	boolean installPackage(String pkgName);  
    //卸载
	boolean unInstallPackage(String packageName); 
    //安装结果回调
	void setInstallCallback(InstallCallback install);
	interface InstallCallback{
		 void getInstallResult(String bizCode, int result);
	}
}
