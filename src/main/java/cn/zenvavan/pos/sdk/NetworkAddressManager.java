package cn.zenvavan.pos.sdk;

public interface NetworkAddressManager extends Initializer {
	public void getNetworkAddress(NetworkCallback callback);
	
	public void initNetworkAddress(NetworkCallback callback);
	
	/**
	 * @return ACC状态
	 */
	public boolean getAccStatus();

	/**
	 * Only success or failure is reported. No address is passed back through this callback.
	 */
	public interface NetworkCallback {
		/**
		 * Called when the operation succeeded.
		 */
		void onSuccess();
		/**
		 * Called when the operation failed.
		 */
		void onFailed();
	}	
}
