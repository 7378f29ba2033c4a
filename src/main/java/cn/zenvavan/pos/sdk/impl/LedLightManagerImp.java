/*
 * Switches LEDs on or off and makes them flash through a remote ILedlightService, looked up by
 * name from the WeiposImpl singleton's service. The constructor binds only when the parent service
 * is available. Each call runs checkSelf, which keeps a live binder or looks the service up again.
 * When no service is bound, calls log an error and flash returns false. destory does nothing.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.LedLightManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.leds.ILedlightService;

final class LedLightManagerImp implements LedLightManager {
    static final String SERVICE_NAME = "service_leds";

    private WeiposImpl parent = (WeiposImpl)WeiposImpl.as();

    private ILedlightService mILedlightService;

    /**
     * When the parent service is unavailable, binding is left to the first call's checkSelf.
     */
    LedLightManagerImp() {
        if(parent.checkWeiposService()){
            init();
        }
    }
    /**
     * The constructor and checkSelf declare no throws, so DeviceStatusException must be unchecked
     * for them to call this.
     */
    private void init() throws DeviceStatusException{
        IWeiposService service = parent.getWeiposService();
        try {
            IBinder bind = service.getService(SERVICE_NAME);

            if(null != bind){
                mILedlightService = ILedlightService.Stub.asInterface(bind);
            }else{
                if(WeiposImpl.isZh(parent.getContext())) {
                    parent.sendInitErr(String.format("不支持 %s能力！",
                            "LedLightManager"));
                }else{
                    parent.sendInitErr(String.format("Does not support the ability to %1$s !",
                            "LedLightManager"));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            parent.sendInitErr(e.getMessage());
        }
    }
    private void checkSelf(){
        if(!parent.checkWeiposService())
            return;
        //确保有效
        if (mILedlightService != null) {
            IBinder binder = mILedlightService.asBinder();
            // Only a binder that is alive and answers a ping is reused; any other is cleared
            // before init.
            if(binder.isBinderAlive() && binder.pingBinder()){
                return;
            }
        }
        mILedlightService = null;

        init();
        if(mILedlightService == null){
            parent.logCanNotFoundSubService(this.getClass().getName());
        }
    }

    @Override
    public void setLedlightState(int ledlight_color, boolean state) {
        checkSelf();
        if(mILedlightService!=null){
            try {
                mILedlightService.setLedlightState(ledlight_color, state);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            // No exception reaches the caller; the missing service is visible only in the log.
            Log.e("Weipos_SDK", "LED灯服务未准备好，请稍后再试！");
        }
    }

    @Override
    public boolean flash(int ledlight_color, int onTime, int offTime) {
        checkSelf();
        if(mILedlightService!=null){
            try {
                return mILedlightService.flash(ledlight_color, onTime, offTime);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.e("Weipos_SDK", "LED灯服务未准备好，请稍后再试！");
        }
        // false covers no service, a RemoteException, and a service reply of false.
        return false;
    }

    @Override
    public void destory() {
        
    }
    

}
