package cn.zenvavan.service.ped;
interface IEventCallback {
    void onEvent(int event, int retCode);
    void onInputPwdFinished(in byte[] pinblk);
}
