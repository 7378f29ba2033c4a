package cn.zenvavan.service.light;
interface IMiniLightService {
    void closeRedOpenWhite();
    void openRedCloseWhite();
    void openRedAndWhite();
    void closeRedAndWhite();
    int getRedStutas();
    void setRedStutas(int status);
    int getWhiteStutas();
    void setWhiteStutas(int status);
}
