package cn.zenvavan.service.operation;
import cn.shellinfo.wall.remote.ParamMap;
interface IOperationCallback {
    void onResult(in ParamMap response);
}
