/*
 * Forwards each IPrint call to the bound IPrintService proxy after checkSelf, so a binding to a
 * dead service is renewed before the call. After binding, initExt registers a PrintEventCallback.
 * Events it receives on a binder thread, and the text of any RemoteException, go through
 * sendEventMsg into a main-looper Handler, and handleMessage passes them to the listener.
 * Subclasses pick the service through getServiceName and use mIPrintService and sendEventMsg for
 * their own calls. destory undoes the callback registration and drops both the proxy and the
 * listener.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.IPrint;
import cn.zenvavan.service.print.IPrintEventCallback;
import cn.zenvavan.service.print.IPrintService;

/**
 * The IPrint part shared by Printer (service_print) and LatticePrinter (service_lattice_print).
 * Both services speak IPrintService. Printer events, from the service or from a failed call,
 * reach the OnEventListener on the main thread.
 */
abstract class PrinterBaseImpl extends AbstractBaseImp implements IPrint, Handler.Callback {
    /** Set by setService during the base constructor, so it has no initializer. */
    IPrintService mIPrintService;
    private OnEventListener mOnEventListener;
    /**
     * Tied to the main looper, so listener code always runs on the main thread, whichever thread
     * queued the message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), this);

    @Override
    void setService(IBinder obj) {
        // Reset first, so a null binder leaves no stale proxy behind.
        mIPrintService = null;
        if (obj != null) {
            mIPrintService = IPrintService.Stub.asInterface(obj);
        }
    }

    @Override
    IInterface getService() {
        return mIPrintService;
    }

    @Override
    void initExt() {
        try {
            // Events flow only after this registration; if it fails, calls still go through but no
            // service events arrive.
            mIPrintService.setEventCallback(new PrintEventCallback());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds when the service has died; mIPrintService stays null when it cannot be found.
     */
    void checkSelf() {
        // The result is ignored. Each caller checks mIPrintService for null itself and skips the
        // call silently while it is still null.
        canInvoke();
    }

    void sendEventMsg(int what, String msg) {
        // what becomes Message.what and msg becomes Message.obj, which handleMessage casts back to
        // String.
        mHandler.obtainMessage(what, msg).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The listener is read when the message is handled, not when it was sent. Messages queued
        // before a listener change go to the new listener, and after destory they go nowhere.
        if (mOnEventListener != null) {
            mOnEventListener.onEvent(msg.what, (String) msg.obj);
        }
        // Returning false lets the Handler fall back to its own handleMessage, which does nothing
        // for a plain Handler.
        return false;
    }

    /**
     * Runs on a binder thread, so it only queues the event and never calls the listener directly.
     */
    class PrintEventCallback extends IPrintEventCallback.Stub {
        @Override
        public void onEvent(int what, String error) throws RemoteException {
            sendEventMsg(what, error);
        }
    }

    @Override
    public void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    @Override
    public void startNewLine() {
        // Every call below follows this pattern: renew the binding, skip the call when nothing is
        // bound, and turn a RemoteException into an EVENT_UNKNOW event carrying the exception
        // message.
        checkSelf();
        if (null != mIPrintService) {
            try {
                mIPrintService.startNewLine();
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数startNewLine异常！" + " " + e.getMessage());
            }
        }
    }

    @Override
    public void printQrCode(String content, int qrSize, Gravity align) {
        checkSelf();
        if (null != mIPrintService) {
            try {
                // Gravity travels as its ordinal, so the service's numbering must follow the
                // enum's declaration order.
                mIPrintService.printQrCode(content, qrSize, align.ordinal());
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数printQrCode异常！" + " " + e.getMessage());
            }
        }
    }

    @Override
    public void printBarCode(String content, int align, int width, int height) {
        checkSelf();
        if (null != mIPrintService) {
            try {
                // Here align is already an int and goes through unchanged, unlike the calls that
                // take a Gravity.
                mIPrintService.printBarCode(content, align, width, height);
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数printBarCode异常！" + " " + e.getMessage());
            }
        }
    }

    @Override
    public void printImage(byte[] image, Gravity align) {
        checkSelf();
        if (null != mIPrintService) {
            try {
                mIPrintService.printImage(image, align.ordinal());
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数printImage异常！" + " " + e.getMessage());
            }
        }
    }

    @Override
    public void cutting() {
        checkSelf();
        if (null != mIPrintService) {
            try {
                mIPrintService.cutting();
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数cutting异常！" + " " + e.getMessage());
            }
        }
    }

    @Override
    public void feed(int line) {
        checkSelf();
        if (null != mIPrintService) {
            try {
                mIPrintService.feed(line);
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数feed异常！" + " " + e.getMessage());
            }
        }
    }

    /**
     * @return the service's answer, or -1 when it cannot be asked
     */
    @Override
    public int queryPrinterState() {
        checkSelf();
        if (null != mIPrintService) {
            try {
                // No event is sent when this fails; the -1 return is the only sign.
                return mIPrintService.queryPrinterState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * The service reports the state through the OnEventListener.
     */
    @Override
    public void checkPrinterState(String ip) {
        checkSelf();
        if (null != mIPrintService) {
            try {
                mIPrintService.checkPrinterState(ip);
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数checkPrinterState异常！" + " " + e.getMessage());
            }
        }
    }

    @Override
    public void setLineSpacingExt(float id, float speed) {
        checkSelf();
        if (null != mIPrintService) {
            try {
                mIPrintService.setLineSpacingExt(id, speed);
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(EVENT_UNKNOW, "调用函数setLineSpacingExt异常！" + " " + e.getMessage());
            }
        }
    }

    /**
     * Unregisters the event callback and drops the listener; a later call binds again.
     */
    @Override
    public void destory() {
        // Unregisters only while a proxy exists; with no binding there is nothing to undo on the
        // service side.
        if (null != mIPrintService) {
            try {
                // Passes null in place of the PrintEventCallback that initExt set.
                mIPrintService.setEventCallback(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mIPrintService = null;
        // Messages already queued in mHandler are not removed; with the listener now null,
        // handleMessage drops them.
        mOnEventListener = null;
    }
}
