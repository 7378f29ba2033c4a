package cn.zenvavan.service.authorize;
interface IAuthorizeCallback {
    void onResult(int result);
}
