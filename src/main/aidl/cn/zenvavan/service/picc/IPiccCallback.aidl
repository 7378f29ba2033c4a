package cn.zenvavan.service.picc;
import android.nfc.Tag;
interface IPiccCallback {
    void getTAG(in Tag tag);
}
