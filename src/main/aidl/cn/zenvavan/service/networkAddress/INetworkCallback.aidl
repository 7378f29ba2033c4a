package cn.zenvavan.service.networkAddress;
interface INetworkCallback {
    void onSuccess();
    void onFailed();
}
