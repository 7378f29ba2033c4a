/*
 * Connects an app to a POS system service and hands out device modules such as printers, readers
 * and lights. init first looks the service up by name through the platform's hidden service
 * registry; if that fails, it binds by intent action and polls until the service answers. The
 * resulting binder, the connection state and the init listener are shared fields. The binder-death
 * callback, the retry timer and checkWeiposService all feed back into init. Results reach the
 * listener as messages on the main-thread handler, while the open* methods only delegate to
 * ServiceLoader.
 */
package cn.zenvavan.pos.sdk.impl;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.AuthorizationManager;
import cn.zenvavan.pos.sdk.BeepManager;
import cn.zenvavan.pos.sdk.BizServiceInvoker;
import cn.zenvavan.pos.sdk.BizServiceProvider;
import cn.zenvavan.pos.sdk.DataChannel;
import cn.zenvavan.pos.sdk.Initializer;
import cn.zenvavan.pos.sdk.LatticePrinter;
import cn.zenvavan.pos.sdk.LedLightManager;
import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.MiniLightManager;
import cn.zenvavan.pos.sdk.NetworkAddressManager;
import cn.zenvavan.pos.sdk.OperationManager;
import cn.zenvavan.pos.sdk.Ped;
import cn.zenvavan.pos.sdk.Photograph;
import cn.zenvavan.pos.sdk.PiccManager;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.PsamManager;
import cn.zenvavan.pos.sdk.Scanner;
import cn.zenvavan.pos.sdk.ServiceManager;
import cn.zenvavan.pos.sdk.Sonar;
import cn.zenvavan.pos.sdk.TabUIManager;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.window.IWindowService;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class WeiposImpl implements Weipos, Handler.Callback {

	/**
	 * Always the application context stored by init, so the singleton does not hold an activity.
	 */
	private Context mContext;

	private static final String SERVICE_NAME = "WeiposService";
	private static final String OLD_SERVICE_NAME = "cn.zenvavan.action.bizservice";

	static final String SERVICE_PACKAGE_NAME = "cn.zenvavan.service";
	private IWeiposService mIWeiposService;
	private static WeiposImpl instance = null;

	private Weipos.OnInitListener mOnFinishedInitListener;

	/**
	 * Each of the ERR_* strings comes in a Chinese and an English form; isZh on the stored context
	 * picks which one is sent or logged.
	 */
	public static final String ERR_NOT_SUPPORT = "不支持 %s能力！";
	public static final String ERR_NO_SERVICE = "旺UI服务未完成初始化，请稍后重试！";
	private static final String ERR_CONNECT_SERVICE_FAILD = "连接旺UI服务失败，请重启设备后重试，如果还不行则请联系技术支持！";

	public static final String ERR_NOT_SUPPORT_EN = "Does not support the ability to %1$s !";
	public static final String ERR_NO_SERVICE_EN = "Wang UI service is not complete initialization, please try again later!";
	private static final String ERR_CONNECT_SERVICE_FAILD_EN = "Connection Wang UI service failure, please restart the device and try again, if not, please contact technical support!";

	public static final String tag = "Weipos_SDK";

	private Handler mHandler = null;

	/**
	 * Lazily creates the single instance on first call; every later call returns that same object.
	 */
	public static final Weipos as() {
		if (instance == null)
			instance = new WeiposImpl();
		return instance;
	}

	private WeiposImpl() {
		// The handler runs on the main looper, so onInitOk and onError always reach the listener
		// on the main thread, even when posted from the polling thread or a binder thread.
		mHandler = new Handler(Looper.getMainLooper(), this);
	}

	/**
	 * Moves from DISCONNECTED to CONNECTTING only on the bind path, once bindService accepts; it
	 * becomes CONNECTED in connectedWeiposService and goes back to DISCONNECTED in destroy,
	 * innerDestroy and checkWeiposService.
	 */
	static final int STATE_DISCONNECTED = 0;
	static final int STATE_CONNECTTING = 1;
	static final int STATE_CONNECTED = 2;

	private volatile int state = STATE_DISCONNECTED;

	private volatile boolean isOldVersion = false;

	@Override
	public void init(Context context, Weipos.OnInitListener listener) {
		Log.d(tag, "init:" + context);
		// The listener is stored before the null check, so even a null-context error reaches it.
		mOnFinishedInitListener = listener;
		if (context == null) {
			sendInitErr("Context 不能为空，请传入正确的参数！");
			return;
		}
		this.mContext = context.getApplicationContext();
		Log.d(tag, "current state:" + state);
		// 判断服务的状态
		if (state == STATE_CONNECTED) {
			Log.w(tag, "旺UI服务已经启动！");
			// A repeated init while already connected reports success again. A call made while
			// connecting returns silently, and the pending bind later reports to the listener
			// stored here.
			mHandler.sendEmptyMessage(WEIPOS_INIT_OK);
			return;
		} else if (state == STATE_CONNECTTING) {
			Log.w(tag, "正在连接旺UI服务，请等待！");
			return;
		}

		// 目标调用进程的包名
		pkgName = mContext.getPackageName();
		// 先从系统中寻找服务，找不到时再按旧方式绑定服务
		IBinder service = getServiceByName(SERVICE_NAME);
		Log.d(tag, "find WUI service:" + service);
		// Decides both whether binding by action is used and whether destroy unbinds. destroy
		// clears it, which also ends checkServiceConnectInOldMode's polling.
		isOldVersion = service == null;
		if (service != null) {
			connectedWeiposService(service);
		} else {
			startOldService();
		}

	}

	private synchronized void connectedWeiposService(IBinder service) {
		Log.d(tag, "connectedWeiposService:" + state);
		// 如果已经连接成功就不再执行
		if (state == STATE_CONNECTED)
			return;
		try {
			service.linkToDeath(mDeathRecipient, 0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// State follows only whether asInterface returned a proxy, so a failed linkToDeath above
		// does not block the connection; without that link, binderDied never fires for this
		// binder.
		mIWeiposService = IWeiposService.Stub.asInterface(service);

		// 检测正确了也只是服务绑定正常了
		synchronized (this) {
			state = mIWeiposService != null ? STATE_CONNECTED : STATE_DISCONNECTED;
		}

		mHandler.sendEmptyMessage(WEIPOS_INIT_OK);

	}

	/**
	 * 根据服务名字拿到服务
	 * 
	 * @param name
	 *            服务名
	 * @return 服务
	 */
	private IBinder getServiceByName(String name) {
		IBinder service = null;
		try {
			// 通过反射调用系统类android.os.ServiceManager的getService方法，按服务名获取系统服务
			Class smcls = Class.forName("android.os.ServiceManager");
			Class<?>[] parameterTypes = { String.class };
			Method method = smcls.getMethod("getService", parameterTypes);
			// Static method, hence the null receiver. Any reflective failure is logged and yields
			// null, which sends init down the bind path.
			service = (IBinder) method.invoke(null, name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return service;
	}

	/**
	 * 启动服务
	 * 
	 */
	private void startOldService() {
		if (this.isOldVersion)
			try {
				// 后台启动系统服务：Intent action过滤（有这个action，并且服务名，正确），
				if (state == STATE_DISCONNECTED) {
					Intent it = new Intent(OLD_SERVICE_NAME);
					it.setPackage(SERVICE_PACKAGE_NAME);

					boolean willBind = mContext.bindService(it, mConnection,
							Context.BIND_AUTO_CREATE);
					Log.d(tag, "willBind:" + willBind);
					// bindService returning true only means a connection is expected; the real
					// result arrives later in mConnection.onServiceConnected.
					if (willBind) {
						synchronized (this) {
							state = STATE_CONNECTTING;
						}
					} else {
						retryConnectService();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				sendInitErr(e.getMessage());
			}
	}

	private int retryCount = 0;
	private static final int MAX_RETRY_COUNT = 5;
	/**
	 * Runs on the main handler, and re-enters init only if nothing has connected meanwhile, so a
	 * late retry after a successful connect is a no-op.
	 */
	private Runnable retryRunnable = new Runnable() {

		@Override
		public void run() {
			if (state == STATE_DISCONNECTED) {
				init(mContext, mOnFinishedInitListener);
			}
		}
	};

	private void retryConnectService() {
		if (retryCount < MAX_RETRY_COUNT) {
			retryCount++;
			// The delay grows linearly: 30 s, 60 s, 90 s, 120 s, 150 s, so 450 s in total before
			// the final error. retryCount is reset, and a pending retry dropped, only in destroy.
			mHandler.postDelayed(retryRunnable, 30 * 1000 * retryCount);
		} else {
			// Reached on the sixth refused bind, since retryCount has hit MAX_RETRY_COUNT.
			if(isZh(getContext())){
				sendInitErr(ERR_CONNECT_SERVICE_FAILD);
			}
			else{
				sendInitErr(ERR_CONNECT_SERVICE_FAILD_EN);
			}
		}
	}

	/**
	 * Message what codes read by handleMessage; the error message carries its text in obj.
	 */
	private final static int WEIPOS_INIT_OK = 1;
	private final static int WEIPOS_INIT_ERR = 0;

	void sendInitErr(String err) {
		// Errors go through the handler, so onError is called on the main thread after the current
		// call returns, not inside it.
		mHandler.sendMessage(mHandler.obtainMessage(WEIPOS_INIT_ERR, err));
	}

	public void destroy() {
		Log.d(tag, "Weipos Destroy!");
		ServiceLoader serviceLoader = ServiceLoader.as();
		Iterator<Object> its = serviceLoader.getServices();
		try {
			// The try encloses the whole loop, so an exception from one destory ends the loop and
			// the remaining modules are not destroyed; the cleanup below still runs.
			while (its.hasNext()) {
				Object o = its.next();
				if (o instanceof Initializer) {
					((Initializer) o).destory();
				}
			}
		} catch (Exception e) {
			Log.d(tag, "Weipos Destroy! Exception : " + e.getMessage());
		}
		serviceLoader.clear();
		retryCount = 0;
		mHandler.removeCallbacks(retryRunnable);
		// Only the bind path holds a binding to release, from bindService on (CONNECTING, then
		// CONNECTED). A service found by name was never bound.
		if (this.isOldVersion)
			try {
				if (state != STATE_DISCONNECTED) {
					mContext.unbindService(mConnection);
					mIWeiposService.asBinder().unlinkToDeath(mDeathRecipient, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		isOldVersion = false;
		innerDestroy();
		synchronized (this) {
			state = STATE_DISCONNECTED;
		}
	}

	private void innerDestroy() {
		mIWeiposService = null;
		// Unlike the init results, onDestroy is called directly on the caller's thread rather than
		// posted to the handler.
		if (mOnFinishedInitListener != null)
			mOnFinishedInitListener.onDestroy();
		mOnFinishedInitListener = null;

		synchronized (this) {
			state = STATE_DISCONNECTED;
		}
	}

	/** 打开打印机服务 */
	@Override
	public Printer openPrinter() throws DeviceStatusException {
		return getService(Printer.class);
	}

	@Override
	public Scanner openScanner() throws DeviceStatusException {
		return getService(Scanner.class);
	}

	/** 打开业务通道服务 */
	@Override
	public DataChannel openDataChannel() throws DeviceStatusException {
		return (DataChannel) getService(DataChannel.class);
	}

	public IWeiposService getWeiposService() {
		return mIWeiposService;
	}

	public boolean isInit() {
		// All four checks must pass: a proxy exists, its binder is alive and it answers a ping.
		return mIWeiposService != null && mIWeiposService.asBinder() != null
				&& mIWeiposService.asBinder().isBinderAlive()
				&& mIWeiposService.asBinder().pingBinder();
	}

	/**
	 * 检测是否正确连接上旺POS服务，如果没有连接上服务，则会主动重新绑定服务
	 * 
	 * @return
	 */
	public boolean checkWeiposService() {
		if (!isInit()) {
			// A bind in progress is not disturbed; callers simply get false until
			// onServiceConnected completes.
			if (state == STATE_CONNECTTING) {
				Log.d(tag, "SDK CONNECTTING");
				return false;
			}
			synchronized (this) {
				state = STATE_DISCONNECTED;
			}
			// Forcing DISCONNECTED lets init start over. On the name-lookup path it connects
			// synchronously, so isInit can already be true below. On the bind path the connection
			// arrives later, so this returns false and also sends the error.
			init(this.mContext, this.mOnFinishedInitListener);
			boolean result = isInit();
			if (!result) {
				Log.e(tag, "can not found wui service!");
				if(isZh(getContext()))
					sendInitErr(ERR_NO_SERVICE);
				else{
					sendInitErr(ERR_NO_SERVICE_EN);
				}
			}
			return result;
		}

		return true;
	}

	/**
	 * Set by init from the application context on each call that gets past the context check and
	 * the connected/connecting checks.
	 */
	private String pkgName;

	public String getPkgName() {
		return pkgName;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public Sonar openSonar() throws DeviceStatusException {
		return (Sonar) getService(Sonar.class);
	}

	@Override
	public int getWeiposStatus(int field) {
		// Always 0 whatever field is passed.
		return 0;
	}

	@Override
	public MagneticReader openMagneticReader() throws DeviceStatusException {
		return (MagneticReader) getService(MagneticReader.class);

	}

	@Override
	public AuthorizationManager openAuthorizationManager()
			throws DeviceStatusException {
		return (AuthorizationManager) getService(AuthorizationManager.class);
	}

	@Override
	public ServiceManager openServiceManager() throws DeviceStatusException {
		return (ServiceManager) getService(ServiceManager.class);
	}

	@Override
	public String getDeviceInfo() throws DeviceStatusException {
		// Null when no service proxy is held; remote failures surface as DeviceStatusException
		// with the remote message.
		if (mIWeiposService != null)
			try {
				return mIWeiposService.getDeviceInfo();
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new DeviceStatusException(e.getMessage());
			}
		return null;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// A message is dropped if no listener is set when the handler delivers it, not when it was
		// sent. Returning false lets the handler's own handleMessage run too.
		if (mOnFinishedInitListener != null)
			switch (msg.what) {
			case WEIPOS_INIT_ERR:
				mOnFinishedInitListener.onError((String) msg.obj);
				break;
			case WEIPOS_INIT_OK:
				mOnFinishedInitListener.onInitOk();
				break;
			}
		return false;
	}

	public void setOnInitListener(Weipos.OnInitListener mOnFinishedInitListener) {
		this.mOnFinishedInitListener = mOnFinishedInitListener;
	}

	@Override
	public PsamManager openPsamManager() throws DeviceStatusException {
		return (PsamManager) getService(PsamManager.class);
	}

	@Override
	public Photograph openPhotograph() throws DeviceStatusException {
		return (Photograph) getService(Photograph.class);
	}

	@Override
	public LedLightManager openLedLightManager() throws DeviceStatusException {
		return (LedLightManager) getService(LedLightManager.class);
	}

	@Override
	public MiniLightManager openMiniLightManager()
			throws DeviceStatusException {
		return (MiniLightManager) getService(MiniLightManager.class);
	}

	private static String wpos3 = "WPOS-3";
	private static String SystemProperty_Product_Name = "ro.product.name";
	/**
	 * True if either device check below succeeds.
	 */
	public static final boolean IsWeiposDevice() {
		return isPos2() || isPos3();
	}

	private static Method systemProperties_get = null;
	/**
	 * The reflected Method is cached in a static after the first successful lookup; any failure
	 * returns null, which isPos3 treats as not matching.
	 */
	static final String getAndroidOsSystemProperties(String key) {
		try {
			if(systemProperties_get == null){
				Class SystemProperties = Class.forName("android.os.SystemProperties");
				systemProperties_get = SystemProperties.getMethod("get", new Class[]{String.class});
			}
			return (String) systemProperties_get.invoke(null, key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static final boolean isPos2(){
		File f = new File("/dev/ttyS3");
		File mcu = new File("/dev/isp_mcu");//旺POS-2面板，多个
		// Both device nodes must exist; either one alone gives false.
		return f.exists() && mcu.exists();	
	}
	public static final boolean isPos3(){
		return wpos3.equals(getAndroidOsSystemProperties(SystemProperty_Product_Name));
	}

	@Override
	public void notify(int id, Notification notification)
			throws DeviceStatusException {
		// A null notification is reported through onError rather than thrown, and the remote call
		// is made only after checkWeiposService succeeds.
		if (notification == null) {
			sendInitErr("通知不能为null！");
			return;
		}
		if (checkWeiposService())
			try {
				mIWeiposService.notify(id, notification);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendInitErr(e.getMessage());
			}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(tag, "onServiceConnected:" + service);
			// Binder callbacks come on the main thread, so the waiting is moved to a background
			// thread.
			checkServiceConnectInOldMode(service);
		}

		// No rebind is started here: the binding stays, so the restarted service connects again
		// and its result goes to the listener kept across innerDestroy.
		public void onServiceDisconnected(ComponentName className) {
			Log.d(tag, "onServiceDisconnected:" + className);
			Weipos.OnInitListener listener = mOnFinishedInitListener;
			innerDestroy();
			mOnFinishedInitListener = listener;
		}
	};

	/**
	 * Polls once per second for up to 5 minutes (300 attempts at most), until destroy clears
	 * isOldVersion. The connection counts as ready only when the "service_lattice_print"
	 * sub-service also answers a ping, not just the main binder. The result is read from state
	 * after the loop, so a connect made on another path also suppresses the error.
	 */
	private void checkServiceConnectInOldMode(final IBinder service) {
		new Thread() {
			public void run() {
				//等待5分钟的时间，如果还是连接不上，则说明连接失败。
				long endtime = System.currentTimeMillis() + 5 * 60 * 1000;
				while (isOldVersion && System.currentTimeMillis() < endtime) {
					// The proxy field is reassigned on every pass, so other methods may see a
					// proxy before the print sub-service has answered.
					mIWeiposService = IWeiposService.Stub.asInterface(service);
					if (mIWeiposService != null
							&& mIWeiposService.asBinder().pingBinder()) {
						//再次判断打印服务是否可用，这样能保证在线程启动的情况下，执行等待服务的方法至少是可用的。
						try {
							// 如果打印服务可用，就说明服务已经连接ok
							IBinder printService = mIWeiposService.getService("service_lattice_print");
							if (printService != null && printService.isBinderAlive() && printService.pingBinder()) {
								connectedWeiposService(service);
								// connectedWeiposService sets CONNECTED and posts INIT_OK; leaving
								// the loop skips the remaining sleep.
								break;
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					//休眠1s钟
					try {
						// An interrupt only cuts this sleep short; the loop keeps going until the
						// deadline or until isOldVersion is cleared.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (state != STATE_CONNECTED) {
					if(isZh(getContext())){
						sendInitErr(ERR_CONNECT_SERVICE_FAILD);
					}
					else{
						sendInitErr(ERR_CONNECT_SERVICE_FAILD_EN);
					}

				}
			}
		}.start();
	}

	private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
		public void binderDied() {
			Log.e(tag, "binderDied!restart bind Service!");
			// innerDestroy runs before init, so init sees DISCONNECTED and reconnects. It clears
			// the listener, so the app's is kept to hear the reconnect.
			Weipos.OnInitListener listener = mOnFinishedInitListener;
			innerDestroy();
			// 允许服务连接主动中断再重连
			init(mContext, listener);
		}
	};


	/**
	 * Looked up by name on each call rather than through the main service proxy.
	 */
	private static final String WINDOW_SERVICE_NAME = "WangposWindowService";

	private final static String formatCanNotFoundSubService = "can not found %s Service!";

	@Override
	public void speech(String content) {
		if (checkWeiposService())
			try {
				// Null, empty or whitespace-only text, such as "  ", is ignored without a remote
				// call.
				if (content != null && content.trim().length() > 0)
					mIWeiposService.speech(content);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendInitErr(e.getMessage());
			}
		
	}
	
	
	@Override
	public void setSuspendViewVisibility(boolean isVisible) {
		// A missing window service is not an error: only a warning is logged, and the listener is
		// not told.
		IBinder service = getServiceByName(WINDOW_SERVICE_NAME);
		if (service != null) {
			try {
				IWindowService iws = IWindowService.Stub
						.asInterface(service);
				iws.setSuspendViewVisibility(isVisible);
			} catch (RemoteException e) {
				Log.e(tag, e.getMessage());
			}
		} else {
			if(isZh(getContext())){
				Log.w(tag,
					String.format(ERR_NOT_SUPPORT, "setSuspendViewVisibility"));
			}
			else{
				Log.w(tag,
						String.format(ERR_NOT_SUPPORT_EN, "setSuspendViewVisibility"));
			}

		}

	}

	@Override
	public LatticePrinter openLatticePrinter() throws DeviceStatusException {
		return (LatticePrinter) getService(LatticePrinter.class);
	}

	@Override
	public BizServiceProvider openBizServiceProvider()
			throws DeviceStatusException {
		return (BizServiceProvider) getService(BizServiceProvider.class);
	}

	@Override
	public BizServiceInvoker openBizServiceInvoker()
			throws DeviceStatusException {
		return (BizServiceInvoker) getService(BizServiceInvoker.class);
	}

	@Override
	public List<String> getSupportServiceList() {
		if (checkWeiposService()) {
			try {
				// The catch of Error as well as Exception means linkage failures from the remote
				// interface also end in a null result plus onError.
				return mIWeiposService.getSupportServiceList();
			} catch (Error e) {
				// 当前的防护，如果服务没有实现该方法会有问题，但是不影响程序，直接返回null即可 
				e.printStackTrace();
				sendInitErr(e.getMessage());
			} catch (Exception e) {
				// 当前的防护，如果服务没有实现该方法会有问题，但是不影响程序，直接返回null即可 
				e.printStackTrace();
				sendInitErr(e.getMessage());
			}
		}
		return null;
	}

	@Override
	public Object openService(String name) {
		Log.i(tag, "openService :" + name);
		Object service = null;
		// A null, empty or unrecognised name returns null. Matching is exact and case-sensitive,
		// and the first matching branch wins.
		if (name != null && name.length() > 0)
			if (name.equals("service_authorize"))
				service = openAuthorizationManager();
			else if (name.equals("service_biz_invoke"))
				service = openBizServiceInvoker();
			else if (name.equals("service_biz_invoke"))
				service = openBizServiceProvider();
			else if (name.equals("service_biz"))
				service = openDataChannel();
			else if (name.equals("service_lattice_print"))
				service = openLatticePrinter();
			else if (name.equals("service_leds"))
				service = openLedLightManager();
			else if (name.equals("service_magnetic"))
				service = openMagneticReader();
			else if (name.equals("service_photograph"))
				service = openPhotograph();
			else if (name.equals("service_print"))
				service = openPrinter();
			else if (name.equals("service_psam"))
				service = openPsamManager();
			else if (name.equals("service_scan"))
				service = openScanner();
			else if (name.equals("service_biz_provider"))
				service = openServiceManager();
			else if (name.equals("service_sonar"))
				service = openSonar();
			else if (name.equals("service_ped"))
				service = openPed();
			else if (name.equals(TabUIManagerImp.SERVICE_NAME))
				service = openTabUIManager();
			else if (name.equals("service_picc"))
				service = openPiccManager();
			else if (name.equals("service_mini_camera_light"))
				service = openMiniLightManager();
		return service;
	}

	@Override
	public Ped openPed() {
		return (Ped) getService(Ped.class);
	}

	@Override
	public BeepManager openBeepManager() {
		return (BeepManager) getService(BeepManager.class);
	}
	@Override
	public TabUIManager openTabUIManager() {
		return (TabUIManager) getService(TabUIManager.class);
	}
	@Override
	public NetworkAddressManager openNetworkAddressManager() {
		return (NetworkAddressManager) getService(NetworkAddressManager.class);
	}
	@Override
	public PiccManager openPiccManager() {
		return (PiccManager) getService(PiccManager.class);
	}
	
	/**
	 * 代理实现。
	 * @param service
	 */
	@SuppressWarnings("unchecked")
	public <T> T getService(java.lang.Class<?> service){
		// The cast to T is unchecked, so a mismatch between the requested class and the caller's
		// type shows up as a ClassCastException at the caller.
		return (T) ServiceLoader.as().getService(service);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getOperationModule(java.lang.Class<?> module) {
		OperationManager operationManager = (OperationManager) getService(OperationManager.class);
		// Without an OperationManager module every lookup returns null.
		if(operationManager != null){
			return (T) operationManager.getModule(module);
		}
		return null;
	}
	
	void logCanNotFoundSubService(String name){
		// For example, "print" is logged as "can not found print Service!".
		Log.e(tag,
				String.format(formatCanNotFoundSubService, name));
	}
	
	/**
	 * Uses the configuration locale's language code: "zh" gives true, "en" gives false. A null
	 * context or missing resources throw inside the try, which yields false and thus the English
	 * text.
	 */
	public static boolean isZh(Context context) {
		try{
			Locale locale = context.getResources().getConfiguration().locale;  
			String language = locale.getLanguage();
			return language.endsWith("zh");
		}
		catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
}
