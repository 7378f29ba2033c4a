package cn.zenvavan.service.operation;
import cn.shellinfo.wall.remote.ParamMap;
import cn.zenvavan.service.operation.IOperationCallback;
import cn.zenvavan.service.operation.IActiveDeviceCallback;
import cn.zenvavan.service.operation.IDeviceInitCallback;
import cn.zenvavan.service.operation.upgrade.ISystemUpgradeCallback;
interface IOperationService {
    void operate(int type, in ParamMap param, IOperationCallback callback);
    ParamMap operateReturn(int type, in ParamMap param);
    void regSystemUpgradeCallback(ISystemUpgradeCallback callback);
    String getDeviceInfo();
    void activeDevice(IActiveDeviceCallback callback);
    void deviceInit(IDeviceInitCallback callback);
    boolean isDeviceInit();
}
