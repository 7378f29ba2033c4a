/*
 * Silent install by context, file path and package name, returning an int status. Four
 * PackageUtils_INSTALL_FAILED_OTHER codes, from -1000000 down to -1000003, are declared beside it,
 * along with a feature string set by setFeature and read back by getFeature.
 */
package cn.zenvavan.pos.sdk;

import android.content.Context;

/**
 * @hide
 * 终端安装服务相关服务接口。静默安装相关接口放此服务中
 */
public interface WPOSInstall extends Initializer {
	public static final int PackageUtils_INSTALL_FAILED_OTHER = -1000000;
	public static final int PackageUtils_INSTALL_FAILED_OTHER_TIMEOUT = -1000001;
	public static final int PackageUtils_INSTALL_FAILED_OTHER_NOSVR = -1000002;
	public static final int PackageUtils_INSTALL_FAILED_OTHER_INVALIDZIP = -1000003;
			
	/**
	 * 调用该函数传入一个路径，与安装包名，代码会进行静默安装
	 * 
	 * @param context
	 * @param path
	 * @param packageName
	 */
	public int installSilentAsync(Context context, String path, String packageName);
	
	public void setFeature(String appkey);
	
	public String getFeature();
}
