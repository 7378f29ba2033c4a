package cn.zenvavan.service.gasCard;
interface IGasCardService {
    int open();
    int close();
    int check();
    byte[] readCardInfo(int idx, int size);
    int verify(in byte[] pwd);
    int write(in byte[] pwd, int idx, in byte[] data);
    int Logic_ReadPWDegree(out byte[] outData);
    int Logic_ModifyPW(int pwLen, in byte[] pwData);
}
