/*
 * Declares IC card access: open, close, check for a card, read a sector's block, verify a key and
 * write a block.
 */
package cn.zenvavan.pos.sdk;

/**
 * IC卡管理
 *	<br/>* 提供IC卡开启与关闭、获取卡片信息<br/>
 */
public interface GasCardManager {


    public int open();


    public int close();


    public int check();


    public byte[] readCardInfo(int sectorId, int blockId);


    public int verify(byte[] key);

    public int write(byte[] key, int blockId, byte[] data);

}
