package cn.zenvavan.service.bluetoothbox;
import cn.zenvavan.service.bluetoothbox.IInitConnectCallback;
interface IBluetoothBox {
    int open();
    int sendValue(String value);
    String getSn();
    void setOnInitListener(IInitConnectCallback callback);
}
