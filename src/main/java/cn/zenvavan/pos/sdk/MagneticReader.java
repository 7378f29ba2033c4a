package cn.zenvavan.pos.sdk;

/**
 * 磁条卡读取<br />
 */
public interface MagneticReader extends Initializer {

    /**
     * 读取加密后的磁条卡信息。如：16进制串，加密后格式为
     * 
     * <pre>
     * track1.length<2 bytes> + track1.content
     * track2.length<2 bytes> + track2.content
     * track3.length<2 bytes> + track3.content
     * </pre>
     * 
     * @return 返回读取的磁条卡数据对象
     */
    byte[] readCard();
    
    
    /**
     * 读取加密后的磁条卡信息。second track hi 3 byte
     * 
     * @return 返回读取的磁条卡数据对象
     */
    String getCardDecodeData();


    /**
     * 读取加密后的磁条卡信息。three track hi 3 byte
     *
     * @return 返回读取的磁条卡数据对象
     */
    String[] getCardDecodeThreeTrackData();


    /**
     * 获取解密后三磁道的数据
     * @param pwd 加密的密码
     */
    String[] getEncrypt3TrackData(byte pwd);

    /**
     * 直接读取磁条卡数据，解码后存于byte数组中。
     */
    public byte[] readCardOrg();

}
