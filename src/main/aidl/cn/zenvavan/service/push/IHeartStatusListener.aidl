package cn.zenvavan.service.push;
interface IHeartStatusListener {
    void onActive();
    void onInactive();
}
