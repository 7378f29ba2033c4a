package cn.zenvavan.service.picc;
import cn.zenvavan.service.picc.IPiccCallback;
interface IPiccService {
    void setPiccCallback(IPiccCallback callback);
    void detect();
    void stopDetect();
    boolean isCardExist();
    boolean setCurrentTimeMillis(long time);
    int GetNFCTagReadBlock(int tagId, out byte[] outdata, out int[] len);
    byte[] NFCTagReadBlock(int tagId, out int[] len);
    int NFCTagWriteBlock(int tagId, in byte[] inData);
}
