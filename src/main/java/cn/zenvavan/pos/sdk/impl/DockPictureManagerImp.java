/*
 * Looks up the picture sub-service through the parent WeiposImpl, keeps its binder proxy, and
 * forwards picture paths to it. The constructor does the first lookup only when the parent's
 * service check passes. After that, sendPicture runs checkSelf on every call, which repeats the
 * lookup whenever the held proxy is missing or its binder is dead. Lookup failures are not thrown
 * here; they are handed to the parent's sendInitErr.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.DockPictureManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.dockpicture.IDockPictureService;

/**
 * Wraps service_picture. sendPicture returns -1000 when the service is unreachable or the remote
 * call throws.
 */
public class DockPictureManagerImp implements DockPictureManager  {
    public static final String TAG = "DockPictureManageImp";
    /**
     * Taken from the shared WeiposImpl instance in the field initializer, so it is already set
     * when the constructor body calls checkWeiposService.
     */
    private WeiposImpl parent = (WeiposImpl)WeiposImpl.as();

    static final String SERVICE_NAME = "service_picture";
    private IDockPictureService mIDockPictureService;

    protected DockPictureManagerImp() throws DeviceStatusException {
        Log.i(TAG, "create DockPictureManageImp");
        if(parent.checkWeiposService()){
            init();
        }
    }

    /**
     * A null binder means the host offers no such service, so a message in the context's language
     * goes to sendInitErr and the proxy is left unassigned.
     */
    private void init() throws DeviceStatusException {
        IWeiposService service = parent.getWeiposService();
        IBinder bind = null;

        try {
            bind = service.getService(SERVICE_NAME);

            if (null != bind) {
                mIDockPictureService = IDockPictureService.Stub.asInterface(bind);
            } else {
                if (WeiposImpl.isZh(parent.getContext())) {
                    parent.sendInitErr(String.format("不支持 %s能力！",
                            "DockPictureManage"));
                } else {
                    parent.sendInitErr(String.format("Does not support the ability to %1$s !",
                            "DockPictureManage"));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            parent.sendInitErr(e.getMessage());
        }
    }
    /**
     * Reuses the proxy only while its binder is alive and responds to ping; otherwise it looks it
     * up again.
     */
    private void checkSelf(){
        // When the parent's service check fails, the current proxy is kept as it is, even if it is
        // null or its binder is dead.
        if(!parent.checkWeiposService())
            return;
        //确保有效
        if (mIDockPictureService != null) {
            IBinder binder = mIDockPictureService.asBinder();
            if(binder.isBinderAlive() && binder.pingBinder()){
                return;
            }
        }
        // Cleared first so a failed init leaves null rather than a dead proxy.
        mIDockPictureService = null;

        init();
        if(mIDockPictureService == null){
            parent.logCanNotFoundSubService(this.getClass().getName());
        }
    }

    @Override
    public int sendPicture(String imgPath){
        // Every call pays for a liveness check and a ping transaction before the actual remote
        // call.
        checkSelf();
        if (mIDockPictureService != null) {
            try {
                // imgPath is passed through unchecked, including null.
                int result = mIDockPictureService.sendPicture(imgPath);
                Log.d(TAG, "sendPicture:" + result);
                return result;
            } catch (RemoteException e) {
                e.printStackTrace();
                return  IMG_UNKNOWN_ERROR;
            }
        }
        return IMG_UNKNOWN_ERROR;
    }
}
