package cn.zenvavan.service.WPOSInstall;
import cn.zenvavan.service.WPOSInstall.IWPOSInstallListen;
interface IWPOSInstall {
    void toAsyncInstall(String path, String installerPackageName, String ext, IWPOSInstallListen listen);
    void setFeature(String feature);
    String getFeature();
}
