package cn.zenvavan.service.installer;
import cn.zenvavan.service.installer.IInstallCallback;
interface IInstallService {
    void setInstallCallback(IInstallCallback callback);
    void downloadPackage(in List<String> bizCode);
    void onlydownloadPackage(in List<String> bizCode);
    void installPackage(String pkgName);
    void uninstallPackage(String pkgName);
    boolean installPackageForPath(String path);
}
