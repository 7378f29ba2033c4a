package cn.zenvavan.service.sam;
interface IEsamService {
    void connect(String pkgName);
    void disconnect(String pkgName);
    byte[] getSN();
    byte[] dataDecrypt(in byte[] data);
    String getDeviceSNCode();
    boolean saveDeviceSNCode(String snCode);
    boolean saveUid(in byte[] uid);
    void clearAllFile();
    byte[] getReqWebServerParam();
    void saveSNAndWebServerPublicKey(in byte[] data);
    byte[] getWebServerPublicKey();
    boolean isEnable();
    boolean isInit();
    int getStoreType();
}
