package band;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import service.BluetoothLeService;

/**
 * A STAND-IN of the pedometer band (a device, which is not rebuilt here). It plays one band of a
 * chosen model, "TX_6", "TX_5" (the L28T/W01 command family) or "TX-7" (the L28H family), on
 * Robolectric's Bluetooth shadows, so that the app's own BluetoothLeService can scan, connect
 * and talk to it under Robolectric. It answers every command frame from its own state: the
 * settings the app sends are kept in the public fields below, and the step, sleep and heart-rate
 * records a test gives it are read out and deleted as the app asks.
 *
 * Use, in a Robolectric test (robolectric.properties names band.BandAdapterShadow, which hands
 * the band's advertisement to every LE scan and ends the band after each test):
 * <pre>
 *   shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);  // Robolectric starts with it off
 *   BluetoothLeService.isConnected = false;       // the service keeps its link state in statics
 *   Band band = Band.install("TX_6");             // powered on, advertising name and serial; it also
 *                                                 // makes bindService reach a BluetoothLeService (serve)
 *   band.addSteps(epochSeconds, steps, kcal, seconds);  // records it holds; also addSleep, addHeartRate
 *   pref MAC_KEY = band.address, CURRENT_BIND_ID_ITEM = band.serial  // a band already bound
 *   ... drive the app; GATT callbacks and the band's replies run on the main looper, so let it
 *   run, in small steps while the app also waits on its own threads (HTTP):
 *   ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);   // repeated until the job is done
 *   band.stepGoal, band.heightCm, band.frames, band.lastFrame(0x12) ...   // what the app sent
 *   band.silent = true;                           // keeps the link but answers nothing
 * </pre>
 * BandTest (src/test/.../activity) shows each use.
 *
 * GATT: service 0x6006, write characteristic 0x8001, notify characteristic 0x8002 with its 0x2902
 * descriptor. Frames are 6E 01 cmd ... 8F, numbers little-endian; an ack is 6E 01 01 cmd status 8F.
 * Replies longer than 20 bytes go out as a 20-byte notification and the rest; a long frame from
 * the app (sendLargeData) is taken in 20-byte pieces, each asked for with 6E 01 01 cmd 05 8F.
 * The commands and replies of both families are in answer(); where the app's screens disagree
 * (0F and 1B of TX_6), it follows the full sync (SynDataActivity4/Three): 0F battery, 1B day
 * totals. A command it does not know is not answered; add its answer there, in the same style.
 */
public class Band {

