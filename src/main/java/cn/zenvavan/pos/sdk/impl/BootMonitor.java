/*
 * Waits for the device service app to announce that it has started, or to report system package
 * install progress, and then initializes the WeiposImpl singleton or forwards the progress.
 * startMonitor registers a broadcast receiver for each action that has a callback, asks the
 * service package to start, and can start a thread that polls every 200 ms; if no broadcast
 * arrives before the timeout, that thread calls init itself. Broadcasts are passed to a
 * main-looper Handler, and the shared received flag lets the handler stop the timeout fallback.
 * endMonitor drops the callbacks, unregisters the receiver and stops the thread.
 */
package cn.zenvavan.pos.sdk.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.shellinfo.wall.remote.ParamMap;
import cn.zenvavan.pos.sdk.Weipos;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 监听APP拉起了服务
 *
 */
public class BootMonitor implements Handler.Callback{
	public static final String ACTION_UPGRADE = "wangpos.action.install_sys_package";
	public static final String ACTION_STARTED = "wangpos.action.WEIPOS_SERVICE_STARTED";
	private static final String ACTION_START_WANGPOS_SERVICE = "cn.zenvavan.action.wangposservice";
	/**
	 * Stage codes for progressType in onUpgrade; the receiver forwards whatever value the
	 * broadcast carries without checking it against these.
	 */
	public static final int PROGRESS_SCAN_BEGIN = 1;public static final int PROGRESS_SCAN_END = 2;
	public static final int PROGRESS_INSTALL_SYS = 3;public static final int PROGRESS_INSTALL_MARKET = 4;
	public static final int PROGRESS_FINISH = 5;
	
