// Stand-in for the device's window service "WangposWindowService": keeps whether the floating system icon (suspend view) is shown.
package cn.zenvavan.stub;

import cn.zenvavan.service.window.IWindowService;

public class WindowService extends IWindowService.Stub {
	public volatile boolean suspendViewVisible = true;

	@Override
	public void setSuspendViewVisibility(boolean isVisible) {
		suspendViewVisible = isVisible;
	}
}
