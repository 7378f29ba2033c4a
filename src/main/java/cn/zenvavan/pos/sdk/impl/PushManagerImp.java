/*
 * Connects the app to the remote push service, found by the name "service_push" through the
 * parent's main service, and passes it push-data consumers and heartbeat listeners. init looks the
 * proxy up, and checkSelf looks it up again before each call when the proxy is missing or dead.
 * Each consumer gets its own binder stub for the service to call. Heartbeat listeners share one
 * stub, registered remotely once, which relays each event to every listener in a local list.
 * destory unregisters this package's consumer and the shared stub, then empties the local list.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;

import cn.shellinfo.wall.remote.ParamMap;
import cn.zenvavan.pos.sdk.PushManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.push.IHeartStatusListener;
import cn.zenvavan.service.push.IPushDataConsumer;
import cn.zenvavan.service.push.IPushService;

import java.util.concurrent.CopyOnWriteArrayList;

final class PushManagerImp implements PushManager{

	/**
	 * Comes from WeiposImpl.as() and supplies the main service, context, package name and error
	 * reporting.
	 */
	private WeiposImpl parent;
	static final String SERVICE_NAME = "service_push";
	
    private IPushService mIPushService = null;
    /**
     * A copy-on-write list lets the binder callbacks iterate a snapshot, so listeners added or
     * removed during a dispatch cause no ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<HeartStatusListener> heartStatusListners = new CopyOnWriteArrayList<PushManager.HeartStatusListener>();
    
    /**
     * The service calls this stub for each push. It answers false when no consumer is set.
     */
    private class LocalIPushDataConsumer extends IPushDataConsumer.Stub {
    	private PushDataConsumer consumer;
		@Override
		public boolean consume(ParamMap data) throws RemoteException {
			return consumer != null ? consumer.consume(data) : false;
		}
    	
    }
    
    /**
     * One instance serves all heartbeat listeners and relays each event to every non-null entry in
     * the local list.
     */
    private class LocalIHeartStatusListener extends IHeartStatusListener.Stub {

		@Override
		public void onActive() throws RemoteException {
			for (final HeartStatusListener ls : heartStatusListners) {
				if (ls != null) {
					ls.onActive();
				}
			}
		}

		@Override
		public void onInactive() throws RemoteException {
			for (final HeartStatusListener ls : heartStatusListners) {
				if(ls != null){
					ls.onInactive();
				}
			}
		}
    	
    }
    
    /**
     * Stays null until the first successful registerHeartListener. init reads it so that a rebind
     * registers the same stub with the new proxy.
     */
    private LocalIHeartStatusListener mLocalIHeartStatusListener = null;
    
    /**
     * The lookup runs only when the parent reports its main service ready. Otherwise the proxy
     * stays null until checkSelf finds the service.
     */
    protected PushManagerImp() throws DeviceStatusException{
		parent = (WeiposImpl) WeiposImpl.as();
		if (parent.checkWeiposService()){
			init();
		}
	}

    /**
     * A null binder means the service is missing: init reports it through sendInitErr, in Chinese
     * or English as isZh decides. A RemoteException is reported the same way.
     */
    private void init() {
    	IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mIPushService = IPushService.Stub.asInterface(binder);
				// Registering the existing stub again keeps the listeners receiving events after
				// the proxy is replaced.
				if (mLocalIHeartStatusListener != null) mIPushService.registerHeartListener(mLocalIHeartStatusListener);
			}else{
				if (WeiposImpl.isZh(parent.getContext())){
					parent.sendInitErr(String.format("\u4e0d\u652f\u6301 %s\u80fd\u529b\uff01", "PushManager"));
				}else{
					parent.sendInitErr(String.format("Does not support the ability to %1$s !", "PushManager"));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
    }
    
    /**
     * When the parent check fails this returns at once and keeps whatever proxy is held.
     */
    private void checkSelf() {
    	if (!parent.checkWeiposService()){
    		return;
    	}
    	boolean needRebind = false;
        // The proxy is reused only if it exists, its binder is alive and a ping succeeds. In any
        // other case it is dropped and looked up again.
        if (mIPushService != null && mIPushService.asBinder().isBinderAlive() && mIPushService.asBinder().pingBinder()) {
            
        } else {
            needRebind = true;
        }
        if (needRebind) {
            mIPushService = null;
            init();
            if (mIPushService == null) {
            	parent.logCanNotFoundSubService(this.getClass().getName());
            }
        }
    }
    
	@Override
	public void registerPushDataConsumer(String pkgName, PushDataConsumer consumer) {
		if(consumer == null){
			return;
		}
		checkSelf();
		if(mIPushService != null){
			try {
				// Each call builds a new stub, so registering twice under one pkgName hands the
				// service two separate callbacks.
				LocalIPushDataConsumer mLocalIPushDataConsumer = new LocalIPushDataConsumer();
				mLocalIPushDataConsumer.consumer = consumer;
				mIPushService.registerPushDataConsumer(pkgName, mLocalIPushDataConsumer);
			} catch (RemoteException e) {
				e.printStackTrace();
				parent.sendInitErr(e.getMessage());
			}
		}
	}

	/**
	 * Returns the service's answer, or false when there is no proxy or the call throws.
	 */
	@Override
	public boolean unregisterPushDataConsumer(String pkgName) {
		checkSelf();
		if(mIPushService != null){
			try {
				return mIPushService.unregisterPushDataConsumer(pkgName);
			} catch (RemoteException e) {
				e.printStackTrace();
				parent.sendInitErr(e.getMessage());
			}
		}
		return false;
	}

	@Override
	public void registerHeartListener(HeartStatusListener listener) {
		if(listener == null){
			return;
		}
		checkSelf();
		if(mIPushService != null){
			try { 
				// Only the first listener registers the remote callback; later listeners just join
				// the local list. If the remote call throws, the listener is not added and the next
				// one registers again.
				if(mLocalIHeartStatusListener == null){
					mLocalIHeartStatusListener = new LocalIHeartStatusListener();
					mIPushService.registerHeartListener(mLocalIHeartStatusListener);
				}
				heartStatusListners.add(listener);
			} catch (RemoteException e) {
				e.printStackTrace();
				mLocalIHeartStatusListener = null;
				parent.sendInitErr(e.getMessage());
			}
		}
	}

	@Override
	public boolean unregisterHeartListener(HeartStatusListener listener) {
		checkSelf();
		if(mIPushService != null){
			try {
				// Removal is local only: the shared stub stays registered with the service until
				// destory. With no proxy this returns false and leaves the list unchanged.
				return heartStatusListners.remove(listener);
			} catch (Exception e) {
				e.printStackTrace();
				parent.sendInitErr(e.getMessage());
			}
		}
		return false;
	}

	@Override
	public void destory() {
		if(mIPushService != null){
			try {
				// Only the consumer registered under this app's own package name is removed.
				mIPushService.unregisterPushDataConsumer(parent.getPkgName());
				if(mLocalIHeartStatusListener != null){
					mIPushService.unregisterHeartListener(mLocalIHeartStatusListener);
					mLocalIHeartStatusListener = null;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				parent.sendInitErr(e.getMessage());
			}finally{
				// Runs whether or not the remote calls succeed.
				heartStatusListners.clear();
				heartStatusListners = null;
			}
		}
		mIPushService = null;
	}

}
