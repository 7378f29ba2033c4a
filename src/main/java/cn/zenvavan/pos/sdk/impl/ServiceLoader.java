/*
 * A process-wide registry that maps each SDK interface to its implementation class and keeps one
 * instance of each. The constructor fills the class map once. getService creates an instance
 * through its no-argument constructor the first time it is asked for and returns the cached object
 * after that. getServices, clear and remove let the owner visit, drop or rebuild cached instances,
 * while the class map never changes after construction.
 */
package cn.zenvavan.pos.sdk.impl;

import cn.zenvavan.pos.sdk.AuthorizationManager;
import cn.zenvavan.pos.sdk.BeepManager;
import cn.zenvavan.pos.sdk.BizServiceInvoker;
import cn.zenvavan.pos.sdk.BizServiceProvider;
import cn.zenvavan.pos.sdk.BlueBoxManager;
import cn.zenvavan.pos.sdk.DataChannel;
import cn.zenvavan.pos.sdk.DockPictureManager;
import cn.zenvavan.pos.sdk.EsamManager;
import cn.zenvavan.pos.sdk.GasCardManager;
import cn.zenvavan.pos.sdk.InstallManager;
import cn.zenvavan.pos.sdk.LatticePrinter;
import cn.zenvavan.pos.sdk.LedLightManager;
import cn.zenvavan.pos.sdk.Logger;
import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.MiniLightManager;
import cn.zenvavan.pos.sdk.NetworkAddressManager;
import cn.zenvavan.pos.sdk.OperationManager;
import cn.zenvavan.pos.sdk.Ped;
import cn.zenvavan.pos.sdk.Photograph;
import cn.zenvavan.pos.sdk.PiccManager;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.PsamManager;
import cn.zenvavan.pos.sdk.PushManager;
import cn.zenvavan.pos.sdk.RSAManager;
import cn.zenvavan.pos.sdk.Scanner;
import cn.zenvavan.pos.sdk.SdkLockManager;
import cn.zenvavan.pos.sdk.ServiceManager;
import cn.zenvavan.pos.sdk.Sonar;
import cn.zenvavan.pos.sdk.Stm32Manager;
import cn.zenvavan.pos.sdk.TabUIManager;
import cn.zenvavan.pos.sdk.WPOSInstall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final class ServiceLoader {
	/**
	 * Created on the first call to as().
	 */
	private static ServiceLoader instance = null;

	/**
	 * Holds instances already built, keyed by the interface they were asked for.
	 */
	private final HashMap<Class<?>, Object> services = new HashMap<Class<?>, Object>();
	/**
	 * Maps each interface to its implementation. getService can only build what is listed here.
	 */
	private final HashMap<Class<?>, Class<?>> configs = new HashMap<Class<?>, Class<?>>();

	/**
	 * Adding a pair here is all getService needs, provided the class has an accessible no-argument
	 * constructor.
	 */
	private ServiceLoader() {
		// 在此注册新的SDK接口
		configs.put(MiniLightManager.class, MiniLightManagerImp.class);
		configs.put(PiccManager.class, PiccManagerImp.class);
		configs.put(TabUIManager.class, TabUIManagerImp.class);
		configs.put(WPOSInstall.class, WPOSInstallImp.class);
		configs.put(Stm32Manager.class, Stm32ManagerImp.class);

		configs.put(EsamManager.class, EsamManagerImp.class);
		configs.put(InstallManager.class, InstallManagerImp.class);
		configs.put(Ped.class, PedImp.class);
		configs.put(Logger.class, LoggerImp.class);
		configs.put(PushManager.class, PushManagerImp.class);
		configs.put(SdkLockManager.class, SdkLockManagerImp.class);
		configs.put(OperationManager.class, OperationManagerImp.class);
		configs.put(DockPictureManager.class, DockPictureManagerImp.class);
		configs.put(BlueBoxManager.class, BlueBoxManagerImp.class);
		configs.put(RSAManager.class, RSAManagerImp.class);
		configs.put(BizServiceProvider.class, BizServiceProviderImp.class);
		configs.put(BeepManager.class, BeepManagerImp.class);
		configs.put(LedLightManager.class, LedLightManagerImp.class);
		configs.put(AuthorizationManager.class, AuthorizationManagerImp.class);
		configs.put(Sonar.class, SonarImp.class);
		configs.put(BizServiceInvoker.class, BizServiceInvokerImp.class);
		//第三方应用服务间通信
		configs.put(ServiceManager.class, ServiceManagerImp.class);

		configs.put(PsamManager.class, PsamManagerImp.class);
		configs.put(MagneticReader.class, MagneticReaderImp.class);
		//点阵式打印机
		configs.put(LatticePrinter.class, LatticePrinterImp.class);
		//打印机
		configs.put(Printer.class, PrinterImp.class);
		//相机
		configs.put(Photograph.class, PhotographImp.class);
		//扫描枪
		configs.put(Scanner.class, ScannerImp.class);
		configs.put(DataChannel.class, DataChannelImp.class);
		
		//加气站
		configs.put(GasCardManager.class, GasCardManagerImp.class);
		configs.put(NetworkAddressManager.class, NetworkAddressManagerImp.class);
		
	}

	final static ServiceLoader as() {
		if (instance == null) {
			instance = new ServiceLoader();
		}
		return instance;
	}

	/**
	 * For example, the first getService(PushManager.class) finds no cached object, takes
	 * PushManagerImp.class from configs, builds it and caches it, and later calls return that same
	 * object. For an unlisted key imp is null, so the resulting NullPointerException, like any
	 * exception a constructor throws, is caught: null comes back, nothing is cached, and the next
	 * call tries again.
	 */
	final <T> T getService(Class<?> key) {
		Object obj = services.get(key);
		if (obj == null) {
			Class<?> imp = configs.get(key);
			try {
				obj = imp.newInstance();
				services.put(key, obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The cast is unchecked: a T that doesn't match the cached object fails at the caller's
		// assignment.
		return (T) obj;
	}

	/**
	 * Iterates a copy of the cache, so only instances already built are visited, and a destory
	 * that removes its own entry (InstallManagerImp) does not end the iteration.
	 */
	final Iterator<Object> getServices() {
		return new ArrayList<Object>(services.values()).iterator();
	}

	/**
	 * Drops the instances without calling destory on them. The next getService builds new ones.
	 */
	final void clear() {
		services.clear();
	}

	void remove(Class<?> key) {
		services.remove(key);
	}

}
