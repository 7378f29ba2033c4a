package cn.zenvavan.service;
interface IBizCallback {
    void onFinished(in byte[] result);
    void onError(String err);
}
