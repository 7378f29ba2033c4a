package cn.zenvavan.service.WPOSInstall;
interface IWPOSInstallListen {
    void pre(String path, String extRetInfo, String extOrgInfo);
    void result(String path, int retCode, String extOrgInfo, String extRetInfo);
    int getRetCode();
}
