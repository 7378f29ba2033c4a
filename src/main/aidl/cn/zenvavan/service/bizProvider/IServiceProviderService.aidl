package cn.zenvavan.service.bizProvider;
interface IServiceProviderService {
    List getAllServiceProvider(int serviceType);
    void invokeService(int serviceType, String providerId, in Map initParams, String invoker);
}
