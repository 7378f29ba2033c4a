package cn.zenvavan.service.operation;
import cn.shellinfo.wall.remote.ParamMap;
interface IDeviceInitCallback {
    void onResult(in ParamMap response);
}
