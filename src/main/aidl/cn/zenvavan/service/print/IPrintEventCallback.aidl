package cn.zenvavan.service.print;
interface IPrintEventCallback {
    void onEvent(int what, String error);
}
