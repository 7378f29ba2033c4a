/*
 * Adds the calls this class has beyond PrinterBaseImpl on service_print: black-label movement, raw
 * byte write and read, and styled text. Each call renews the binding with checkSelf, skips the
 * call when no proxy is bound, and turns a RemoteException into an EVENT_UNKNOW event carrying the
 * exception message.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.RemoteException;

import cn.zenvavan.pos.sdk.Printer;

/**
 * Printer on service_print. Errors are reported through sendEventMsg instead of being thrown.
 */
final class PrinterImp extends PrinterBaseImpl implements Printer {
    static final String SERVICE_NAME = "service_print";

    @Override
    String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void goBlackLabel() {
        checkSelf();
        if (null != mIPrintService) {
            try {
                mIPrintService.goBlackLabel();
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数goBlackLabel异常！" + " " + e.getMessage());
            }
        }
    }

    @Override
    public void writeData(byte[] data, int count) {
        checkSelf();
        if (null != mIPrintService) {
            try {
                // count is passed as given; it is not checked against data.length here.
                mIPrintService.writeData(data, count);
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数writeData异常！" + " " + e.getMessage());
            }
        }
    }

    /**
     * @return the number of bytes read into buf, or 0 when the service cannot be asked
     */
    @Override
    public int readData(byte[] buf, int len) {
        checkSelf();
        if (null != mIPrintService) {
            try {
                // On a RemoteException the caller gets 0 and, unlike queryPrinterState, also an
                // EVENT_UNKNOW event.
                return mIPrintService.readData(buf, len);
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数readData异常！" + " " + e.getMessage());
            }
        }
        return 0;
    }

    @Override
    public void printText(String content, FontFamily family, FontSize size, FontStyle style, Gravity align) {
        // A null content is refused before checkSelf, so it never causes a rebind, and it is
        // reported as an event rather than thrown.
        if (null == content) {
            sendEventMsg(EVENT_UNKNOW, "打印内容为空！ ");
            return;
        }
        // family, size, style and align must not be null, because ordinal() is called on each of
        // them.
        checkSelf();
        if (null != mIPrintService) {
            try {
                // Enums travel as ordinals, as in LatticePrinterImp.
                mIPrintService.printText(content, family.ordinal(), size.ordinal(), style.ordinal(), align.ordinal());
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数printText异常！" + " " + e.getMessage());
            }
        }
    }
}
