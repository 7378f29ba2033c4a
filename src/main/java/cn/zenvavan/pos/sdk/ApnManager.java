package cn.zenvavan.pos.sdk;

import cn.zenvavan.service.apn.ApnConfig;

/**
 * APN修改管理<br>
 * 用于增加，修改或删除APN接入点
 */
public interface ApnManager {

    /**
     * set ApnConfig of apn
     * @param apnConfig
     */
	void setApn(ApnConfig apnConfig);
	
	/**
	 * delete a ApnConfig of APN
	 * @param apn
	 */
	void deleteApn(String apn);
}
