package cn.zenvavan.service.print;
import cn.zenvavan.service.print.IPrintEventCallback;
interface IPrintService {
    void setEventCallback(IPrintEventCallback callback);
    void printText(String content, int family, int size, int style, int align);
    void submitPrint();
    void setLineSpacing(double spacing);
    int[] getTextFontSize(String content, int family, int size, int style);
    void checkKeyPress();
    void writeData(in byte[] datas, int len);
    int readData(out byte[] buf, int len);
    void goBlackLabel();
    void startNewLine();
    void printQrCode(String content, int qrSize, int align);
    void printBarCode(String content, int align, int width, int height);
    void printImage(in byte[] image, int align);
    void cutting();
    void feed(int line);
    int queryPrinterState();
    void checkPrinterState(String ip);
    void setLineSpacingExt(float id, float speed);
}
