package cn.zenvavan.service.photo;
import cn.zenvavan.service.photo.IPhotographCallback;
interface IPhotograph {
    void setCallback(IPhotographCallback callback);
    void takePicture(boolean isCrop);
    void pickImage(boolean isCrop);
}
