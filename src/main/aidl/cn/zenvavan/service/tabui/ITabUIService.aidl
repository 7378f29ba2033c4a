package cn.zenvavan.service.tabui;
interface ITabUIService {
    List<String> getAppCustomSet();
    boolean setAppCustomSet(String pkgName);
    boolean removeAppCustomSet(String pkgName);
}
