package cn.zenvavan.service.bizInvoke;
interface IBizInvokeCallback {
    void onResponse(String sdCode, String seqNo, in byte[] result);
    void onFinishSubscribeService(boolean result, String detail);
}
