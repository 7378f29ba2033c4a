/*
 * Queries a package's DPI setting and adds, removes or lists package names in a custom list.
 */
package cn.zenvavan.pos.sdk;

import java.util.List;

public interface UIManager extends Initializer {
    public boolean getAppDpiSet(String pkgName);

    public boolean removeFromCustomPkgList(String pkgName);

    public boolean saveToCustomPkgList(String pkgName);

    public List<String> getFromPreference();

}
