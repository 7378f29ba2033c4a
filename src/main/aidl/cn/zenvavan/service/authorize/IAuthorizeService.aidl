package cn.zenvavan.service.authorize;
import android.graphics.Bitmap;
import cn.zenvavan.service.authorize.IAuthorizeCallback;
interface IAuthorizeService {
    void requestAuthorize(String appId, String hardwareSn, String rsaPublicKey, IAuthorizeCallback callback);
    void setAuthorizeApplicationList(String providerAppId, in Bitmap providerIcon, int isExcludeListMode, in List<String> appList);
    boolean checkUserInputStaffEnter(String staffId, String cardNum);
    boolean checkUserInput(String name, String password);
    boolean checkStaffEnterStatus();
    boolean startStaffEnter(String staffId);
    String getEnterStaffInfo();
}
