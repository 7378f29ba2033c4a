/*
 * Forwards lattice printer operations to a remote print service through the binder proxy held by
 * PrinterBaseImpl. Each public method first runs the base's checkSelf and then calls
 * mIPrintService only if it is non-null. With no service, every call quietly does nothing, and the
 * method that returns a value yields null. Remote failures are caught and turned into events
 * carrying a Chinese message plus the exception text, and DeadObjectException gets its own message
 * asking the caller to retry later.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.DeadObjectException;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.LatticePrinter;

/**
 * Lattice printer on service_lattice_print. Errors are reported through sendEventMsg with code 0
 * instead of being thrown.
 */
final class LatticePrinterImp extends PrinterBaseImpl implements LatticePrinter {
    static final String SERVICE_NAME = "service_lattice_print";

    @Override
    public void submitPrint() {
        checkSelf();
        if (null != mIPrintService) {
            try {
                mIPrintService.submitPrint();
            } catch (DeadObjectException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "服务异常，请稍后调用！" + " " + e.getMessage());
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数submitPrint异常！" + " " + e.getMessage());
            }
        }
    }

    @Override
    public void printText(String content, FontFamily family, FontSize size, FontStyle style) {
        // Null content is reported as an event and nothing is sent.
        if (null == content) {
            sendEventMsg(EVENT_UNKNOW, "打印内容为空！ ");
            return;
        }
        checkSelf();
        if (null != mIPrintService) {
            try {
                // Font enums travel as ordinals, so their constant order must match what the
                // service expects.
                mIPrintService.printText(content, family.ordinal(), size.ordinal(), style.ordinal(), 0);
            } catch (DeadObjectException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "服务异常，请稍后调用！" + " " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数printText异常！" + " " + e.getMessage());
            }
        }
    }

    /**
     * Overrides the base's getServiceName to supply this printer's sub-service name.
     */
    @Override
    String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void setLineSpacing(double spacing) {
        checkSelf();
        if (null != mIPrintService) {
            try {
                // The spacing value goes to the service unchanged, with no range enforced on this
                // side.
                mIPrintService.setLineSpacing(spacing);
            } catch (DeadObjectException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "服务异常，请稍后调用！" + " " + e.getMessage());
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数setLineSpacing异常！" + " " + e.getMessage());
            }
        }
    }

    @Override
    public int[] getTextFontSize(String content, FontFamily family,FontSize size, FontStyle style){
        // Unlike printText, null content here returns null straight after sending the event.
        if (null == content) {
            sendEventMsg(EVENT_UNKNOW, "内容为空！ ");
            return null;
        }

        checkSelf();
        if (null != mIPrintService) {
            try {
                // Returns null on null content, an unavailable service or a remote failure.
                return mIPrintService.getTextFontSize(content, family.ordinal(), size.ordinal(), style.ordinal());
            } catch (DeadObjectException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "服务异常，请稍后调用！" + " " + e.getMessage());
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数getTextFontSize异常！" + " " + e.getMessage());
            }
        }
        return null;
    }

    @Override
    public void checkKeyPress() {
        checkSelf();
        if (null != mIPrintService) {
            try {
                mIPrintService.checkKeyPress();
            } catch (Exception e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数checkKeyPress异常！" + " " + e.getMessage());
            }
        }
    }

    @Override
    public void writeData(byte[] datas, int len) {
        checkSelf();
        if (null != mIPrintService) {
            try {
                // len is passed on as given, with no check against datas.length here.
                mIPrintService.writeData(datas, len);
            } catch (DeadObjectException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "服务异常，请稍后调用！" + " " + e.getMessage());
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数writeData异常！" + " " + e.getMessage());
            }
        }
    }

    @Override
    public void destory(){
        // Adds nothing of its own; cleanup is whatever PrinterBaseImpl.destory does.
        super.destory();
    }
}
