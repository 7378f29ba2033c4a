package cn.zenvavan.service.scan;
import cn.zenvavan.service.scan.IScanCallback;
import cn.zenvavan.service.scan.ScanRuleBean;
interface IScanService {
    void scan(int type, IScanCallback callback);
    void scanFilter(int type, in ScanRuleBean[] condition, IScanCallback callback);
    boolean initScanpEngine();
    void doDecode(in byte[] data, int width, int height);
    void stopScan();
    void destoryEngine();
    void setOnResultListener(IScanCallback callback);
    void scanAll(IScanCallback callback);
    void stopScanAll();
}
