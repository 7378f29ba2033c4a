/*
 * Contactless card reader control: detection is started and stopped explicitly, events reach an
 * IPiccCallback, and card presence can be polled.
 */
package cn.zenvavan.pos.sdk;

import cn.zenvavan.service.picc.IPiccCallback;

/**
 * 
 * 非接触卡读卡器接口
 *
 */
public interface PiccManager extends Initializer{
	public void startDetect();
	public void stopDetect();
	public void setPiccCallback(IPiccCallback piccCallback);
	public boolean isCardExist();
	public boolean setCurrentTimeMillis(long t);
	
	public int GetNFCTagReadBlock( int BlockNo ,byte[] DatOut ,int[] BlockDatLen );

}
