package cn.zenvavan.service.leds;
interface ILedlightService {
    void setLedlightState(int ledlightColor, boolean state);
    boolean flash(int ledlightColor, int onTime, int offTime);
}
