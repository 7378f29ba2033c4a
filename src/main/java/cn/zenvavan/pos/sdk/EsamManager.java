/*
 * Declares secure-storage access: reading and writing serial codes, saving a uid, storing the SN
 * with a web-server public key and reading both back, decrypting data, and readiness checks
 * through isInit and isEnable. Data moves as raw byte arrays or strings, and no method declares a
 * checked exception.
 */
package cn.zenvavan.pos.sdk;

public interface EsamManager extends Initializer {
	public final static int STORE_TYPE_ESAM = 0;
	public final static int STORE_TYPE_STM32 = 1;
	
	// 设置SN码 
	public void setSnCode(String code);
	
	//擦除所有ESAM上的私钥和证书数据
	public void clearAllFile();
	
	// ESAM 设备上的唯一码
	public String getDeviceSNCode();
	
	// 保存 uid
	public boolean saveUid(byte[] encryptedHexUid);
	
	public byte[] getReqWebServerParam();
	
	// 上传给中心用的数据
	public void saveSNAndWebServerPublicKey(byte[] param);
	public byte[] getWebServerPublicKey();
	public byte[] getSN();
	
	// 解密数据
	public byte[] dataDecrypt(byte[] srcData) ;

	public boolean saveDeviceSNCode(String code);
	
	public boolean isInit();
	public boolean isEnable();
	
	public int getStoreType();
}
