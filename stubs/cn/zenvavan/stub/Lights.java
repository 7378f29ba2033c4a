// Stand-in for the device's lights: the status LEDs "service_leds" and the camera's infrared (red) and white lights "service_mini_camera_light".
package cn.zenvavan.stub;

import cn.zenvavan.pos.sdk.LedLightManager;
import cn.zenvavan.service.leds.ILedlightService;
import cn.zenvavan.service.light.IMiniLightService;

public final class Lights {
	private Lights() {
	}

	/** Status LEDs; colours are masks of LedLightManager.COLOR_*. */
	public static class LedService extends ILedlightService.Stub {
		private static final int ALL = LedLightManager.COLOR_RED | LedLightManager.COLOR_GREEN
				| LedLightManager.COLOR_BLUE | LedLightManager.COLOR_YELLOW;
		/** Colours lit steadily. */
		public int lit;
		/** Colours flashing. */
		public int flashing;

		@Override
		public synchronized void setLedlightState(int color, boolean state) {
			lit = state ? lit | (color & ALL) : lit & ~color;
			flashing &= ~color;
		}

		@Override
		public synchronized boolean flash(int color, int onTime, int offTime) {
			if (color == 0 || (color & ~ALL) != 0 || onTime <= 0 || offTime < 0) return false;
			flashing |= color;
			lit &= ~color;
			return true;
		}
	}

	/** Camera lights: each status is 1 (on) or 0 (off). */
	public static class MiniLightService extends IMiniLightService.Stub {
		public int red, white;

		@Override
		public synchronized void closeRedOpenWhite() {
			red = 0;
			white = 1;
		}

		@Override
		public synchronized void openRedCloseWhite() {
			red = 1;
			white = 0;
		}

		@Override
		public synchronized void openRedAndWhite() {
			red = white = 1;
		}

		@Override
		public synchronized void closeRedAndWhite() {
			red = white = 0;
		}

		@Override
		public int getRedStutas() {
			return red;
		}

		@Override
		public void setRedStutas(int status) {
			red = status;
		}

		@Override
		public int getWhiteStutas() {
			return white;
		}

		@Override
		public void setWhiteStutas(int status) {
			white = status;
		}
	}
}