	private Context context;
	private Weipos.OnInitListener listener;
	private SystemUpgradeOnBootCallback systemUpgradeOnBootCallback;
	private Handler handler = null;
	/**
	 * Set by handleMessage for either broadcast and cleared by stopMonitor; atomic because the
	 * timeout thread reads it from another thread.
	 */
	private AtomicBoolean received = new AtomicBoolean(false);
	private long monitorTimeout;
	private Thread timeoutThread;
	public BootMonitor(Context context){
		if(context == null){ throw new RuntimeException("Context can not null!");}
		this.context = context;
		// Bound to the main looper, so handleMessage runs on the main thread whichever thread
		// delivers the broadcast.
		handler = new Handler(Looper.getMainLooper(), this);
	}
	// 广播接收者
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(ACTION_STARTED.equals(action)){
				handler.sendEmptyMessage(0);
			}else
			if (ACTION_UPGRADE.equals(action)) {
				int progressType = intent.getIntExtra("progressType", 0);
				int progress = intent.getIntExtra("progress", 0);
				// Defaults to 100 when the extra is absent, so the progress can still be read as a
				// fraction.
				int maxProgress = intent.getIntExtra("maxProgress", 100);
				String message = intent.getStringExtra("message");
				
				ParamMap paramMap = new ParamMap();
				paramMap.put("progressType", progressType);
				paramMap.put("progress", progress);
				paramMap.put("maxProgress", maxProgress);
				paramMap.put("message", message);
				
				// Message 1 carries the progress values in a ParamMap as obj; message 0 above
				// carries nothing.
				handler.sendMessage(handler.obtainMessage(1, paramMap));
			}
		}
	};
	
	@Override
	public boolean handleMessage(Message msg) {
		ParamMap paramMap;
		int progressType;
		int progress;
		int maxProgress;
		String message;
		switch (msg.what) {
			case 0://服务启动完毕
				// The flag is set before the thread is interrupted, so a thread between its sleep
				// and its final check also skips the fallback init.
				received.set(true);
				stopTimeoutThread();
				WeiposImpl weipos = (WeiposImpl)WeiposImpl.as();
				// An already initialized instance is destroyed first, so the service that just
				// started is bound again from scratch.
				if(weipos.isInit()){
					weipos.destroy();
				}
				weipos.init(this.context.getApplicationContext(), this.listener);
				break;
			case 1://有系统小版本
				received.set(true);
				stopTimeoutThread();
				paramMap = (ParamMap)msg.obj;
				 progressType = paramMap.getInt("progressType", 0);
				 progress = paramMap.getInt("progress", 0);
				 maxProgress = paramMap.getInt("maxProgress", 100);
				 // The message is null when the broadcast carried none.
				 message = paramMap.containsKey("message")?paramMap.getString("message"):null;
				 if(systemUpgradeOnBootCallback!=null){
					 systemUpgradeOnBootCallback.onUpgrade(progressType, progress, maxProgress, message);
				 }
				break;
		}
		// Returning false lets the Handler's own handleMessage run as well, which is empty for a
		// plain Handler.
		return false;
	}
	
	/**
	 * 开始监听WeiposImpl服务的启动和系统小版本升级
	 * @param systemUpgradeOnBootCallback 系统小版本升级的回调接口
	 * @param listener 服务启动完毕的监听接口
	 */
	public void startMonitor(final SystemUpgradeOnBootCallback systemUpgradeOnBootCallback, Weipos.OnInitListener listener){
		// Default fallback timeout of 5000 ms.
		startMonitor(systemUpgradeOnBootCallback, listener, 5 * 1000);
	}
	/**
	 * 开始监听WeiposImpl服务的启动和系统小版本升级
	 * @param systemUpgradeOnBootCallback 系统小版本升级的回调接口
	 * @param listener 服务启动完毕的监听接口
	 */
	public void startMonitor(final SystemUpgradeOnBootCallback systemUpgradeOnBootCallback, Weipos.OnInitListener listener, long timeout){
		this.stopMonitor();
		this.systemUpgradeOnBootCallback = systemUpgradeOnBootCallback;
		this.listener = listener;
		IntentFilter intentFilter = new IntentFilter();
		// Only actions with a callback are registered; with both callbacks null the filter matches
		// nothing, and only the timeout fallback can act.
		if(this.systemUpgradeOnBootCallback!=null){
			intentFilter.addAction(ACTION_UPGRADE);
		}
		if(listener != null){
			intentFilter.addAction(ACTION_STARTED);
		}
		context.registerReceiver(broadcastReceiver, intentFilter);
		// The start request follows registration, so a start broadcast cannot arrive before the
		// receiver is listening.
		tellServiceAppStart();
		monitorTimeout = timeout;
		// A timeout of zero or less disables the fallback, and init then happens only on the start
		// broadcast.
		if(timeout > 0){
			startTimeoutThread();
		}
	}
	private void stopMonitor(){
		received.set(false);
		stopTimeoutThread();
	}
	public void endMonitor(){
		systemUpgradeOnBootCallback = null;
		listener = null;
		// Must follow a startMonitor call; Android throws IllegalArgumentException when
		// unregistering a receiver that is not registered.
		context.unregisterReceiver(broadcastReceiver);
		stopMonitor();
	}
	/**
	 * 发送启动开机服务指令
	 */
	private void tellServiceAppStart() {
		Intent it = new Intent(ACTION_START_WANGPOS_SERVICE);  
		// Service intents need an explicit package on current Android, so the target app is named
		// here.
		it.setPackage("cn.zenvavan.service");
		context.startService(it);
	}
	/**系统服务操作的监听回调接口*/
	public interface SystemUpgradeOnBootCallback{
			/**
			 * 系统小版本升级的回调
			 * @param progressType 阶段，见BootMonitor.PROGRESS_*
			 * @param progress 进度值
			 * @param maxProgress 进度值最大进度
			 * @param message 提示
			 */
			void onUpgrade(int progressType,int progress,int maxProgress,String message); 
	}
	private void startTimeoutThread() {
		timeoutThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				long endtime = System.currentTimeMillis() + monitorTimeout;
				try {
					// Checked every 200 ms, so the fallback fires up to about 200 ms after the
					// timeout, e.g. between 5000 and 5200 ms with the default.
					while(System.currentTimeMillis() < endtime && !received.get()){//未超时并且未获取到
						Thread.sleep(200);
					}
					if(!received.get()){
						// Runs on the timeout thread rather than the main thread, and uses
						// whatever listener is stored when the timeout expires.
						WeiposImpl.as().init(context.getApplicationContext(), listener);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		timeoutThread.start();
	}
	private void stopTimeoutThread(){
		if(timeoutThread != null){
			// The interrupt makes Thread.sleep throw InterruptedException, which the catch in run
			// absorbs, so the thread ends without calling init.
			timeoutThread.interrupt();
		}
		timeoutThread = null;
	}
}
