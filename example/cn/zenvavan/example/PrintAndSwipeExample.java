// Example: an app connects to the device service, prints a line on the lattice printer and reads a swiped card.
// Robolectric plays the Android host and the device is the stand-in of stubs/. Run: mvn -B -o test -Dtest=PrintAndSwipeExample
package cn.zenvavan.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cn.zenvavan.pos.sdk.LatticePrinter;
import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.LatticePrinterService;
import cn.zenvavan.stub.MagneticService;

/**
 * Robolectric supplies the Application and a main looper that the test drives by hand through
 * shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintAndSwipeExample {

	@Test
	public void printAndSwipe() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host: the device's service answers the SDK's bind.
		final DeviceService device = new DeviceService();
		// Makes a bind with this action and package connect to the DeviceService object, so the
		// SDK's bindService reaches the stub device.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("cn.zenvavan.action.bizservice").setPackage("cn.zenvavan.service"),
				new ComponentName("cn.zenvavan.service", "WeiposService"), device);

		// The app.
		final Weipos weipos = WeiposImpl.as();
		// A one-element array lets the anonymous listener hand the card data out; the loop below
		// polls it.
		final String[] card = new String[1];
		weipos.init(app, new Weipos.OnInitListener() {
			public void onInitOk() {
				// The printer and reader are opened only in onInitOk, once the service has
				// connected.
				LatticePrinter printer = weipos.openLatticePrinter();
				printer.printText("Thank you for your purchase", LatticePrinter.FontFamily.SONG,
						LatticePrinter.FontSize.MEDIUM, LatticePrinter.FontStyle.NORMAL);
				// The final assert expects the stub's paper to hold exactly this one text after
				// the submit.
				printer.submitPrint();

				// The reader is opened before the swipe, so the swiped data is waiting when
				// getCardDecodeData reads it.
				MagneticReader reader = weipos.openMagneticReader();
				// the customer swipes a card
				((MagneticService) device.getService("service_magnetic")).swipe("6222021234567890123=25121010000000000");
				card[0] = reader.getCardDecodeData();
			}

			public void onError(String error) {
				System.out.println("error: " + error);
			}

			public void onDestroy() {
				System.out.println("released");
			}
		});
		// The SDK connects on threads of its own and answers on the main looper.
		for (int i = 0; i < 500 && card[0] == null; i++) {
			// Waits at most 500 × 10 ms = 5 s and runs the tasks posted to the main looper on each
			// pass; it stops early once the card is set. If no card comes, card[0] stays null and
			// the last assert fails.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		LatticePrinterService printer = (LatticePrinterService) device.getService("service_lattice_print");
		System.out.println("paper: " + printer.paper);
		System.out.println("card track 2: " + card[0]);
		// Releases the SDK after the stub's paper has been fetched; the asserts then check the
		// values already read.
		weipos.destroy();
		assertEquals(Arrays.asList("Thank you for your purchase"), printer.paper);
		assertEquals("6222021234567890123=25121010000000000", card[0]);
	}
}
