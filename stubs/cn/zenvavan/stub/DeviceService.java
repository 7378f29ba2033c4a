// Stand-in for the device's system service "WeiposService": hands out the sub-service stand-ins by name, keeps the device information and records what is spoken and notified.
package cn.zenvavan.stub;

import android.app.Notification;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import cn.zenvavan.service.IWeiposService;

public class DeviceService extends IWeiposService.Stub {
	public String sn = "WP00000001";
	public String model = "WPOS-3";
	/** Texts spoken, in order. */
	public final List<String> spoken = new ArrayList<String>();
	/** Notifications shown, by id; a later one with the same id replaces the earlier. */
	public final Map<Integer, Notification> notifications = new LinkedHashMap<Integer, Notification>();
	/** The service's process died: its binder no longer answers. */
	public volatile boolean dead;
	/** Who asked to hear of this service's death. */
	private final List<DeathRecipient> watchers = new ArrayList<DeathRecipient>();

	/** The sub-services this device has, by name; each is created on its first request, and again after it died. */
	private final Map<String, Supplier<IBinder>> devices = new LinkedHashMap<String, Supplier<IBinder>>();
	private final Map<String, IBinder> started = new HashMap<String, IBinder>();

	public DeviceService() {
		devices.put("service_lattice_print", LatticePrinterService::new);
		devices.put("service_magnetic", MagneticService::new);
		devices.put("service_print", () -> new LatticePrinterService(true));
		devices.put("service_scan", ScannerService::new);
		devices.put("service_ped", PedService::new);
		devices.put("service_picc", CardServices.PiccService::new);
		devices.put("service_psam", CardServices.PsamService::new);
		devices.put("service_esam", CardServices.EsamService::new);
		devices.put("service_gascard", CardServices.GasCardService::new);
		devices.put("service_logs", LogService::new);
		devices.put("service_operation", OperationService::new);
		devices.put("service_biz", BizServices.BizService::new);
		devices.put("service_biz_invoke", BizServices.InvokeService::new);
		devices.put("service_biz_provider", BizServices.ProviderService::new);
		devices.put("service_push", BizServices.PushService::new);
		devices.put("service_authorize", BizServices.AuthorizeService::new);
		devices.put("service_leds", Lights.LedService::new);
		devices.put("service_mini_camera_light", Lights.MiniLightService::new);
		devices.put("service_install", Installers.InstallService::new);
		devices.put("service_wposinstall", Installers.WposInstallService::new);
		devices.put("service_stm32", Installers.Stm32Service::new);
		devices.put("service_sonar", Others.SonarService::new);
		devices.put("service_photograph", Others.CameraService::new);
		devices.put("service_tab_ui", Others.TabUIService::new);
		devices.put("service_networkAddress", Others.NetworkAddressService::new);
		devices.put("service_sdk_lock", Others.LockService::new);
		devices.put("service_picture", Others.DockPictureService::new);
		devices.put("service_bluebox", Others.BlueBoxService::new);
	}

	/** Takes these sub-services off the device, which then lacks them. */
	public synchronized void remove(String... names) {
		for (String name : names) {
			devices.remove(name);
			started.remove(name);
		}
	}

	/** Puts a sub-service on the device (again): it is made on its next request. */
	public synchronized void add(String name, Supplier<IBinder> device) {
		devices.put(name, device);
	}

	/** The service's process dies: whoever watches its binder hears so. */
	public synchronized void die() {
		dead = true;
		for (DeathRecipient watcher : new ArrayList<DeathRecipient>(watchers))
			watcher.binderDied();
	}

	@Override
	public synchronized IBinder getService(String name) {
		if ((!started.containsKey(name) || !started.get(name).isBinderAlive()) && devices.containsKey(name))
			started.put(name, devices.get(name).get());
		return started.get(name);
	}

	@Override
	public String getDeviceInfo() {
		try {
			return new JSONObject().put("sn", sn).put("model", model).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized void notify(int id, Notification notification) {
		notifications.put(id, notification);
	}

	@Override
	public synchronized void speech(String content) {
		spoken.add(content);
	}

	@Override
	public List<String> getSupportServiceList() {
		return new ArrayList<String>(devices.keySet());
	}

	/**
	 * android.os.Binder's linkToDeath does nothing for a local binder; this stub keeps the
	 * recipient so that die() can call its binderDied.
	 */
	@Override
	public synchronized void linkToDeath(DeathRecipient recipient, int flags) {
		watchers.add(recipient);
	}

	/**
	 * Binder's local unlinkToDeath always returns true; here it is false for a recipient that was
	 * never linked.
	 */
	@Override
	public synchronized boolean unlinkToDeath(DeathRecipient recipient, int flags) {
		return watchers.remove(recipient);
	}

	/**
	 * Returns false after die(), where Binder always gives true for a local binder.
	 */
	@Override
	public boolean isBinderAlive() {
		return !dead;
	}

	@Override
	public boolean pingBinder() {
		return !dead;
	}
}
