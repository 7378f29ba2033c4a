package cn.zenvavan.service.bizInvoke;
import cn.zenvavan.service.bizInvoke.IBizInvokeCallback;
import cn.zenvavan.service.bizInvoke.RequestInvoke;
import cn.zenvavan.service.bizInvoke.RequestResult;
interface IBizInvokeService {
    void setCallback(IBizInvokeCallback callback);
    RequestResult request(in RequestInvoke req);
    boolean isSubscribeService(String sdCode, String serviceCode);
    void subscribeService(String bpId, String serviceName);
    int response(String seqNo, in byte[] result);
}
