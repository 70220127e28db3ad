/*
 * Keeps one BLE GATT link to a device and carries framed byte commands between it and the app. A
 * connect call opens GATT, and the callbacks then chain through service discovery. They enable
 * characteristic-2 notifications by writing its config descriptor, read that descriptor back, sync
 * the clock and broadcast ACTION_GATT_SERVICES_DISCOVERED; each stage is announced as a broadcast
 * scoped to this package. Outgoing data is written to characteristic 1; long payloads are released
 * 20 bytes at a time as the device acknowledges them, and notifications also advance queued
 * multi-packet messages. Each write arms a 500 ms timer that reports a timeout or disconnect when
 * no notification comes back in time, while a bond-state receiver resumes a connection once a
 * required bond completes.
 */
package service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import utils.ConfigHelper;
import utils.Logger;
import utils.NumberUtils;
import utils.PublicData;

/**
 * Most connection flags are static and are read and written from the timer thread, the GATT
 * callbacks and handler posts without locking; only the characteristic write itself is
 * synchronized.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	/**
	 * When true, writes, connection setup and discovery wait for a bond. Only
	 * updateConnectionParams assigns it, so connect(String) and connect2 reuse whatever value the
	 * last three-argument connect left.
	 */
	private static boolean NEED_BOND_FIRST = false;
	public static boolean isConnected = false;
	public static boolean isServiceDisvered = false;
	/**
	 * Arms the reply timer: writes set it, characteristic-2 notifications clear it unless they
	 * announce transmission mode, and the timer task zeroes timeoutCount on every tick where it is
	 * false.
	 */
	public static boolean isEnable_time = false;
	/**
	 * Stamped by makeBlePair when a bond request goes out; the bond receiver only resumes the
	 * connection if bonding finishes within 15000 ms of this time.
	 */
	public static long lastConnectTime = 0;
	/**
	 * onCreate sets it 20 s in the future; each write made outside auto-sync mode sets it to the
	 * current time.
	 */
	public static long lastSendCommandTime = 0;

	/**
	 * 20 is the payload the default 23-byte BLE MTU leaves per write, and the splitting paths
	 * below cut data into pieces of this size.
	 */
	private static final int MAX_PACKET_SIZE = 20; // 单包最大尺寸
	/**
	 * Anything past this is cut: sendLargeData sends only the first 100 bytes, as a 20-byte head
	 * plus an 80-byte tail.
	 */
	private static final int MAX_CONTENT_SIZE = 100; // 大数据一次最多发送的字节数
	private final static UUID UUID_CHARACTERISTIC_1 = UUID.fromString("00008001-0000-1000-8000-00805f9b34fb");
	private final static UUID UUID_CHARACTERISTIC_2 = UUID.fromString("00008002-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * to it turns notifications on, and reading it back is the step that marks setup finished.
	 */
	private final static UUID UUID_CHARACTERISTIC_2_CONFIG_DESCRIPTOR = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private final static UUID UUID_SERVICE = UUID.fromString("00006006-0000-1000-8000-00805f9b34fb");
	/**
	 * Target address shared with the scan callback, the retry runnables and the bond receiver,
	 * which ignores bond events for any other address.
	 */
	public static String mDeviceAddress = "";

	
	public static final String ACTION_GATT_SERVICES_TIMEOUT = "cn.mfp.selnorex.pedometer.service.ACTION_GATT_TIMEOUT";
	public static final String ACTION_GATT_CONNECTED = "cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED";
	public static final String ACTION_HEART_DATA_AVAILABLE = "cn.mfp.selnorex.pedometer.service.ACTION_HEART_DATA_AVAILABLE";
	public static final String ACTION_GATT_DISCONNECTED = "cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "cn.mfp.selnorex.pedometer.service.EXTRA_DATA";
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	/**
	 * Counts timeouts since the last characteristic-2 notification longer than one byte; the timer
	 * closes GATT on the second one.
	 */
	private static int timeOutCount2 = 0;

	/**
	 * A false value is consumed by the next descriptor read, which skips one clock sync and sets
	 * it back to true.
	 */
	public static boolean NeedSynTime = true;
	/**
	 * When true, the timer fires after 12 ticks instead of 13 and broadcasts
	 * ACTION_GATT_SERVICES_TIMEOUT rather than ACTION_GATT_DISCONNECTED; every connected or
	 * disconnected callback clears it.
	 */
	public static boolean SendTimeOut = false;
	/** 表示 androind的版本号是否为4.4 or later */
	public static boolean IsOSKikat = false;
	/** 表示手机是否为s3 */
	public static boolean IsGalaxyS3 = false;

	/**
	 * One-shot flag for checkIsS3, which clears it and returns false on a matching model while it
	 * is set.
	 */
	public static boolean IsBindStep = false;

	/**
	 * Device from the last connect lookup; writeDataToCharateristic1 reopens GATT through it when
	 * the link is null, so a write in that state needs it non-null.
	 */
	public static BluetoothDevice bluetoothdevice = null;
	/**
	 * Set by the bond receiver for a device of the selected type, cleared when that same device is
	 * unbonded.
	 */
	public static BluetoothDevice lastpairedble = null;
	/**
	 * False while a sendPackets remainder is waiting, true once onCharacteristicWrite has sent it.
	 */
	public static boolean isNeedConfirm = true;

	public static boolean isL28H = false;
	public static boolean isNeedPauseSyncing = false;

	public static boolean isNeedEnableHR = true;

	/**
	 * Model codes matched case-insensitively as substrings of Build.MODEL by checkIsS3.
	 */
	public final static String[] GalaxyS3_Types = { "GT-I9300", "GT-I9305", "SGH-T999", "SGH-I747", "SCH-R530",
			"SCH-I535", "SHW-M440", "SPH-L710", "SHV-E210", "SGH-T999", "SGH-N064", "SGH-N035", "SCH-J021", "SCH-R530",
			"SCH-S960", "SCH-S968", "GT-I9308", "SCH-I939", "GT-N7100", "GT-N7105", "SCH-I605", "SCH-R950", "SGH-I317",
			"SGH-T899", "SPH-L900", "GT-N7102", "GT-N7108", "SGH-T889", "SCH-N719", "SGH-N025", "SHV-E250" };
	/**
	 * Compares the first four characters of deviceName, ignoring case, with the current type code,
	 * taken from the bound type with the selected type as fallback. Only TX_6, TX_5 and TX-7 can
	 * match; any other type returns false. deviceName needs at least four characters or
	 * subSequence throws, which is why both callers first require longer names.
	 */
	public boolean isSameType(String deviceName) {
		Log.e("BluetoothLeService", "当前绑定的10  mBindDeviceType=>"+PublicData.mBindDeviceType
				+" select=>"+PublicData.mSelectDeviceType);
		String mCurDeviceType= "";
		mCurDeviceType = PublicData.mBindDeviceType=="" ? PublicData.mSelectDeviceType : PublicData.mBindDeviceType;
		boolean typeIsSame=false;
		if (mCurDeviceType.equals("TX_6")||mCurDeviceType.equals("TX_6")) {
			typeIsSame = "TX_6".toUpperCase().equals(deviceName.toUpperCase().subSequence(0, 4));
		}
		else if (mCurDeviceType.equals("TX_5")) {
			typeIsSame = "TX_5".toUpperCase().equals(deviceName.toUpperCase().subSequence(0, 4));
		}
		else if(mCurDeviceType.equals("TX-7")){
			typeIsSame = "TX-7".toUpperCase().equals(deviceName.toUpperCase().subSequence(0, 4));
		}
		return typeIsSame;
	}

	/**
	 * Splits a command into a 20-byte write now and a 9-byte write that onCharacteristicWrite
	 * sends when the first completes. src must hold at least 29 bytes or arraycopy throws, and
	 * bytes after index 28 are never sent.
	 */
	public void sendPackets(byte[] src) {
		isNeedConfirm = false;
		cur = new byte[MAX_PACKET_SIZE];
		cur1 = new byte[9];
		System.arraycopy(src, 0, cur, 0, MAX_PACKET_SIZE);
		System.arraycopy(src, MAX_PACKET_SIZE, cur1, 0, 9);
		writeDataToCharateristic1(cur);
	}

	/**
	 * Bond state as last seen by the receiver or the connect paths; connect(String), connect2 and
	 * the delayed step after descriptor read rely on it instead of asking the system.
	 */
	private boolean isPaired = false;

	/**
	 * Hands onBind clients this same service object, so they call its methods directly in-process.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	// 根据机型和保存的固件版本号判断是否按 S3 处理
	private boolean checkIsS3() {
		// Only the first matching model is checked. For it, a set IsBindStep is consumed and gives
		// false; otherwise the result is true when the stored major version is 0 or less or the
		// minor is 15 or less. Major 2, minor 15 gives true; major 2, minor 16 gives false. With
		// nothing stored the fallback values of 2 give true. Unlisted models give false.
		boolean flag = false;
		for (int i = 0; i < GalaxyS3_Types.length; i++) {
			if (Build.MODEL.toUpperCase().contains(GalaxyS3_Types[i].toUpperCase())) {
				flag = true;

				int majorVerInt = (Integer) ConfigHelper.getSharePref(getApplicationContext(), "setting",
						"CURRENT_VER_MAJOR_ITEM", 2);
				int minorVerInt = (Integer) ConfigHelper.getSharePref(getApplicationContext(), "setting",
						"CURRENT_VER_MINOR_ITEM", 2);
				if (IsBindStep) {
					IsBindStep = false;// 用过就设置为false
					flag = false;
				} else {
					flag = (majorVerInt <= 0 || minorVerInt <= 15) ? true : false;
				}
				break;
			}
		}
		return flag;
	}

	/**
	 * Data of up to 20 bytes goes out in one write. Longer data is cut to 100 bytes: the first 20
	 * are written now and the rest waits in sendLargePacket for filterBleData to release on each
	 * acknowledgement. Example: 60 bytes give a 40-byte tail sent as 20 + 20; 130 bytes give an
	 * 80-byte tail, and bytes 100 to 129 are dropped. Null does nothing.
	 */
	public void sendLargeData(byte[] packetData) {
		if (packetData != null) {
			if (packetData.length <= MAX_PACKET_SIZE) {
				Log.d(TAG, "--->sendLargeData(): data.length <= MAX_PACKET_SIZE");
				writeDataToCharateristic1(packetData);
			} else {
				Log.d(TAG, "cur data size:" + packetData.length + " using sendLargeData ..");
				int MAXContex_size = MAX_CONTENT_SIZE;
				// Byte 2 tags the transfer; an acknowledgement must echo it in its byte 3 before
				// more of the tail is sent.
				largePacketID = packetData[2];
				if (packetData.length <= MAX_CONTENT_SIZE) {
					MAXContex_size = packetData.length;
				}
				sendLargePacket = new byte[MAXContex_size - MAX_PACKET_SIZE];
				System.arraycopy(packetData, MAX_PACKET_SIZE, sendLargePacket, 0, MAXContex_size - MAX_PACKET_SIZE);// remove head
				// Overwrites the last kept byte, so even a tail cut at 100 bytes ends with 0x8F.
				sendLargePacket[sendLargePacket.length - 1] = (byte) 0x8F;// set end pos
				byte[] sendByte = new byte[MAX_PACKET_SIZE];
				System.arraycopy(packetData, 0, sendByte, 0, MAX_PACKET_SIZE);
				// Reads byte 3 as unsigned and caps it at 95: 0xC8 is -56 signed, becomes 200 and
				// is sent as 95, while 60 is sent unchanged.
				int b3 = (sendByte[3] + 256) % 256;
				Log.d(TAG, "b3:" + b3 + " MAXContex_size:" + (MAX_CONTENT_SIZE - 5) + ">?" + (b3 > MAX_CONTENT_SIZE - 5));
				sendByte[3] = (byte) (b3 > MAX_CONTENT_SIZE - 5 ? MAX_CONTENT_SIZE - 5 : b3);

				writeDataToCharateristic1(sendByte); // send head
				Log.d(TAG, "Need send  packetData :" + NumberUtils.binaryToHexString(packetData));
				Log.d(TAG, "send first packetData :" + NumberUtils.binaryToHexString(sendByte));
				Log.d(TAG, "remain sendLargePacket data is :" + NumberUtils.binaryToHexString(sendLargePacket));
			}
		}
	}

	public void sendDataToPedometer(byte[] data) {
		sendLargeData(data);
	}

	/**
	 * Writes the array as one characteristic-1 write with no splitting or truncation.
	 */
	public void sendDataToPedometerW01(byte[] data) {
		writeDataToCharateristic1(data);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Set in onCreate and by each connect; isDevPaird and scanLeDevice dereference it, so they
	 * depend on an adapter having been found.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothManager mBluetoothManager = null;
	private Timer timer1 = null;
	/**
	 * A count above 12 times out: 13 ticks, about 6.5 s after a write.
	 */
	private final int MAXTIMEOUT = 12;
	/**
	 * Ticks since the last write. Connection stages set negative values, which only lengthen a
	 * wait already in progress, because the timer zeroes the count on any tick where isEnable_time
	 * is false.
	 */
	private int timeoutCount = 0;

	private BroadcastReceiver mbroadRec = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			Logger.i("new-test", "BroadcastReceiver.action=" + action);
			// Only bond-state changes are handled, and only while NEED_BOND_FIRST is set; the ACL
			// actions the receiver also gets do nothing here.
			if (NEED_BOND_FIRST)
				if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Log.d(TAG, "mac : " + device.getAddress() + "state change...");
					int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
					int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
							BluetoothDevice.ERROR);
					// 配对的操作 只对本地存储的设备
					if (null != mDeviceAddress) {
						if (!mDeviceAddress.equals(device.getAddress())) {
							Log.d(TAG, "not operat on current dev.");
							return;
						}

						if (device.getName() != null && device.getName().length() > 7) {
							if (isSameType(device.getName())) {
								lastpairedble = device;
							}
						}

						Log.d(TAG, "state:" + state + " prevState:" + prevState);
						// A fresh bond marks isPaired. If the bond request went out under 15 s ago
						// and GATT still exists, one second later it either reconnects if the link
						// dropped or runs discovery if it held, resuming the setup that
						// onConnectionStateChange stopped for the bond.
						if (state == BluetoothDevice.BOND_BONDED
								&& (prevState == BluetoothDevice.BOND_BONDING || prevState == BluetoothDevice.BOND_NONE)) {
							isPaired = true;

							if (System.currentTimeMillis() - lastConnectTime < 15000) {
								if (null != mBluetoothGatt)
									mHandler.postDelayed(new Runnable() {

										@Override
										public void run() {
											if (!isConnected) {
												if (null != mDeviceAddress && mDeviceAddress.length() > 10) {
													Log.d(TAG, "conntinue connect.. ,");
													connect(mDeviceAddress);
												}
											} else {
												Logger.d(
														TAG, "already connected..,not need connect,. Discoverservices.");
												mBluetoothGatt.discoverServices();
											}
										}
									}, 1000);
							}
							Log.d(TAG, "Paired");
						}

						else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {
							if (lastpairedble != null && lastpairedble.getAddress().equals(device.getAddress())) {
								lastpairedble = null;
							}
							isPaired = false;
							Log.d(TAG, "Unpaired");
						}
					}

				}

		}
	};

	// GATT 事件回调: 连接状态、服务发现、读写与通知
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		private void confirmByWriting0x03ToCharacteristic2() {
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				Log.w(TAG, "onConnectionStateChange:status ---> success");
			else
				Log.w(TAG, "onConnectionStateChange:status ---> failed");

			if (newState == BluetoothProfile.STATE_DISCONNECTED)
				Log.d(TAG, "onConnectionStateChange ---> disconnected");
			else if (newState == BluetoothProfile.STATE_CONNECTED)
				Log.d(TAG, "onConnectionStateChange ---> connected");

			Log.e(TAG, "Current Bluetooth State i:" + status + " j:" + newState);
			Log.i(TAG, "If state j equest 1 disconnected");
			Log.i(TAG, "If state j equest 2 connected");
			Log.e(TAG, "Current Bluetooth State i:" + status + " j:" + newState);

			// Any disconnect, whatever the status, clears the link flags, closes and drops the
			// GATT object and broadcasts ACTION_GATT_DISCONNECTED, so later calls see
			// mBluetoothGatt as null.
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				isConnected = false;
				isServiceDisvered = false;
				SendTimeOut = false;
				timeoutCount = -2;
				if (null != mBluetoothGatt) {
					try {
						mBluetoothGatt.disconnect();
						mBluetoothGatt.close();
						mBluetoothGatt = null;
					} catch (Exception ex2) {
					}
				}
				broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
				Logger.w(TAG, "断开Disconnected from GATT server.");
			} else if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				// 连接成功, 需要配对时先配对
				SendTimeOut = false;
				isConnected = true;
				isServiceDisvered = false;
				// Extra ticks for a timer already running: -10 before KitKat, -8 after, so a
				// pending write waits 23 or 21 ticks instead of 13.
				if (!IsOSKikat) {
					timeoutCount = -10;
				} else {
					timeoutCount = -8;
				}
				if (null != bluetoothdevice) {
					if (NEED_BOND_FIRST) {
						try {
							// A required but missing bond is requested and the handler returns
							// without discovery; the bond receiver picks the flow up again once
							// bonding completes.
							if (!isDevPaird(bluetoothdevice)) {
								makeBlePair();
								return;

							} else {
								isPaired = true;
							}
						} catch (Exception ee) {
						}
					}
				}
				// Blocks the callback thread one second before announcing the link and starting
				// discovery.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				broadcastUpdate(ACTION_GATT_CONNECTED, null);
				// The result arrives in onServicesDiscovered; if this returns false the setup
				// chain stops here.
				boolean flag = mBluetoothGatt.discoverServices();
				Logger.w(TAG, "开始to start service discovery:" + flag);
			}
			// Status 133 on disconnect schedules connect2 3 s later. The connect methods set
			// connectTimes to 1 and connect2 leaves it alone, so retries run as the count moves to
			// 2, 3 and 4: three per connect call.
			if (status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED) {
				// 连接失败重连 最大支持4次
				if (connectTimes < 4) {
					Logger.d(TAG, " repeat connect.." + connectTimes);
					connectTimes++;
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							connect2(mDeviceAddress);
						}
					}, 3000);
				}

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Logger.d(TAG, ">>>> onServicesDiscovered," + new Object[0]);
			// A failed discovery ends the chain without any broadcast.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (!IsOSKikat) {
					// -6 before KitKat, -4 after: 19 or 17 ticks if the timer is already running.
					timeoutCount = -6;
				} else {
					timeoutCount = -4;
				}
				// Pauses 200 ms on the callback thread, then writes the notification descriptor;
				// setup continues in onDescriptorWrite.
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				enableNotificationForCharacteristic2();

			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.e(TAG, "-->>BLE onCharacteristicRead------ReadCode:" + status);
			if (mBluetoothGatt == null) {
				return;
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.e(TAG, "-->>BLE onCharacteristicWrite------Write    data:"
					+ NumberUtils.bytes2HexString(characteristic.getValue()) + "Code:" + status);
			if (mBluetoothGatt == null) {
				return;
			}
			// Completion of the first sendPackets write sends the stored 9-byte remainder; cur1 is
			// cleared so later completions send nothing more.
			if (cur1 != null) {
				isNeedConfirm = true;
				Log.e(TAG, "==>>cur1 != null");
				writeDataToCharateristic1(cur1);
				cur1 = null;
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.e(TAG, "-->>BLE onCharacteristicChanged------Changed");
			if (mBluetoothGatt == null) {
				return;
			}
			byte[] value = characteristic.getValue();
			Log.d(TAG, "read notification Data:" + NumberUtils.binaryToHexString(value));
			Object[] logArgs = { characteristic.getUuid(), (value != null ? new String(value) : "NULL"),
					(value != null ? Arrays.toString(value) : "NULL") };
			Logger.d(TAG, ">>>> onCharatersticChanged: %s, %s, %s" + logArgs);
			Log.d("test-data222", "read>>>>>>>>>>>>>>>" + NumberUtils.bytes2HexString(value));
			// Only characteristic-2 notifications go through framing, acknowledgements and queues;
			// those from any other characteristic are broadcast as they are.
			if (UUID_CHARACTERISTIC_2.equals(characteristic.getUuid())) {
				if (value != null && value.length > 1) {
					// A notification longer than one byte resets the consecutive-timeout count,
					// and any notification stops the reply timer on the next lines.
					timeOutCount2 = 0;
				}
				timeoutCount = 0;
				isEnable_time = false;
				// 设备处于传输模式时继续计时等待
				if (value != null && value.length > 5 && value[0] == 110 && value[1] == 1
						&& (value[2] == 5 || value[2] == 19)) {
					// The match is bytes 110, 1, then 5 or 19 (0x6E 0x01 0x05 or 0x13).
					// timeoutCount was just zeroed, so the next silence is measured from this
					// frame.
					isEnable_time = true;
					Log.d(TAG, "current in transmission Mode, wait....");
				}
				// to deal data longger than 20 bytes
				if (lastPacket != null) {
					// A held 20-byte frame is joined with this notification and broadcast as one
					// array: 20 held bytes plus a 12-byte follow-up give 32 bytes. The message
					// queues below do not advance on this path.
					byte[] temp = new byte[value.length + MAX_PACKET_SIZE];
					System.arraycopy(lastPacket, 0, temp, 0, MAX_PACKET_SIZE);
					System.arraycopy(value, 0, temp, MAX_PACKET_SIZE, value.length);
					broadcastUpdate(ACTION_DATA_AVAILABLE, temp);
					lastPacket = null;
				} else {
					// A full 20-byte frame starting 6E 01 03, 04 or 05 is held for the next
					// notification and nothing is broadcast yet; other frames go to filterBleData.
					if (value != null & value.length == MAX_PACKET_SIZE) {
						if (value[0] == 110 && value[1] == 1 && (value[2] == 3 || value[2] == 4 || value[2] == 5)) {
							lastPacket = new byte[MAX_PACKET_SIZE];
							System.arraycopy(value, 0, lastPacket, 0, MAX_PACKET_SIZE);
							return;
						} else {
							filterBleData(value);
						}
					} else {
						lastPacket = null;
						filterBleData(value);
					}
					// Each notification sends the next packet of a message in progress: with
					// smsPacketCount 3 and smsId 0, two notifications send indexes 1 and 2 and the
					// third resets both to 0. With a count of 0 the reset branch runs and nothing
					// is sent. Index 0 is never sent from here.
					if (smsId < smsPacketCount - 1) {
						sendSmsPackages(++smsId);
					} else {
						smsId = 0;
						smsPacketCount = 0;
					}
					// Call, missed-call and missed-SMS-or-name queues follow the same rule, each
					// advancing independently on the same notification.
					if (callId < callPacketCount - 1) {
						sendCallPackages(++callId);
					} else {
						callId = 0;
						callPacketCount = 0;
					}
					if (missCallId < misCallPacketCount - 1) {
						sendMissCallPackages(++missCallId);
					} else {
						missCallId = 0;
						misCallPacketCount = 0;
					}
					if (missSmsOrNameId < missSmsOrNamePacketCount - 1) {
						sendMissSmsOrNamePackages(++missSmsOrNameId);
					} else {
						missSmsOrNameId = 0;
						missSmsOrNamePacketCount = 0;
					}
				}
			} else {
				broadcastUpdate(ACTION_DATA_AVAILABLE, value);
			}
		}

		// 设备确认后继续发送大数据的剩余部分, 否则广播收到的数据
		private void filterBleData(byte[] value) {
			// An acknowledgement is a 6-byte frame whose bytes 0, 1 and 4 are 0x6E, 0x01 and 0x05
			// and whose byte 3 equals largePacketID. Each one releases up to 20 bytes of the
			// pending tail: a 45-byte tail goes out as 20, 20 and 5 over three acknowledgements
			// and then becomes null. Any other frame, or any frame with nothing pending, is
			// broadcast as data.
			if (sendLargePacket != null && sendLargePacket.length > 0 && value.length == 6 && value[0] == 110
					&& value[1] == 1 && value[3] == largePacketID && value[4] == 5) {
				int ContexSize = MAX_PACKET_SIZE;
				if (sendLargePacket.length <= MAX_PACKET_SIZE) {
					ContexSize = sendLargePacket.length;
				}
				byte[] sendByte = new byte[ContexSize];
				System.arraycopy(sendLargePacket, 0, sendByte, 0, ContexSize);
				writeDataToCharateristic1(sendByte);
				Log.d(TAG, " continue send other bytes:  :" + NumberUtils.binaryToHexString(sendByte));
				if (sendLargePacket.length == ContexSize) {
					sendLargePacket = null;
					Log.d(TAG, " send out!");
				} else {
					// The unsent rest is copied to a fresh array so the next acknowledgement
					// starts at offset 0.
					byte[] temp = new byte[sendLargePacket.length - ContexSize];
					System.arraycopy(sendLargePacket, ContexSize, temp, 0, sendLargePacket.length - ContexSize);
					sendLargePacket = null;
					sendLargePacket = new byte[temp.length];
					System.arraycopy(temp, 0, sendLargePacket, 0, temp.length);
					Log.d(TAG, " Not send Out!   remain bytes:  :" + NumberUtils.binaryToHexString(sendLargePacket));
				}
			} else {
				broadcastUpdate(ACTION_DATA_AVAILABLE, value);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Object[] logArgs = { descriptor.getUuid(), status };
			Logger.d(TAG, ">>>> onDescriptorWrite: %s, %d" + logArgs);

			// Reads the descriptor back whatever status the write reported; setup finishes in
			// onDescriptorRead.
			gatt.readDescriptor(descriptor);
		}

		@Override
		public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
			descriptor.getValue();
			// Only the notification config descriptor completes setup, and it does so whatever
			// status the read reported.
			if (UUID_CHARACTERISTIC_2_CONFIG_DESCRIPTOR.equals(descriptor.getUuid())) {
				isServiceDisvered = true;
				Log.d(TAG, "charactertic2 found");

				// A false NeedSynTime is consumed here: this setup skips the clock write and later
				// setups sync again.
				if (NeedSynTime)
					syncTimeToDevice();
				else
					NeedSynTime = true;
				// 300ms之后配对或广播服务已发现

				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (NEED_BOND_FIRST && !isPaired) {
							makeBlePair();
						} else
							broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);

					}
				}, 300);
			}
		}
	};
	/**
	 * Current GATT link, null after any disconnect path; writeDataToCharateristic1 reopens it from
	 * bluetoothdevice when null.
	 */
	private BluetoothGatt mBluetoothGatt = null;

	/**
	 * setPackage keeps broadcasts inside this app. EXTRA_DATA is added only for non-null data, so
	 * status actions arrive without it.
	 */
	private void broadcastUpdate(final String action, final byte[] value) {

		final Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		if (null != value) {
			intent.putExtra(EXTRA_DATA, value);
		}
		sendBroadcast(intent);

	}

	/**
	 * Covers the five actions this service broadcasts plus ACTION_HEART_DATA_AVAILABLE.
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_CONNECTED);
		intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_DATA_AVAILABLE);
		intentFilter.addAction(ACTION_GATT_SERVICES_TIMEOUT);
		intentFilter.addAction(ACTION_HEART_DATA_AVAILABLE);
		return intentFilter;
	}

	// 向设备同步当前时间
	private void syncTimeToDevice() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// 11-byte frame: 6E 01 15, the year low byte then high byte, the month made 1-based from
		// Calendar's 0-based value, day, hour (0 to 23), minute, second, then the 0x8F end marker.
		// It fits one write and arms the reply timer like any other.
		byte[] data = { 0x6E, 0x01, 0x15, (byte) year, (byte) (year >> 8), (byte) (calendar.get(Calendar.MONTH) + 1),
				(byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) calendar.get(Calendar.HOUR_OF_DAY),
				(byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND), (byte) 0x8F };
		writeDataToCharateristic1(data);
	}

	/**
	 * Refreshes NEED_BOND_FIRST from the bonded list, then connects. A null or empty address
	 * instead starts a 10 s scan for the bound serial when PublicData.isBindingPedometer allows
	 * it, and returns false. True only means a GATT connection was requested or already exists for
	 * this address; progress arrives through the broadcasts.
	 */
	public boolean connect(final String address, Context mcontext, boolean isShowBindStep) {
		Log.d(TAG, "--connect(String s, Context mcontext, boolean isShowBindStep)");
		if (address == null || "".equals(address)) {
			if (PublicData.isBindingPedometer(mcontext, isShowBindStep)) {
				REG_SN = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting",
						"CURRENT_BIND_ID_ITEM", 1);
				scanLeDevice(true);
			}
			return false;
		}
		this.updateConnectionParams(address);
		boolean result = true;
		connectTimes = 1;
		if (isConnected && address.equals(mDeviceAddress)) {
			// Already linked to this address: no new GATT is opened; it requests a bond or repeats
			// the discovered broadcast.
			if (NEED_BOND_FIRST && !isDevPaird(address)) {
				makeBlePair();
				Log.d(TAG, "already connected .not paired....not need reconnect....");
			} else {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
				Log.d(TAG, "already connected&paired... Not Need reconnect");
			}
			return true;
		}
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager != null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}

		mDeviceAddress = address;
		Logger.i(TAG, "connect(final String address)=" + address);

		if (mBluetoothAdapter == null || address == null) {
			result = false;
		} else {
			// An old GATT object is disconnected and closed, and 500 ms pass on the caller's
			// thread before a new one is opened.
			if (mBluetoothGatt != null) {
				try {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
				} catch (Exception ex) {

				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.e(TAG, "==>>connect(,,)");

				mBluetoothGatt = null;
				Log.e(TAG, "mBluetoothGatt = null 3");

			}
			bluetoothdevice = null;
			// ii = 2 allows three lookups 500 ms apart: ii becomes 1, then 0, then -1, which ends
			// the loop.
			int ii = 2;
			while (true) {
				bluetoothdevice = mBluetoothAdapter.getRemoteDevice(address);

				if (--ii < 0 || null != bluetoothdevice) {
					break;
				} else {
					Log.d(TAG, "not find a  bluetooth device .................");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (bluetoothdevice == null) {
				return false;
			} else {
				// Extra ticks for a running timer: -8 before KitKat, -5 after, that is 21 or 18
				// ticks.
				if (!IsOSKikat) {
					timeoutCount = -8;
				} else {
					timeoutCount = -5;
				}
				if (null != bluetoothdevice) {
					if (NEED_BOND_FIRST) {
						try {
							if (!isDevPaird(bluetoothdevice)) {
								makeBlePair();

							} else
								Log.d(TAG, "device already paired, ");
						} catch (Exception ee) {

						}
					}
				}
				// autoConnect is true only below KitKat, where Android keeps retrying in the
				// background; from KitKat on it is one direct attempt.
				mBluetoothGatt = bluetoothdevice.connectGatt(this, !IsOSKikat, mGattCallback);
				Log.d(TAG, "SendTimeOut flag is :" + SendTimeOut);
				Logger.d(TAG, "device.getBondState==" + bluetoothdevice.getBondState());

			}

		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void onCreate() {
		super.onCreate();
		Log.d("bluetoothservice", "service create");
		lastSendCommandTime = System.currentTimeMillis() + 20 * 1000;
		// IsOSKikat selects the autoConnect mode and the negative timer offsets used by the
		// connect and callback paths.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			IsOSKikat = true;
		} else {
			IsOSKikat = false;
		}
		timeoutCount = 0;
		if (timer1 == null) {
			timer1 = new Timer();
			// 每500ms检查一次是否等待应答超时
			timer1.schedule(new TimerTask() {
				public void run() {
					if (!isEnable_time) {
						timeoutCount = 0;
					} else {
						timeoutCount++;
						Logger.w(TAG, "timeoutcount    " + timeoutCount);
						if ((IsGalaxyS3 ? timeoutCount > 14
								: timeoutCount > MAXTIMEOUT) || (SendTimeOut && timeoutCount > 11)) {
							isEnable_time = false;
							timeOutCount2++;
							Logger.d(TAG, "...................TIMEOUT....................., timoutCount2:" + timeOutCount2);
							if (SendTimeOut) {
								timeoutCount = -2;
								broadcastUpdate(ACTION_GATT_SERVICES_TIMEOUT, null);
							} else {
								timeoutCount = -2;
								broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
							}

							// 连续超时则断开并关闭连接
							if (timeOutCount2 > 1) {
								timeOutCount2 = 0;
								Logger.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>timeOutCount2 over threshold " + timeOutCount2);
								isConnected = false;
								isServiceDisvered = false;
								if (null != mBluetoothGatt) {
									try {
										mBluetoothGatt.disconnect();
										mBluetoothGatt.close();
										mBluetoothGatt = null;
									} catch (Exception ex2) {
									}
								}
							}

						}
					}
				}
			}, 0, 500);
		}
		IsGalaxyS3 = false;
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager != null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
		IntentFilter mintent = new IntentFilter();
		mintent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mintent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		mintent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		mintent.setPriority(999);
		registerReceiver(mbroadRec, mintent);

	}

	public BluetoothGattService getPedometerGattService() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID_SERVICE);
	}

	/**
	 * Same flow as the three-argument connect, except that NEED_BOND_FIRST keeps its previous
	 * value, an empty address always starts the scan, the already-linked check uses isPaired
	 * instead of the bonded list, and a bonded device sets isPaired.
	 */
	public boolean connect(String address) {
		Log.d(TAG, "--connect(String s)");
		if (address == null || "".equals(address)) {
			REG_SN = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "CURRENT_BIND_ID_ITEM", 1);
			scanLeDevice(true);
			return false;
		}
		boolean result = true;
		connectTimes = 1;
		if (isConnected && address.equals(mDeviceAddress)) {
			if (NEED_BOND_FIRST && !isPaired) {
				makeBlePair();
				Logger.d(TAG, "already connected .not paired....not need reconnect....");
			} else {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
				Logger.d(TAG, "already connected&paired... Not Need reconnect");
			}
			return true;
		}
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager != null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}

		mDeviceAddress = address;
		Logger.i(TAG, "connect(final String address)=" + address);

		if (mBluetoothAdapter == null || address == null) {
			result = false;
		} else {
			if (mBluetoothGatt != null) {
				try {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
				} catch (Exception ex) {

				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mBluetoothGatt = null;

			}
			bluetoothdevice = null;
			int ii = 2;
			while (true) {
				bluetoothdevice = mBluetoothAdapter.getRemoteDevice(address);

				if (--ii < 0 || null != bluetoothdevice) {
					break;
				} else {
					Logger.d(TAG, "not find a  bluetooth device .................");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (bluetoothdevice == null) {
				return false;
			} else {
				if (!IsOSKikat) {
					timeoutCount = -8;
				} else {
					timeoutCount = -5;
				}
				if (null != bluetoothdevice) {
					if (NEED_BOND_FIRST) {
						try {
							if (!isDevPaird(bluetoothdevice)) {
								makeBlePair();

							} else {
								// 已配对
								isPaired = true;
								Logger.d(TAG, "device already paired, ");
							}
						} catch (Exception ee) {

						}
					}
				}
				mBluetoothGatt = bluetoothdevice.connectGatt(this, !IsOSKikat, mGattCallback);
				Logger.d(TAG, "SendTimeOut flag is :" + SendTimeOut);
				Logger.d(TAG, "12   11  " + "1device.getBondState==" + bluetoothdevice.getBondState());
			}

		}
		return result;
	}

	/**
	 * Retry path after status 133. It leaves connectTimes unchanged so the retry cap holds, and
	 * for a device needing a bond it only records isPaired without requesting one.
	 */
	public boolean connect2(String address) {
		Log.d(TAG, "--connect2(String s)");
		boolean result = true;
		if (isConnected && address.equals(mDeviceAddress)) {
			if (NEED_BOND_FIRST && !isPaired) {
				makeBlePair();
			} else {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
			}
			Logger.d(TAG, "not need reconnect....");
			return true;
		}

		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager != null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
		if (address == null || "".equals(address)) {
			REG_SN = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "CURRENT_BIND_ID_ITEM", 1);
			scanLeDevice(true);
			return false;
		}
		mDeviceAddress = address;
		Logger.i(TAG, "connect(final String address)=" + address);

		if (mBluetoothAdapter == null || address == null) {
			result = false;
		} else {
			if (mBluetoothGatt != null) {
				try {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
				} catch (Exception ex) {

				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mBluetoothGatt = null;

			}
			bluetoothdevice = null;
			int ii = 2;
			while (true) {
				bluetoothdevice = mBluetoothAdapter.getRemoteDevice(address);

				if (--ii < 0 || null != bluetoothdevice) {
					break;
				} else {
					Log.d(TAG, "not find a  bluetooth device .................");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (bluetoothdevice == null) {
				return false;
			} else {
				if (!IsOSKikat) {
					timeoutCount = -8;
				} else {
					timeoutCount = -5;
				}
				if (null != bluetoothdevice) {
					if (NEED_BOND_FIRST) {
						try {
							if (!isDevPaird(bluetoothdevice)) {
								Log.d(TAG, "device not paired, ");
								isPaired = false;
							} else if (bluetoothdevice.getBondState() == BluetoothDevice.BOND_BONDING) {
								Log.d(TAG, "device not paired, ");
							} else if (bluetoothdevice.getBondState() == BluetoothDevice.BOND_BONDED) {
								isPaired = true;
								Log.d(TAG, "device already paired, ");
							}
						} catch (Exception ee) {

						}
					}
				}
				mBluetoothGatt = bluetoothdevice.connectGatt(this, !IsOSKikat, mGattCallback);
				Log.d(TAG, "SendTimeOut flag is :" + SendTimeOut);
				Logger.d(TAG, "12   11  " + "device.getBondState==" + bluetoothdevice.getBondState());
			}

		}
		return result;
	}

	/**
	 * Unregisters the receiver, stops the timer and fully closes any link; the timer is only
	 * created in onCreate, so it does not return for this instance.
	 */
	public void onDestroy() {
		Log.d(TAG, "service destroy");
		Log.d("bluetoothservice", "service destroy");
		unregisterReceiver(mbroadRec);
		if (timer1 != null) {
			timer1.cancel();
			timer1 = null;
		}
		if (mBluetoothGatt != null) {
			Log.d(TAG, "Close Bluetooth");
			real_close();
		}

	}

	/**
	 * close() has an empty body, so unbinding leaves the link, timer and receiver running.
	 */
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	private void ScanConnect() {
	}

	// 设备已在系统中配对时才需要先配对
	private void updateConnectionParams(String address) {
		// NEED_BOND_FIRST is true exactly when address is already in the system bonded list. The
		// firmware versions read here do not affect it.
		int pedometerMajorVer = 2;
		int pedometerMinorVer = 2;
		// A failed read is only printed and the defaults of 2 stay.
		try {
			pedometerMajorVer = (Integer) ConfigHelper.getSharePref(getApplicationContext(), "setting",
					"CURRENT_VER_MAJOR_ITEM", 2);
			pedometerMinorVer = (Integer) ConfigHelper.getSharePref(getApplicationContext(), "setting",
					"CURRENT_VER_MINOR_ITEM", 2);

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isDevPaird(address)) {
			NEED_BOND_FIRST = true;
		} else {
			NEED_BOND_FIRST = false;
		}
		Log.d(TAG, "need_bond_first=" + NEED_BOND_FIRST);
	}

	/**
	 * Case-insensitive address match against the adapter's bonded set; null or empty gives false.
	 */
	private boolean isDevPaird(String address) {
		boolean flag = false;
		if (null == address || address.isEmpty())
			return flag;
		Set<BluetoothDevice> pairedDeviceList = mBluetoothAdapter.getBondedDevices();
		if (null == pairedDeviceList) {
			Log.d(TAG, "pairedDeviceList is null");
			return flag;
		}
		for (BluetoothDevice dev : pairedDeviceList) {
			if (dev.getAddress().toUpperCase().equals(address.toUpperCase())) {
				Log.d(TAG, "isDevaddr Paired : True");
				flag = true;
				return flag;
			}
		}
		return flag;
	}

	/**
	 * Exact-case address match, unlike the String overload; a null device gives false.
	 */
	private boolean isDevPaird(BluetoothDevice dev) {
		boolean flag = false;
		if (null == dev)
			return flag;
		Set<BluetoothDevice> pairedDeviceList = mBluetoothAdapter.getBondedDevices();
		if (null == pairedDeviceList) {
			Logger.d(TAG, "pairedDeviceList is null");
			return flag;
		}
		for (BluetoothDevice dev_other : pairedDeviceList) {
			if (dev_other.getAddress().equals(dev.getAddress())) {
				flag = true;
				Logger.d(TAG, "isDevPaired : True");
				return flag;
			}
		}
		Log.d(TAG, "isDevPaired : True");
		return flag;
	}

	/**
	 * Acts only when NEED_BOND_FIRST is set, a device is known and it is not yet bonded. Sending
	 * the bond request stamps lastConnectTime, opening the 15 s window in which the bond receiver
	 * resumes the connection. Exceptions are swallowed and leave the state as it was.
	 */
	private void makeBlePair() {
		if (null != bluetoothdevice) {
			if (NEED_BOND_FIRST) {
				try {
					if (!isDevPaird(bluetoothdevice)) {
						Logger.d(TAG, "not paired... exec paire Proc.");
						isPaired = false;
						try {
							bluetoothdevice.setPairingConfirmation(false);
						} catch (SecurityException e) {
							// Needs BLUETOOTH_PRIVILEGED, which this app lacks; the bond request still goes out.
						}
						bluetoothdevice.createBond();
						lastConnectTime = System.currentTimeMillis();
					}
				} catch (Exception ee) {

				}
			}
		}
	}

	public void close() {

	}

	/**
	 * Drops the link but leaves the timer thread alive and idle, so later writes are still timed;
	 * real_close below cancels the timer too, after which writes are no longer timed out.
	 */
	public void disconnect() {
		Log.e(TAG, "断开蓝牙连接1");
		isConnected = false;
		isServiceDisvered = false;
		if (null != timer1) {
			timeoutCount = 0;
			timeOutCount2 = 0;
			isEnable_time = false;
		}
		if (null != mBluetoothGatt) {
			try {
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			} catch (Exception ex2) {
			}
		}
	}

	public void real_close() {
		Log.e(TAG, "断开蓝牙连接2");
		isConnected = false;
		isServiceDisvered = false;
		if (null != timer1) {
			timer1.cancel();
			timer1 = null;
		}
		if (null != mBluetoothGatt) {
			try {
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			} catch (Exception ex2) {
			}
		}

	}

	/**
	 * Unsent tail of a large transfer, non-null from sendLargeData until the acknowledgement that
	 * releases its last piece; a new sendLargeData replaces it.
	 */
	private byte[] sendLargePacket = null;
	/**
	 * Byte 2 of the current large transfer, expected in byte 3 of each acknowledgement.
	 */
	private byte largePacketID = 0;

	/**
	 * Routes notifications locally, then writes the config descriptor that makes the device send
	 * them. A missing service, characteristic or descriptor throws into the empty catch and setup
	 * stops with no broadcast.
	 */
	private void enableNotificationForCharacteristic2() {
		if (mBluetoothGatt == null) {
			return;
		}
		try {
			BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID_SERVICE)
					.getCharacteristic(UUID_CHARACTERISTIC_2);

			mBluetoothGatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(UUID_CHARACTERISTIC_2_CONFIG_DESCRIPTOR);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		} catch (Exception ex) {
		}
	}

	// 将数据写入 characteristic1, 需要配对时先配对
	public void writeDataToCharateristic1(byte[] src) {
		// Null src is ignored. When a bond is required and absent, the data is dropped, not
		// queued, after a bond request.
		if (src != null) {
			if (null != bluetoothdevice) {
				if (NEED_BOND_FIRST) {
					try {
						if (!isDevPaird(bluetoothdevice)) {
							makeBlePair();
							return;
						}
					} catch (Exception ee) {

					}
				}
			}
			if (NEED_BOND_FIRST && !isDevPaird(mDeviceAddress)) {
				Log.d(TAG, "pair first..madr:" + mDeviceAddress);
				return;
			}
			Log.d("test-data222", "send: " + NumberUtils.binaryToHexString(src));
			// Writes made in auto-sync mode leave lastSendCommandTime unchanged.
			if (!SynBlueToothDataService.isInAutoSynMode) {
				lastSendCommandTime = System.currentTimeMillis();
			}
			// With no link it opens one from bluetoothdevice, which must then be non-null.
			if (mBluetoothGatt == null) {
				mBluetoothGatt = bluetoothdevice.connectGatt(this, !IsOSKikat, mGattCallback);
			}
			if (mBluetoothGatt != null) {
				// 开始应答超时计时
				isEnable_time = true;
				timeoutCount = 0;
				Logger.d(TAG, ">>>> write data to characteristic1..." + new Object[0]);
				// Writers in this service are serialized on the service object. Lookup or write
				// failures are swallowed while the reply timer stays armed, so silence is still
				// reported.
				synchronized (this) {
					BluetoothGattCharacteristic characteristic = null;
					try {
						Log.v(TAG, "-writeCharacteristic--->>>1");
						characteristic = mBluetoothGatt.getService(UUID_SERVICE)
								.getCharacteristic(UUID_CHARACTERISTIC_1);
						characteristic.setValue(src);

					} catch (Exception e) {
					}
					try {
						Log.v(TAG, "-writeCharacteristic--->>>" + "11");
						boolean flag = mBluetoothGatt.writeCharacteristic(characteristic);
						Log.d(TAG, "******************************** write ! succeed ? " + flag);
					} catch (Exception e) {
					}

				}
			}
		}
	}

	/**
	 * Built without a Looper argument, so it posts to the looper of the thread that creates the
	 * service, normally the main thread; retry, delayed-discovery, scan-stop and scan-connect
	 * runnables run there.
	 */
	private Handler mHandler = new Handler() {

	};
	/**
	 * Bound serial read before scanning; onLeScan matches device names against its tail.
	 */
	private String REG_SN = "";

	/**
	 * Starting schedules a stop 10 s later, which still runs if a match stopped the scan earlier.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mHandler.postDelayed(new Runnable() {

				@SuppressLint("NewApi")
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}, 10000);

			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@SuppressLint("NewApi")
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

			// An exception ends handling of that one scan result only.
			try {
				String devname = device.getName();
				Logger.i(TAG, "device.getUuids=" + device.getUuids());
				Logger.i(TAG, "device.getdevice=" + device.getName());
				Logger.i(TAG, "device.getAddress=" + device.getAddress());
				// 按绑定序列号的末尾匹配设备名

				if (REG_SN.length() >= 20) {
					if (devname != null && devname.length() > 8) {
						if (isSameType(devname)) {
							// Needs the same type and a tail match: REG_SN from index 15 must
							// equal the name's last 5 characters, or from index 16 its last 4.
							// Only a 20-character serial can match, because a longer one leaves a
							// suffix longer than 5 or 4 characters.
							if (REG_SN.toUpperCase().substring(15)
									.equals(devname.toUpperCase().substring(devname.length() - 5))
									|| REG_SN.toUpperCase().substring(16)
											.equals(devname.toUpperCase().substring(devname.length() - 4))) {
								// The found address is saved under MAC_KEY, scanning stops, and
								// connect(String) runs 1 s later on the handler.
								mDeviceAddress = device.getAddress();
								Logger.d(TAG, ">>>>>>>>>>>>3333" + mDeviceAddress);
								ConfigHelper.setSharePref(getApplicationContext(), "setting", "MAC_KEY", mDeviceAddress);
								scanLeDevice(false);
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										connect(mDeviceAddress);
									}
								}, 1000);
							}
						}
					}
				}
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Set to 1 by both connect methods; each status-133 retry adds one until it reaches 4.
	 */
	private int connectTimes = 0;
	/**
	 * First 20 bytes of a notification that spans two; non-null only until the next
	 * characteristic-2 notification.
	 */
	private byte[] lastPacket = null;
	
	/**
	 * Each queue holds pre-split frames, its id the index last sent and its count the number of
	 * frames; onCharacteristicChanged sends index id + 1 on each notification while id < count -
	 * 1.
	 */
	byte [][]smsPackets; //分包
	int smsId=0;		//id
	int smsPacketCount = 0;
	// call income
	byte [][]callPackets;
	int callId=0;
	int callPacketCount = 0;
	// miss call
	byte [][]missCallPackets;
	int missCallId=0;
	int misCallPacketCount = 0;
	byte [][]missSmsOrNamePackets;
	int missSmsOrNameId=0;
	int missSmsOrNamePacketCount = 0;

	/**
	 * smsPackets must be non-null and hold this index; the other three senders need the same of
	 * their arrays.
	 */
	public void sendSmsPackages(int smsId){
		writeDataToCharateristic1(smsPackets[smsId]);

	}

	public void sendCallPackages(int callId){
		writeDataToCharateristic1(callPackets[callId]);
	}

	public void sendMissCallPackages(int missCallId){
		writeDataToCharateristic1(missCallPackets[missCallId]);
	}

	public void sendMissSmsOrNamePackages(int missSmsOrNameId){
		writeDataToCharateristic1(missSmsOrNamePackets[missSmsOrNameId]);
	}

	/**
	 * cur keeps the first 20 bytes of the last sendPackets call; cur1 holds its 9-byte remainder
	 * until the write callback sends it.
	 */
	byte [] cur=null;
	byte [] cur1=null;

}
