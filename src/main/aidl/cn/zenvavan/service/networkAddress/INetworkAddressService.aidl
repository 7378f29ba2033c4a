package cn.zenvavan.service.networkAddress;
import cn.zenvavan.service.networkAddress.INetworkCallback;
interface INetworkAddressService {
    void getNetworkAddress(INetworkCallback callback);
    void initNetworkAddress(INetworkCallback callback);
    boolean getAccStatus();
}
