package cn.zenvavan.service.sonar;
import cn.zenvavan.service.sonar.ISonarCallback;
interface ISonarService {
    void setSonarCallback(ISonarCallback callback);
    void send(in byte[] data);
    void init(int runtype);
    void pause();
    void resume();
    void release();
}
