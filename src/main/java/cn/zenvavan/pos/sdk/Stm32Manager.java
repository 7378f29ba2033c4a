/*
 * Registers an Android Handler for callbacks, reads a version string and clears data; the four
 * MSG_ codes run from 0 to 3.
 */
package cn.zenvavan.pos.sdk;

import android.os.Handler;

public interface Stm32Manager extends Initializer{
	public final static int MSG_SUCCESS = 0;
	public final static int MSG_FAILD = 1;
	public final static int MSG_NEWEST = 2;
	public final static int MSG_PROGRESS_UPDATE = 3;
	
	public void setCallbackHandler(Handler h);
	
	public String getVersion();
	
	public void clearAll();
}
