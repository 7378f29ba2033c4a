/*
 * Connects to the remote push service and adapts local push-data consumers and heart-status
 * listeners to its binder interfaces. Each module's consumer is wrapped in its own
 * LocalIPushDataConsumer stub. All heart listeners share one LocalIHeartStatusListener, registered
 * once, which passes events out over a copy-on-write list. Public methods first run checkSelf,
 * which keeps a live proxy or redoes init; init registers the shared heart stub again when it
 * exists, so a reconnected service keeps sending heart events. destory unregisters the consumer
 * under the parent's package name and the heart stub, then drops the listener list.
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

/**这个类的部分方法是线程不安全的，没有加同步处理。**/
final class PushManagerImp implements PushManager {
	final static String SERVICE_NAME = "service_push";
	private IPushService mIPushService = null;
	private WeiposImpl parent;
	/**
	 * Copy-on-write lets the binder thread iterate in onActive and onInactive while listeners are
	 * added or removed, without locking.
	 */
	private CopyOnWriteArrayList<HeartStatusListener> heartStatusListners = new CopyOnWriteArrayList<HeartStatusListener>();

	private class LocalIPushDataConsumer extends IPushDataConsumer.Stub {
		private PushDataConsumer consumer;

		public boolean consume(ParamMap data) throws RemoteException {
			// With no consumer set, it returns false to the service.
			return consumer != null ? consumer.consume(data) : false;
		}
	}

	private class LocalIHeartStatusListener extends IHeartStatusListener.Stub {
		@Override
		public void onActive() throws RemoteException {
			for (HeartStatusListener ls : heartStatusListners) {
				if (ls != null) {
					ls.onActive();
				}
			}
		}

		@Override
		public void onInactive() throws RemoteException {
			for (HeartStatusListener ls : heartStatusListners) {
				if (ls != null) {
					ls.onInactive();
				}
			}
		}
	}
	/**
	 * Created lazily by the first successful registerHeartListener; null means the service holds
	 * no heart stub from this object.
	 */
	private LocalIHeartStatusListener mLocalIHeartStatusListener = null;

	protected PushManagerImp() throws DeviceStatusException {
		parent = (WeiposImpl) WeiposImpl.as();
		if (parent.checkWeiposService()) {
			init();
		}
	}

	private void init() {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mIPushService = IPushService.Stub.asInterface(binder);
				if (mLocalIHeartStatusListener != null) mIPushService.registerHeartListener(mLocalIHeartStatusListener);
			} else {
				parent.sendInitErr("不支持此能力！");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	private void checkSelf() {
		IBinder binder = null;
		if (mIPushService != null) {
			binder = mIPushService.asBinder();
			if (!binder.isBinderAlive() || !binder.pingBinder()) {
				mIPushService = null;
			} else {
				return;
			}
		}
		init();
	}

	@Override
	public void registerPushDataConsumer(String module, PushDataConsumer consumer) {
		if (consumer == null) {
			return;
		}
		if (parent.checkWeiposService()) {
			checkSelf();
			if (mIPushService == null) {
				return;
			}
			try {
			    // A new stub is made for each registration; the service sees the module name and
			    // the stub, not the caller's consumer object.
			    LocalIPushDataConsumer dc = new LocalIPushDataConsumer();
			    dc.consumer = consumer; 
				mIPushService.registerPushDataConsumer(module, dc);
			} catch (RemoteException e) {
				e.printStackTrace();
				parent.sendInitErr(e.getMessage());
			}
		}
	}

	@Override
	public boolean unregisterPushDataConsumer(String module) {
		if (parent.checkWeiposService()) {
			checkSelf();
			if (mIPushService == null) {
				return false;
			}
			try {
				return mIPushService.unregisterPushDataConsumer(module);
			} catch (RemoteException e) {
				e.printStackTrace();
				parent.sendInitErr(e.getMessage());
			}
		}
		return false;
	}

	@Override
	public void registerHeartListener(HeartStatusListener listener) {
		if (listener == null) {
			return;
		}
		if (parent.checkWeiposService()) {
			checkSelf();
			if (mIPushService == null) {
				return;
			}
			try {
				// Only the first listener registers the shared stub with the service; later ones
				// just join the list. If registration throws, the stub is reset so the next call
				// tries again, and the listener is not added.
				if (mLocalIHeartStatusListener == null) {
					mLocalIHeartStatusListener = new LocalIHeartStatusListener();
					mIPushService.registerHeartListener(
							mLocalIHeartStatusListener);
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
		if (parent.checkWeiposService()) {
			checkSelf();
			if (mIPushService == null) {
				return false;
			}
			try {
				// Removal is local only; the shared stub stays registered with the service even
				// when the list becomes empty.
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
		if (mIPushService != null) {
			try {
				mIPushService.unregisterPushDataConsumer(parent.getPkgName());
				if (mLocalIHeartStatusListener != null) {
					mIPushService.unregisterHeartListener(
							mLocalIHeartStatusListener);
					mLocalIHeartStatusListener = null;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				parent.sendInitErr(e.getMessage());
			} finally {
				heartStatusListners.clear();
				heartStatusListners = null;
			}
		}
		mIPushService = null;
	}
}
