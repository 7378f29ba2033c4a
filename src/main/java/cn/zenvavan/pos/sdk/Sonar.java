package cn.zenvavan.pos.sdk;

/**
 * Sonar input and output function.
 */
public interface Sonar extends Initializer {
	
	/**
	 * Set receive listener to deal received sonar.
	 * @param listener
	 *            receive listener
	 */
	public void setOnReceiveListener(OnReceiveListener listener);
	
	/**
	 * receive the listener interface after a sound
	 */
	public interface OnReceiveListener {
		/**
		 * receive sound
		 *
		 * @param buffer buffer data 数据
		 */
		public void onReceive(byte[] buffer);
	}
	
	/** 只作为播放、录音功能启用，此种工作方式下必须在AndroidManifext中添加录音权限 */
	public static final int RUNTYPE_BOTH = 0;
    
	/** Only listen work mode */
    public static final int RUNTYPE_RECORD = 1;
    
    /** Only playback work mode */
    public static final int RUNTYPE_TRACK = 2;
	
    /**
     * Broadcast sound
     *
     * @param buffer to broadcast buffer
     */
	public void send(byte[] buffer);
	
	/**
	 * Initialize the sound module to different function configurations.
	 *
	 * @param runType Operating mode <br>
	 *                {@link #RUNTYPE_BOTH}, {@link #RUNTYPE_RECORD},
	 *                or{@link #RUNTYPE_TRACK}
	 */
	public void init(int runType);
	
	/**
	 * Pause the function module, you need to call the {@link #resume()} after initialization function.
	 */
	public void pause();
	
	/**
	 * After the pause, the function module you need to call this interface to resume.
	 */
	public void resume();
	
	/**
	 * Release the currently using function module.
	 */
	public void release();
}
