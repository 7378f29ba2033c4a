package cn.zenvavan.service.push;
import cn.zenvavan.service.push.IPushDataConsumer;
import cn.zenvavan.service.push.IHeartStatusListener;
interface IPushService {
    void registerPushDataConsumer(String module, IPushDataConsumer consumer);
    boolean unregisterPushDataConsumer(String module);
    void registerHeartListener(IHeartStatusListener listener);
    void unregisterHeartListener(IHeartStatusListener listener);
}
