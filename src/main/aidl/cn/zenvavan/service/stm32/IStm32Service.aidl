package cn.zenvavan.service.stm32;
import cn.zenvavan.service.stm32.IEventCallback;
interface IStm32Service {
    void setEventCallback(cn.zenvavan.service.stm32.IEventCallback callback);
    void clearAll();
    String getVersion();
}
