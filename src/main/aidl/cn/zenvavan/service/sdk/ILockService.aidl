package cn.zenvavan.service.sdk;
interface ILockService {
    void reqLock(long timeout);
    void releaseLock();
}
