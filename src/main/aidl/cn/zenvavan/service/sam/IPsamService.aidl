package cn.zenvavan.service.sam;
import cn.zenvavan.service.sam.SamResult;
interface IPsamService {
    void connect(String pkgName);
    void disconnect(String pkgName);
    SamResult doCommand(in byte[] cmd);
    void setBaund(String baund);
    void setSelectSlot(byte slot);
}
