package cn.zenvavan.service.window;
interface IWindowService {
    void setSuspendViewVisibility(boolean isVisible);
}
