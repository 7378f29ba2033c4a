package cn.zenvavan.pos.sdk;

import cn.shellinfo.wall.remote.ParamMap;

/**
 * 消息推送的SDK服务接口.
 * @see Weipos#getService(Class<?>)
 *
 */
public interface PushManager extends Initializer{
	/**
	 * consume returns true if the message was handled. unregisterPushDataConsumer takes only the
	 * type, so registrations are keyed by type.
	 */
	public interface PushDataConsumer {
		/**
		 * 收到消息ParamMap
		 * @param params
		 * @return true表示已处理，false表示不予处理
		 */
		public boolean consume(ParamMap params);
	}
	
	/**
	 * 注册消息的处理类
	 * @param type
	 * @param consumer
	 */
	void registerPushDataConsumer(String type, PushDataConsumer consumer);
	
	/**
	 * 取消注册
	 * @param type
	 */
	boolean unregisterPushDataConsumer(String type);
	
	/**
	 * Reports the long-lived server connection going up or down. unregisterHeartListener returns a
	 * boolean result.
	 */
	public interface HeartStatusListener {
		/**
		 * 连接上服务器
		 */
		public void onActive();
		
		/**
		 * 断开连接
		 */
		public void onInactive();
	}
	
	/**
	 * 增加长连接服务器的状态侦听器
	 * @param listener
	 */
	public void registerHeartListener(HeartStatusListener listener);
	
	/**
	 * 取消一个已注册的侦听器
	 * @param listener
	 */
	public boolean unregisterHeartListener(HeartStatusListener listener);
}
