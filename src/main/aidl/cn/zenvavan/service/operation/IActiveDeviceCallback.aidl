package cn.zenvavan.service.operation;
interface IActiveDeviceCallback {
    void onError(int errCode, String err);
    void onSuccess();
}
