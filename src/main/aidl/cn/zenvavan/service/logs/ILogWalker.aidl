package cn.zenvavan.service.logs;
interface ILogWalker {
    List<String> queryZipLogFileNames();
    void zipLogFileAndDelOrg(String fileName);
    void zipLogCached();
}
