/*
 * Wraps a remote Bluetooth box service that is looked up by name through the service held by the
 * WeiposImpl singleton, and forwards open, sendValue and listener registration to it over binder.
 * The constructor binds once, and only if the parent service is available. Each public call first
 * runs checkSelf, which keeps a live binder or drops it and binds again through init. A missing
 * service is reported through sendInitErr. The int methods return -3 when no service is bound or
 * the remote call fails.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.BlueBoxManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.bluetoothbox.IBluetoothBox;

public class BlueBoxManagerImp implements BlueBoxManager  {
    public static final String TAG = "BlueBoxManagerImp";
    /**
     * Taken from the singleton when the field is initialised, so it is already set when the
     * constructor body calls checkWeiposService.
     */
    private WeiposImpl parent = (WeiposImpl)WeiposImpl.as();

    /**
     * Key passed to getService; a null binder for this name is treated as the capability being
     * unsupported.
     */
    static final String SERVICE_NAME = "service_bluebox";
    private IBluetoothBox mIBoxService;

    protected BlueBoxManagerImp() throws DeviceStatusException {
        Log.i(TAG, "create BlueBoxManagerImp");

        if(parent.checkWeiposService()){
            init();
        }
    }
    private void init() throws DeviceStatusException {
        IWeiposService service = parent.getWeiposService();
        IBinder bind = null;

        try {
            bind = service.getService(SERVICE_NAME);

            if (null != bind) {
                mIBoxService = IBluetoothBox.Stub.asInterface(bind);
            }else {
                // The error text is chosen by the context's locale; mIBoxService is left untouched
                // here, and checkSelf nulls it before calling init.
                if(WeiposImpl.isZh(parent.getContext())) {
                    parent.sendInitErr(String.format("不支持 %s能力！",
                            "BlueBoxManager"));
                }else{
                    parent.sendInitErr(String.format("Does not support the ability to %1$s !",
                            "BlueBoxManager"));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // The RemoteException message is forwarded as the init error, so a null message can
            // reach sendInitErr.
            parent.sendInitErr(e.getMessage());
        }
    }
    /**
     * Returns early, leaving mIBoxService as it is, when the parent service is unavailable; the
     * callers then still test the field for null.
     */
    private void checkSelf(){
        if(!parent.checkWeiposService())
            return;
        //确保有效
        if (mIBoxService != null) {
            IBinder binder = mIBoxService.asBinder();
            // A proxy is kept only when its binder is alive and answers a ping; otherwise it is
            // cleared and looked up again.
            if(binder.isBinderAlive() && binder.pingBinder()){
                return;
            }
        }
        mIBoxService = null;

        init();
        // Still null after rebinding means the service could not be found this time; the next call
        // tries again.
        if(mIBoxService == null){
            parent.logCanNotFoundSubService(this.getClass().getName());
        }
    }
    @Override
    public int open() {
        checkSelf();
        if (mIBoxService != null) {
            try {
                int result = mIBoxService.open();
                Log.d(TAG, "open:" + result);
                return result;
            } catch (RemoteException e) {
                e.printStackTrace();
                // The same -3 is returned for a remote failure and for no service, so callers
                // cannot tell the two apart.
                return -3;
            }
        }
        return -3;
    }

    @Override
    public int sendValue(String value) {
        checkSelf();
        if (mIBoxService != null) {
            try {
                int result = mIBoxService.sendValue(value);
                Log.d(TAG, "sendValue:" + result);
                return result;
            } catch (RemoteException e) {
                e.printStackTrace();
                return -3;
            }
        }
        return -3;
    }

    @Override
    public void setOnInitListener(InitConnectCallback cb) {
        // No result is returned, so a missing service or a remote failure is seen only in the log.
        checkSelf();
        if (mIBoxService != null) {
            try {
                mIBoxService.setOnInitListener(cb);
                Log.d(TAG, "IInitConnectCallback:");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
