package band;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

/**
 * Part of the band STAND-IN (see Band): Robolectric's Bluetooth adapter, which also shows the
 * powered-on band to each LE scan that starts, and ends the band and its services after each test.
 * Named in robolectric.properties (shadows=...).
 */
@Implements(BluetoothAdapter.class)
public class BandAdapterShadow extends ShadowBluetoothAdapter {

	@Implementation
	protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
		boolean started = super.startLeScan(serviceUuids, callback);
		if (started && Band.current != null) {
			Band.current.advertiseTo(callback, getLeScanCallbacks());
		}
		return started;
	}

	@Resetter
	public static void reset() {
		ShadowBluetoothAdapter.reset();
		Band.current = null;
		for (Service service : Band.served) {
			try {
				service.onDestroy(); // stops the app's BluetoothLeService timer and link
			} catch (RuntimeException e) {
				// its receivers went with the test's application
			}
		}
		Band.served.clear();
	}
}
