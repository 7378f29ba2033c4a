package cn.zenvavan.service.installer;
interface IInstallCallback {
    void getInstallResult(String bizCode, int result);
}
