// Stand-in for the host's part in connecting an app to the device service: registers a DeviceService where the SDK finds it by name, runs WeiposImpl.as().init, and undoes both.
package cn.zenvavan.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.service.IWeiposService;

public final class DeviceHost {
	private DeviceHost() {
	}

	/** Registers the device, inits the SDK as an app does and returns once onInitOk has come. */
	public static Weipos connect(DeviceService device) {
		ShadowServiceManager.addBinderService("WeiposService", IWeiposService.class, device);
		final boolean[] ok = new boolean[1];
		WeiposImpl.as().init(RuntimeEnvironment.getApplication(), new Weipos.OnInitListener() {
			public void onInitOk() { ok[0] = true; }
			public void onError(String error) { }
			public void onDestroy() { }
		});
		shadowOf(Looper.getMainLooper()).idle();
		if (!ok[0])
			throw new IllegalStateException("the SDK did not connect");
		return WeiposImpl.as();
	}

	/** Destroys the SDK and takes the device away, so the next test starts afresh. */
	public static void release() {
		WeiposImpl.as().destroy();
		ReflectionHelpers.setStaticField(WeiposImpl.class, "instance", null);
		Map<String, ?> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
		services.remove("WeiposService");
		services.remove("WangposWindowService");
	}
}
