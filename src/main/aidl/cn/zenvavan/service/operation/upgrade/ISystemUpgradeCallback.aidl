package cn.zenvavan.service.operation.upgrade;
import cn.shellinfo.wall.remote.ParamMap;
interface ISystemUpgradeCallback {
    void onChangeStatus(int status, in ParamMap paramMap);
    void onError(int errorCode, String error);
}
