package cn.zenvavan.service.scan;
interface IScanCallback {
    void onResult(int what, String info);
}
