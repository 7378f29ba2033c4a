/*
 * Maintains a list of package names for a tab: read the whole list, add one, or remove one by
 * package name.
 */
package cn.zenvavan.pos.sdk;

import java.util.List;

public interface TabUIManager extends Initializer {
	//获取已经添加成功的应用列表
		public List<String> getAppCustomSet();
		//应用添加到Tab中，（主要开发给第三方使用）
		public boolean setAppCustomSet(String pkgName);
		//移除tab中的应用（主要开发给第三方使用）
		public boolean removeAppCustomSet(String pkgName);
}