	public static final UUID UUID_SERVICE = UUID.fromString("00006006-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_WRITE = UUID.fromString("00008001-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_NOTIFY = UUID.fromString("00008002-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** The band that is powered on, if any (read by BandAdapterShadow for scans). */
	public static Band current;
	/** Services made by serve, destroyed when the test ends (BandAdapterShadow.reset). */
	static final List<Service> served = new ArrayList<Service>();

	public final String model, serial, name, address;
	public final BluetoothDevice device;

	/** Keeps the link but answers no frame. */
	public boolean silent = false;
	/** This many connections fail next, with status 133 and the disconnected state, as on a phone. */
	public int failedConnects = 0;
	public int versionMajor = 1, versionMinor = 5;
	public String hardwareVersion = "HW-0001-0000-0000-01";
	public int battery = 80; // percent

	// What the app has set (-1 or null: never set since install or reset).
	public int sex = -1, birthYear = -1, birthMonth = -1, birthDay = -1, heightCm = -1, weight100 = -1;
	public int[] time; // year, month, day, hour, minute, second as last set
	public int stepGoal = -1, calorieGoal = -1, distanceGoal = -1, minutesGoal = -1;
	public int notifyBits = -1, displayBits = -1, brightness = -1;
	public int[] sleepWindow; // bedH, bedM, wakeH, wakeM
	public byte[] inactivity, userName;
	public boolean inSleepMode = false, manualDelete = false;
	public int remindersCleared = 0, resets = 0;

	/** Every complete frame the app wrote, in order; pushes (calls, messages, counts) also here. */
	public final List<byte[]> frames = new ArrayList<byte[]>();
	public final List<byte[]> pushes = new ArrayList<byte[]>();
	/** Records: {epoch s, steps, kcal, seconds}, {epoch s, type}, {epoch s, bpm, mode}. */
	public final List<int[]> steps = new ArrayList<int[]>();
	public final List<int[]> sleep = new ArrayList<int[]>();
	public final List<int[]> heart = new ArrayList<int[]>();

	private final boolean l28h;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic writeChar, notifyChar;
	private final BluetoothGattDescriptor cccd;
	private Link link;
	private long lastSlot = 0;
	private ByteArrayOutputStream piece; // a long frame being taken in pieces
	private int pieceTotal;
	private long clockOffset = 0; // band time minus phone time, ms

	public static Band install(String model) {
		return install(model, defaultSerial(model), "C0:FF:EE:00:00:0" + model.charAt(3));
	}

	public static Band install(String model, String serial, String address) {
		current = new Band(model, serial, address);
		serve(BluetoothLeService.class);
		return current;
	}

	/**
	 * Robolectric does not create a service that an activity binds; this creates one and hands
	 * its binder to every bindService for it, as the system would.
	 */
	public static <S extends Service> S serve(Class<S> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		S service = Robolectric.setupService(serviceClass);
		served.add(service);
		ComponentName name = new ComponentName(app, serviceClass);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, serviceClass)));
		return service;
	}

	/** 20 characters: the model's letters and digits, then zero-padded digits. */
	public static String defaultSerial(String model) {
		String code = model.replaceAll("[^A-Za-z0-9]", "");
		return String.format("%s%0" + (20 - code.length()) + "d", code, 20151 + Math.floorMod(code.hashCode(), 1000));
	}

	private Band(String model, String serial, String address) {
		this.model = model;
		this.serial = serial;
		this.address = address;
		// The app matches the first 4 characters of the name with the model and its last 5
		// with the end of the serial.
		this.name = model + "-" + serial.substring(serial.length() - 5);
		this.l28h = "TX-7".equals(model);

		service = new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		writeChar = new BluetoothGattCharacteristic(UUID_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		notifyChar = new BluetoothGattCharacteristic(UUID_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		cccd = new BluetoothGattDescriptor(UUID_CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
		notifyChar.addDescriptor(cccd);
		service.addCharacteristic(writeChar);
		service.addCharacteristic(notifyChar);

		Context context = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName(name);
		shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				accept(gatt);
			}
		});
	}

	public void addSteps(long epochSeconds, int stepCount, int kcal, int seconds) {
		steps.add(new int[] { (int) epochSeconds, stepCount, kcal, seconds });
	}

	public void addSleep(long epochSeconds, int type) {
		sleep.add(new int[] { (int) epochSeconds, type });
	}

	public void addHeartRate(long epochSeconds, int bpm) {
		heart.add(new int[] { (int) epochSeconds, bpm, 1 });
	}

	/** The last complete frame written with this command byte, or null. */
	public byte[] lastFrame(int cmd) {
		for (int i = frames.size() - 1; i >= 0; i--) {
			if ((frames.get(i)[2] & 0xFF) == cmd) {
				return frames.get(i);
			}
		}
		return null;
	}

	/** Shown to a scan that has just started, a little later, as a real band's advertising is. */
	void advertiseTo(final BluetoothAdapter.LeScanCallback callback, final java.util.Set<?> activeScans) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (current == Band.this && activeScans.contains(callback)) {
					byte[] n = name.getBytes();
					byte[] record = new byte[n.length + 2];
					record[0] = (byte) (n.length + 1);
					record[1] = 0x09; // complete local name
					System.arraycopy(n, 0, record, 2, n.length);
					callback.onLeScan(device, -60, record);
				}
			}
		}, 200);
	}

	// ---- the link ------------------------------------------------------------------------

	private void accept(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notifyChar);
		final Link l = new Link(gatt, shadow, shadow.getGattCallback());
		shadow.setGattCallback(l);
		// Connection setup is asynchronous, as on a phone.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (current == Band.this && !shadow.isClosed() && failedConnects > 0) {
					failedConnects--;
					l.app.onConnectionStateChange(gatt, 133, 0);
				} else if (current == Band.this && !shadow.isClosed()) {
					link = l;
					piece = null;
					gatt.connect();
				}
			}
		}, 100);
	}

	/** Sits between the phone's GATT and the app's callback: sees each write, and keeps the link state. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final ShadowBluetoothGatt shadow;
		final BluetoothGattCallback app;
		boolean up = false, notifying = false;

		Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
			this.gatt = gatt;
			this.shadow = shadow;
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, int newState) {
			if (newState == 2) {
				up = true;
				app.onConnectionStateChange(g, status, newState);
			} else if (up) {
				// A disconnect is reported later, and not at all once the app has closed the GATT.
				up = false;
				notifying = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!shadow.isClosed()) {
							app.onConnectionStateChange(g, status, 0);
						}
					}
				});
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (UUID_CCCD.equals(d.getUuid())) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorRead(g, d, status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
			app.onDescriptorRead(g, d, status, value);
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
			byte[] value = c.getValue();
			if (up && UUID_WRITE.equals(c.getUuid()) && value != null) {
				take(value.clone());
			}
			// The write is confirmed later, as on a phone, not from inside writeCharacteristic.
			handler.post(new Runnable() {
				@Override
				public void run() {
					app.onCharacteristicWrite(g, c, status);
				}
			});
		}
	}

	/** Sends one reply frame: 20 bytes and then the rest, each as a notification, in order. */
	private void send(final byte[] frame) {
		for (int off = 0; off < frame.length; off += 20) {
			final byte[] part = Arrays.copyOfRange(frame, off, Math.min(frame.length, off + 20));
			final Link l = link;
			long now = SystemClock.uptimeMillis();
			lastSlot = Math.max(now, lastSlot) + 10;
			handler.postAtTime(new Runnable() {
				@Override
				public void run() {
					if (l == link && l.up && l.notifying && !l.shadow.isClosed()) {
						notifyChar.setValue(part);
						l.app.onCharacteristicChanged(l.gatt, notifyChar);
					}
				}
			}, lastSlot);
		}
	}

	private void ack(int cmd, int status) {
		send(new byte[] { 0x6E, 0x01, 0x01, (byte) cmd, (byte) status, (byte) 0x8F });
	}

	/** Takes one write: a whole frame, or a piece of a long one. */
	private void take(byte[] v) {
		if (piece == null) {
			int cmd = v.length > 2 ? v[2] & 0xFF : 0;
			// A head: TX-7's 29-byte reminder clear comes whole (20 + 9, unasked); other long
			// frames give their length as byte 3 (total - 5) and come a piece per request.
			int total = (l28h && cmd == 0x05) ? 29 : v.length > 3 ? Math.min(100, (v[3] & 0xFF) + 5) : 0;
			if (v.length == 20 && (v[19] & 0xFF) != 0x8F && v[0] == 0x6E && total > 20) {
				piece = new ByteArrayOutputStream();
				piece.write(v, 0, v.length);
				pieceTotal = total;
				if (!(l28h && cmd == 0x05) && !silent) {
					ack(cmd, 0x05);
				}
				return;
			}
			frames.add(v);
			if (!silent) {
				answer(v);
			}
			return;
		}
		piece.write(v, 0, v.length);
		byte[] all = piece.toByteArray();
		if (all.length >= pieceTotal || (v[v.length - 1] & 0xFF) == 0x8F && v.length < 20) {
			piece = null;
			frames.add(all);
			if (!silent) {
				answer(all);
			}
		} else if (!(l28h && (all[2] & 0xFF) == 0x05) && !silent) {
			ack(all[2] & 0xFF, 0x05);
		}
	}

	private static int u32(byte[] f, int off) {
		return (f[off] & 0xFF) | (f[off + 1] & 0xFF) << 8 | (f[off + 2] & 0xFF) << 16 | (f[off + 3] & 0xFF) << 24;
	}

	private static void put32(byte[] f, int off, int v) {
		f[off] = (byte) v;
		f[off + 1] = (byte) (v >> 8);
		f[off + 2] = (byte) (v >> 16);
		f[off + 3] = (byte) (v >> 24);
	}

	// ---- the protocol ------------------------------------------------------------------------

	/** Answers one complete frame as the band's protocol says, for its model's command family. */
	private void answer(byte[] f) {
		if (f.length < 4 || f[0] != 0x6E) {
			return;
		}
		int cmd = f[2] & 0xFF, sub = f[3] & 0xFF;
		if (l28h) {
			switch (cmd) {
			case 0x02: version(sub, 0x05); return;
			case 0x03: sendId(0x03); return;
			case 0x0B: profile(f); ack(cmd, 0); return;
			case 0x0E: setTime(f); ack(cmd, 0); return;
			case 0x05: remindersCleared++; ack(cmd, 0); return;
			case 0x1E: goal(sub, u32(f, 4)); ack(cmd, 0); return;
			case 0x21: notifyBits = sub; ack(cmd, 0); return;
			case 0x20: sleepMode(f, 0x1B, 5); return;
			case 0x23: case 0x1A: displayBits = sub; ack(cmd, 0); return;
			case 0x08: batteryReply(); return;
			case 0x12: summary(0x0A); return;
			case 0x15: count(sub, 0x0D, 0x10); return;
			case 0x04: sportRecords(0x04, 0x04); return;
			case 0x16: sleepRecords(0x0E, 0x16); return;
			case 0x17: delete(cmd, sub); return;
			case 0x0D: personInfo(0x08); return;
			case 0x1C: case 0x28: case 0x2A: case 0x1D: pushes.add(f); ack(cmd, 0); return;
			}
		} else {
			switch (cmd) {
			case 0x03: version(sub, 0x08); return;
			case 0x04: sendId(0x04); return;
			case 0x12: profile(f); ack(cmd, 0); return;
			case 0x15: setTime(f); ack(cmd, 0); return;
			case 0x21: remindersCleared++; ack(cmd, 0); return;
			case 0x0D: stepGoal = u32(f, 3); ack(cmd, 0); return;
			case 0xA2: goal(sub, u32(f, 4)); ack(cmd, 0); return;
			case 0xB4: notifyBits = sub; ack(cmd, 0); return;
			case 0x36: sleepMode(f, 0x1E, 8); return;
			case 0x0F: batteryReply(); return;
			case 0x1B: summary(0x0F); return;
			case 0x30: count(sub, 0x12, 0x15); return;
			case 0x06: sportRecords(0x05, 0x06); return;
			case 0x31: sleepRecords(0x13, 0x31); return;
			case 0x14: personInfo(0x0B); return;
			}
		}
		switch (cmd) { // the same in both families
		case 0x0C: profile(f); ack(cmd, 0); return;
		case 0x34: displayBits = sub; ack(cmd, 0); return;
		case 0x37: brightness = sub; ack(cmd, 0); return;
		case 0x43: case 0x22: inactivity = f; ack(cmd, 0); return;
		case 0x44: case 0x49: ack(cmd, 0); return;
		case 0x47: userName = Arrays.copyOfRange(f, 3, f.length - 1); ack(cmd, 0); return;
		case 0x45: heartRecords(); return;
		case 0x32: delete(cmd, sub); return;
		case 0x11: reset(); ack(cmd, 0); return;
		case 0xB0: case 0xB1: case 0xB2: case 0xB3: case 0xB5: pushes.add(f); ack(cmd, 0); return;
		}
		// A command this band does not know is not answered.
	}

	private void version(int sub, int hwType) {
		if (sub == 0x02) {
			byte[] r = new byte[24];
			r[0] = 0x6E;
			r[1] = 0x01;
			r[2] = (byte) hwType;
			byte[] hw = hardwareVersion.getBytes();
			System.arraycopy(hw, 0, r, 3, Math.min(20, hw.length));
			r[23] = (byte) 0x8F;
			send(r);
		} else {
			send(new byte[] { 0x6E, 0x01, 0x09, (byte) versionMajor, (byte) versionMinor, (byte) 0x8F });
		}
	}

	private void sendId(int type) {
		byte[] r = new byte[24];
		r[0] = 0x6E;
		r[1] = 0x01;
		r[2] = (byte) type;
		System.arraycopy(serial.getBytes(), 0, r, 3, 20);
		r[23] = (byte) 0x8F;
		send(r);
	}

	/** sex yL yH month day heightCm wL wH (weight in kg x 100). */
	private void profile(byte[] f) {
		if (f.length < 12) {
			return;
		}
		sex = f[3] & 0xFF;
		birthYear = (f[4] & 0xFF) | (f[5] & 0xFF) << 8;
		birthMonth = f[6] & 0xFF;
		birthDay = f[7] & 0xFF;
		heightCm = f[8] & 0xFF;
		weight100 = (f[9] & 0xFF) | (f[10] & 0xFF) << 8;
	}

	private void personInfo(int type) {
		byte[] r = new byte[] { 0x6E, 0x01, (byte) type, (byte) Math.max(sex, 0), (byte) birthYear,
				(byte) (birthYear >> 8), (byte) birthMonth, (byte) birthDay, (byte) heightCm, (byte) weight100,
				(byte) (weight100 >> 8), (byte) 0x8F };
		send(r);
	}

	private void setTime(byte[] f) {
		if (f.length < 11) {
			return;
		}
		time = new int[] { (f[3] & 0xFF) | (f[4] & 0xFF) << 8, f[5], f[6], f[7], f[8], f[9] };
		Calendar c = Calendar.getInstance();
		c.set(time[0], time[1] - 1, time[2], time[3], time[4], time[5]);
		clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
	}

	/** Sub-code 0 steps (TX-7 only), 1 kcal, 2 metres, 3 active minutes. */
	private void goal(int sub, int value) {
		if (sub == 0) {
			stepGoal = value;
		} else if (sub == 1) {
			calorieGoal = value;
		} else if (sub == 2) {
			distanceGoal = value;
		} else if (sub == 3) {
			minutesGoal = value;
		}
	}

	/** 20 start sleep mode, 40 wake, 80 ask the state; else the preset window bedH bedM wakeH wakeM. */
	private void sleepMode(byte[] f, int stateType, int stateLength) {
		int cmd = f[2] & 0xFF, sub = f[3] & 0xFF;
		if (sub == 0x80 || sub == 0x20 && inSleepMode) {
			byte[] r = new byte[stateLength];
			r[0] = 0x6E;
			r[1] = 0x01;
			r[2] = (byte) (sub == 0x80 ? stateType : 0x1B);
			r[3] = (byte) (inSleepMode ? 1 : 0);
			r[stateLength - 1] = (byte) 0x8F;
			send(r);
			return;
		}
		if (sub == 0x20 || sub == 0x40) {
			inSleepMode = sub == 0x20;
		} else if (f.length >= 8) {
			sleepWindow = new int[] { f[3] & 0xFF, f[4] & 0xFF, f[5] & 0xFF, f[6] & 0xFF };
		}
		ack(cmd, 0);
	}

	/** 6E 01 00 level 8F, level in steps of 5 %. */
	private void batteryReply() {
		send(new byte[] { 0x6E, 0x01, 0x00, (byte) (battery / 5), (byte) 0x8F });
	}

	/** Today's totals from the step records: active seconds, kcal, steps, step goal. */
	private void summary(int type) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(System.currentTimeMillis() + clockOffset);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		long from = day.getTimeInMillis() / 1000L, to = from + 86400;
		int seconds = 0, kcal = 0, stepCount = 0;
		for (int[] s : steps) {
			if (s[0] >= from && s[0] < to) {
				stepCount += s[1];
				kcal += s[2];
				seconds += s[3];
			}
		}
		byte[] r = new byte[20];
		r[0] = 0x6E;
		r[1] = 0x01;
		r[2] = (byte) type;
		put32(r, 3, seconds);
		put32(r, 7, kcal);
		put32(r, 11, stepCount);
		put32(r, 15, Math.max(stepGoal, 0));
		r[19] = (byte) 0x8F;
		send(r);
	}

	/** Sub 1 step records, 2 sleep records: 6E 01 type count(4) 8F. */
	private void count(int sub, int sportType, int sleepType) {
		byte[] r = new byte[] { 0x6E, 0x01, (byte) (sub == 2 ? sleepType : sportType), 0, 0, 0, 0, (byte) 0x8F };
		put32(r, 3, sub == 2 ? sleep.size() : steps.size());
		send(r);
	}

	/** Each record as 23 bytes: type, index, time, steps, kcal, seconds; then the end ack (04 = none). */
	private void sportRecords(int type, int endCmd) {
		for (int i = 0; i < steps.size(); i++) {
			int[] s = steps.get(i);
			byte[] r = new byte[23];
			r[0] = 0x6E;
			r[1] = 0x01;
			r[2] = (byte) type;
			r[3] = (byte) i;
			put32(r, 4, s[0]);
			put32(r, 8, s[1]);
			put32(r, 12, s[2]);
			put32(r, 16, s[3]);
			r[22] = (byte) 0x8F;
			send(r);
		}
		ack(endCmd, steps.isEmpty() ? 0x04 : 0x00);
	}

	/** Each record as 9 bytes: (more follow ? 80 : 0) | type, time; then the end ack. */
	private void sleepRecords(int type, int endCmd) {
		for (int i = 0; i < sleep.size(); i++) {
			int[] s = sleep.get(i);
			byte[] r = new byte[] { 0x6E, 0x01, (byte) type, (byte) ((i < sleep.size() - 1 ? 0x80 : 0) | s[1] & 0x7F),
					0, 0, 0, 0, (byte) 0x8F };
			put32(r, 4, s[0]);
			send(r);
		}
		ack(endCmd, 0x00);
	}

	/** Each record as 12 bytes: (more follow ? 80 : 0) | mode, time, bpm, index; then the end ack. */
	private void heartRecords() {
		for (int i = 0; i < heart.size(); i++) {
			int[] h = heart.get(i);
			byte[] r = new byte[] { 0x6E, 0x01, 0x30, (byte) ((i < heart.size() - 1 ? 0x80 : 0) | h[2] & 0x7F), 0, 0,
					0, 0, (byte) h[1], (byte) i, (byte) (i >> 8), (byte) 0x8F };
			put32(r, 4, h[0]);
			send(r);
		}
		ack(0x45, 0x00);
	}

	/** Sub 1 step, 2 sleep, 5 heart-rate records; 4 switches to manual delete. */
	private void delete(int cmd, int sub) {
		if (sub == 1) {
			steps.clear();
		} else if (sub == 2) {
			sleep.clear();
		} else if (sub == 5) {
			heart.clear();
		} else if (sub == 4) {
			manualDelete = true;
		}
		ack(cmd, 0);
	}

	/** Factory reset: records and settings gone. */
	private void reset() {
		resets++;
		steps.clear();
		sleep.clear();
		heart.clear();
		sex = birthYear = birthMonth = birthDay = heightCm = weight100 = -1;
		stepGoal = calorieGoal = distanceGoal = minutesGoal = -1;
		notifyBits = displayBits = brightness = -1;
		time = null;
		sleepWindow = null;
		inactivity = userName = null;
		inSleepMode = manualDelete = false;
		clockOffset = 0;
	}
}
