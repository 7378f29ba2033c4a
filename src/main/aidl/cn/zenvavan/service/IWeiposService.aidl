package cn.zenvavan.service;
import android.app.Notification;
interface IWeiposService {
    IBinder getService(String name);
    String getDeviceInfo();
    void notify(int id, in Notification notification);
    void speech(String content);
    List<String> getSupportServiceList();
}
