package service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import band.Band;
import cn.selnorex.pedometer.activity.WelcomeActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import utils.ConfigHelper;
import utils.PublicData;

/** Phone alerts on a stand-in band: MyPushMsgService started as the app starts it, the phone's stores played by PhoneStore. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	/** The phone's SMS, MMS, call log and contacts, as one small SQLite provider. */
	public static class PhoneStore extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table sms (_id integer primary key, address text, person text, body text, date integer, type integer, read integer)");
			db.execSQL("create table mms (_id integer primary key, read integer)");
			db.execSQL("create table call_log (_id integer primary key, number text, type integer, new integer)");
			db.execSQL("create table contacts (_id integer primary key, number text, display_name text)");
			return true;
		}

		private static String table(Uri uri) {
			return uri.getAuthority().equals("com.android.contacts") ? "contacts" : uri.getAuthority();
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			if (uri.getPath().startsWith("/data/phones/filter/")) {
				where = "number = ?";
				args = new String[] { uri.getLastPathSegment() };
			}
			return db.query(table(uri), projection, where, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = db.insert(table(uri), null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.withAppendedPath(uri, String.valueOf(id));
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			int n = db.update(table(uri), values, where, args);
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private Application app;
	private Band band;
	private PhoneStore store;
	private ServiceController<MyPushMsgService> push;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
		store = Robolectric.buildContentProvider(PhoneStore.class).create().get();
		for (String authority : new String[] { "sms", "mms", "call_log", "com.android.contacts" }) {
			ShadowContentResolver.registerProviderInternal(authority, store);
		}
		add("content://com.android.contacts/data", "number", "5550101", "display_name", "Anna");
		for (String key : new String[] { "NOTI_CALLSW_ITEM_KEY", "NOTI_MISCALLSW_ITEM_KEY", "NOTI_SMSSW_ITEM_KEY", "NOTI_SOCSW_ITEM_KEY" }) {
			ConfigHelper.setSharePref(app, "setting", key, true);
		}
	}

	@After
	public void tearDown() {
		if (push != null) push.destroy();
	}

	/** Binds a band of the stand-in and starts the app: the launcher starts the alerts service. */
	private void startWithBand(String model) {
		BluetoothLeService.isConnected = false;
		band = Band.install(model);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", band.serial);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", model);
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", band.address);
		PublicData.mBindDeviceType = model;
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		push = Robolectric.buildService(MyPushMsgService.class, shadowOf(app).getNextStartedService()).create();
		idle(1000);
	}

	private void add(String uri, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		app.getContentResolver().insert(Uri.parse(uri), values);
	}

	private void sms(String from, String body) {
		add("content://sms/inbox", "address", from, "body", body, "date", System.currentTimeMillis(), "type", 1, "read", 0);
	}

	private void read(String where) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		app.getContentResolver().update(Uri.parse("content://sms/inbox"), values, where, null);
	}

	/** A TX-7 SMS frame: 6E 01 2A, the length, the text, zeros, 8F. */
	private static byte[] smsFrame(String text, int length) {
		byte[] frame = Arrays.copyOf(("xxxx" + text).getBytes(), length);
		frame[0] = 0x6E;
		frame[1] = 1;
		frame[2] = 0x2A;
		frame[3] = (byte) (length - 5);
		frame[length - 1] = (byte) 0x8F;
		return frame;
	}

	/** The service skips call states less than 500 ms (wall clock) apart. */
	private void call(int state, String number) throws InterruptedException {
		Thread.sleep(600);
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(state, number);
		idle(1000);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until cond holds (the service writes to the band 2 s after an event). */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; !cond.getAsBoolean(); i++) {
			if (i > 400) fail("timed out");
			idle(50);
			Thread.sleep(5);
		}
	}

	/** Waits until the band has received this push. */
	private void waitForPush(byte... frame) throws InterruptedException {
		waitFor(() -> band.pushes.stream().anyMatch(p -> Arrays.equals(p, frame)));
	}

	private void notification(boolean posted, String pkg) {
		MyNotificationService listener = Robolectric.setupService(MyNotificationService.class);
		StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(),
				Process.myUserHandle(), null, System.currentTimeMillis());
		if (posted) listener.onNotificationPosted(sbn);
		else listener.onNotificationRemoved(sbn);
		idle(3000);
	}

	@Test
	public void theAppStartsTheServiceWhenABandIsBound() {
		startWithBand("TX_6");
		assertEquals(0, band.pushes.size());
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", "");
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			assertNotEquals(MyPushMsgService.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void ringingShowsTheContactNameAndEndingClearsIt() throws Exception {
		startWithBand("TX_6");
		call(TelephonyManager.CALL_STATE_RINGING, "5550101");
		waitFor(() -> band.lastFrame(0xB2) != null);
		byte[] ring = band.lastFrame(0xB2);
		assertEquals(56, ring.length);
		assertEquals("Anna", new String(ring, 3, 4));
		assertEquals(0, ring[7]);

		call(TelephonyManager.CALL_STATE_OFFHOOK, null);
		waitForPush(new byte[] { 0x6E, 1, (byte) 0xB3, 2, 0x40, 0, (byte) 0x8F });
	}

	@Test
	public void aMissedCallIsCounted() throws Exception {
		startWithBand("TX_6");
		call(TelephonyManager.CALL_STATE_RINGING, "5550199");
		add("content://call_log/calls", "number", "5550199", "type", 3, "new", 1);
		call(TelephonyManager.CALL_STATE_IDLE, null);
		waitForPush(new byte[] { 0x6E, 1, (byte) 0xB3, 1, 0x02, 1, (byte) 0x8F });
	}

	@Test
	public void anSmsGoesWithSenderAndTextUnlessSwitchedOff() throws Exception {
		startWithBand("TX-7");
		sms("5550101", "Lunch at noon?");
		waitFor(() -> band.lastFrame(0x2A) != null);
		assertArrayEquals(smsFrame("Anna \u0002:Lunch at noon?", 26), band.lastFrame(0x2A));

		// Sender and text of more than 87 bytes: the first 30 bytes of the name, the text after them.
		String name = "Annabel Marguerite von Hohenstein";
		String body = "The train is late, we meet at the station at half past 6";
		add("content://com.android.contacts/data", "number", "5550102", "display_name", name);
		idle(1000);
		sms("5550102", body);
		waitFor(() -> band.lastFrame(0x2A).length == 97);
		assertArrayEquals(smsFrame(name.substring(0, 30) + " \u0002:" + body, 97), band.lastFrame(0x2A));

		ConfigHelper.setSharePref(app, "setting", "NOTI_SMSSW_ITEM_KEY", false);
		int before = band.pushes.size();
		sms("5550101", "Or at one?");
		idle(5000);
		assertEquals(before, band.pushes.size());
	}

	@Test
	public void readAndOldSmsAreNotPushed() throws Exception {
		startWithBand("TX-7");
		sms("5550101", "Lunch at noon?");
		waitFor(() -> band.pushes.size() == 1);
		idle(1000);
		sms("5550101", "Or at one?");
		waitFor(() -> band.pushes.size() == 2);
		idle(1000);
		read("body = 'Or at one?'");
		idle(5000);
		read(null);
		idle(1000);
		add("content://sms/inbox", "address", "5550101", "body", "Hi", "date", System.currentTimeMillis() - 60000, "type", 1, "read", 0);
		idle(5000);
		assertEquals(2, band.pushes.size());
	}

	@Test
	public void callsBeforeTheBandServiceIsBoundAreLeftOut() throws Exception {
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
		startWithBand("TX_6");
		call(TelephonyManager.CALL_STATE_RINGING, "5550101");
		call(TelephonyManager.CALL_STATE_IDLE, null);
		idle(2000);
		assertEquals(0, band.pushes.size());
	}

	@Test
	public void notificationsOfTwoAppsAreCountedAndRemovedOnesCountDown() throws Exception {
		startWithBand("TX_6");
		notification(true, "com.whatsapp");
		notification(true, "com.facebook.katana");
		waitForPush(new byte[] { 0x6E, 1, (byte) 0xB3, 1, 0x20, 2, (byte) 0x8F });

		notification(false, "com.whatsapp");
		notification(true, "com.facebook.katana");
		idle(3000);
		byte[] last = band.pushes.get(band.pushes.size() - 1);
		assertArrayEquals(new byte[] { 0x6E, 1, (byte) 0xB3, 1, 0x20, 2, (byte) 0x8F }, last);
		assertTrue(band.pushes.size() >= 3);
	}
}
