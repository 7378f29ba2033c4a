package cn.zenvavan.service.bluetoothbox;
interface IInitConnectCallback {
    void onInitResult(int status, String info);
}
