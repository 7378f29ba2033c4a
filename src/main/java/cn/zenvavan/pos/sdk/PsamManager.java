package cn.zenvavan.pos.sdk;

import cn.zenvavan.service.sam.SamResult;

/**
 * 获取PSAM的接口
 *
 */
public interface PsamManager extends Initializer {
	/**
	 * Slot numbers for setSelectSlot. They start at 1, not 0.
	 */
	public final static byte SLOT1 = 1;
	public final static byte SLOT2 = 2;
	/**
	 * 重置PSAM卡
	 */
	void reset();
	/**
	* 往PSAM卡发送命令，获取相应值
	* @param data
	 */
	SamResult doCommand(byte[] data);
	/**
	 * 设置波特率
	 * @param baund
	 */
	void setBaund(String baund);
	/**
	 * 
	 * 选择 设置PSAM卡槽口
	 * @param  slot
	 */
	
	public void setSelectSlot(byte slot);
}
