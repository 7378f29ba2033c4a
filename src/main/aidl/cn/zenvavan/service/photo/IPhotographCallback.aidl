package cn.zenvavan.service.photo;
interface IPhotographCallback {
    void onResult(int result, String filepath);
}
