package cn.zenvavan.service.stm32;
interface IEventCallback {
    void onEventCallback(int reason);
}
