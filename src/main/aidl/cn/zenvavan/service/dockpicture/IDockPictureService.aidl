package cn.zenvavan.service.dockpicture;
interface IDockPictureService {
    int sendPicture(String imgPath);
}
