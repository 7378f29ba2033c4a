package cn.zenvavan.pos.sdk;

import cn.zenvavan.service.sam.SamResult;

/**
 * PSAM卡接口，用于对PSAM进行所的常规操作 <br>
 */
public interface PsamManager extends Initializer {

    /** slot 1  */
    public static byte SLOT1 = 0x01;
    /** slot 2 */
    public static byte SLOT2 = 0x02;

    /**
     * 复位PSAM卡
     */
    public void reset();

    /**
     * 执行PSAM的APDU指令
     * 
     * @param apdl APDU指令
     * @return SamResult
     */
    public SamResult doCommand(byte[] apdl);

    /**
     * 设置波特率
     * 
     * @param baund 波特率
     */
    public void setBaund(String baund);

    /**
     * 选择插槽
     * @param selectId slot
     */
    public void setSelectSlot(byte selectId);
    

    /**
     * 获取ATR
     * 
     * @param atr output  data buffer array
     * @return 实际返回的长度
     */
	public int getAtr(byte[] atr);
}
