package cn.zenvavan.pos.sdk;

/**
 * @hide
 * 
 * Sdk的锁.
 * @see Weipos#getService(Class<?>)
 *
 */
public interface SdkLockManager extends Initializer{
	/**
	 * 申请锁, 直到锁可用后, 本函数才返回. 不能在UI线程中运行.
	 * @param timeout 单位:毫秒(ms) 大于0
	 */
	public void reqLock(long timeout);
	
	/**
	 * 用完就应该释放锁.
	 */
	public void releaseLock();
}
