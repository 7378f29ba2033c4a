package cn.zenvavan.service.ped;
import cn.zenvavan.service.ped.IEventCallback;
import cn.zenvavan.service.ped.PwdDlgConfig;
interface IPedService {
    void setEventCallback(IEventCallback callback);
    boolean erase();
    boolean writeKey(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int algthflag, in byte[] bufIn, int mode, in byte[] aucCheckBufIn);
    void showTPPwdDialog(String title, int keyIdx, String expPinLenIn, String cardNum, int mode, long timeout);
    void showCustomTPPwdDialog(in PwdDlgConfig config);
    byte[] getMac(byte keyIdx, in byte[] dataIn, int mode);
    byte[] calcDES(byte keyIdx, in byte[] dataIn, int mode);
    byte[] getRandom(int len);
    boolean setBytesValue(String key, in byte[] value);
    byte[] getBytesValue(String key);
    boolean setStringValue(String key, String value);
    String getStringValue(String key);
    boolean removeValue(String key);
    void setPwdDialogText(int viewId, CharSequence value);
    void setSupportbypass(byte supportbypass);
}
