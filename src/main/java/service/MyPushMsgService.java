package service;

import Contact.ContactUtils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.ConfigHelper;
import utils.Logger;
import utils.NumberUtils;
import utils.PublicData;

public class MyPushMsgService extends Service {
	private static final String TAG = "MyPushMsgService";
	private String deviceTypes;
	private TelephonyManager tm;
	private MyCallListener customPhoneListener;
	private boolean isSendingSms = false; // 短信正在发送中
	private List<Msginfo> smsList = null; // 未读短信缓存队列

	private String gLastCallNo = ""; // 最近一次来电号码
	private static String callingNO;
	private String gLastName = ""; // 最近一次来电姓名
	private static String CallingName;
	private static int misCallnum = 0; // 未接电话次数
	private static int unReadsmsNum = 0; // 未读短信数
	private static int subversion = 0;
	// 待发送的命令类型：0-来电，2-未接来电，5-短信，9-邮件，10-日历，11-社交，12-隐藏来电界面
	private static int sendOrderIndex = -3;
	private static final int NO_RESPOND = -3;
	private static int lastetState = 0; // 记录最新的通话状态

	private final ContentObserver mSmsMmsObserver = new SmsMmsContentObserver(); // 短信观察者

	private static String smsNO; // 短信号码
	private static String smsName; // 短信联系人
	private static String smsText; // 短信内容
	private static String smsTime; // 短信收到的时间

	private static int mailMsgCount = 0; // 邮件消息总数

	private static int calMsgCount = 0; // 日历消息总数
	private static int socMsgCount = 0; // 社交信息总数
	private static int gmailCount = 0; // gmail数量
	private static int outlookcount = 0; // outlook数量
	private static int qqmailCount = 0; // QQmail
	private static int androidCalCount = 0; // Android日历数量
	private static int gCalCount = 0; // 谷歌日历数量
	private static int qqLiteCount = 0; // qq Lite数量
	private static int qqCount = 0; // qq数量
	private static int facebCount = 0; // facebook数量
	private static int twitterCount = 0; // twitter数量
	private static int whatAppCount = 0; // what's APP数量
	private static int weixiCount = 0; // 微信数量
	private static int lineCount = 0; // Line数量
	private static int skype1Count = 0; // skype1数量
	private static int skype2Count = 0; // skype2数量
	private static int instCount = 0; // Instagram数量

	private static boolean showDebugToast = false;
	private Handler mhander = new Handler();
	private BluetoothLeService mBluetoothLeService;
	public static boolean isPushingMsg = false;
	private String mDeviceAddress = "";
	private boolean isFirstEntry = true;
	private Msginfo curMsg = new Msginfo();
	private int sendOrderType = 0;
	private boolean Needresponse = true;

	private String deviceType;
	private int isEnablesms = 0;
	private int isEnableCall = 0;
	private int isEnableMiscall = 0;
	private int isEnableemail = 0;
	private int isEnableschedule = 0;
	private int isEnablesocial = 0;
	private boolean isNeedConnect = false; // 是否需要主动连接
	private boolean mConnected = false;
	private int orderType = 1;
	private static final int AUTOSYN_INTERVAL = 60; // 自动同步的间隔（秒）
	private static long lastSyncCheckTimeStamp = 0; // 上一次检测是否要同步的时间
	private static long lastCallstateTimeStamp = 0; // 上次电话状态的改变的时间戳，避免短时间内函数被执行两次
	private Timer timer1;
	private static final int PUSH_TIME = 30 * 1000; // 推送状态保持的时长（毫秒）
	private Timer pushTimer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "-----test time stamp: 1441070630 = "
				+ NumberUtils.timeStamp2format(1441070630l));
		Log.e(TAG, "-----test time stamp: 1441070630 = "
				+ NumberUtils.utcTimeStamp2format(1441070630l) + "(urc)");
		Log.d(TAG, "MyNotiPushService  Create.............");
		lastSyncCheckTimeStamp = System.currentTimeMillis() - 50 * 1000; // 让时间提前一些
		deviceTypes = (String) ConfigHelper.getSharePref(MyPushMsgService.this,
				"setting",
				"CURRENT_BIND_DEVICE_ITEM",
				1);
		Log.w(TAG, deviceTypes + "当前用户保存的设备类型");
		if (deviceTypes.equals("TX-7")) {
			Log.d(TAG, "==>>此时同步要用L28H的协议");
			deviceType = "TX-7";
			PublicData.mBindDeviceType = deviceType;
		} else if (deviceTypes.equals("TX_5")) {
			Log.d(TAG, "==>>此时同步要用W01的协议");
			deviceType = "TX_5";
			PublicData.mBindDeviceType = deviceType;
		} else {
			Log.d(TAG, "==>>此时同步要用L28T的协议");
			deviceType = "TX_6";
			PublicData.mBindDeviceType = deviceType;
		}
		Log.e(TAG, "==>>deviceType: " + deviceType);
		smsList = new ArrayList<Msginfo>();
		getPhoneStatus();
		registerObserver();
		bindLeService();
		unReadsmsNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());

		Log.e("", "未读短信===" + unReadsmsNum);
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		customPhoneListener = new MyCallListener(this);
		tm.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		initReceiver();
		timer1 = new Timer();
		timer1.schedule(new TimerTask() {
			@Override
			public void run() {
				if (System.currentTimeMillis() - recentSetTime > 8000) {
					sendOrderIndex = NO_RESPOND;
				}
				// 判断是否要启动自动同步
				if ((Math.abs(System.currentTimeMillis()
						- BluetoothLeService.lastSendCommandTime) > 60000L) // 向设备写入数据的时间至少在60秒以前(避免写入瞬间，同时也在读写数据)
						// 与上次自动同步检测的时间至少在AUTOSYN_INTERVAL秒以上
						&& (Math.abs(System.currentTimeMillis()
								- lastSyncCheckTimeStamp) / 1000 > AUTOSYN_INTERVAL)
						&& (!PublicData.isSynningSportData)
						&& (!MyPushMsgService.isPushingMsg)
						&& (!BluetoothLeService.isNeedPauseSyncing)) {
					lastSyncCheckTimeStamp = System.currentTimeMillis();
					boolean isAwaysOn = (Boolean) ConfigHelper.getSharePref(
							PublicData.appContext2,
							"setting",
							"ALWAYS_ON_KEY", 4);
					isAwaysOn = true;

					String sn = (String) ConfigHelper.getSharePref(
							PublicData.appContext2,
							"setting",
							"CURRENT_BIND_ID_ITEM",
							1);
					boolean isBinded = true;
					if (sn == null || "".equals(sn)) {
						isBinded = false;
					}
					Log.d(TAG, "isBinded:" + isBinded);

					if (isAwaysOn && isBinded) {
						// 重启同步服务
						Log.d(TAG, "start new SynBlueData Service");
						Intent sycn_intent = new Intent(
								getApplicationContext(),
								SynBlueToothDataService.class);
						Log.d(TAG, "Stop  SynBlueData Service");
						stopService(sycn_intent);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.d(TAG, "Start  SynBlueData Service");
						startService(sycn_intent);

					} else {
						Log.d(TAG, "isBinded:" + isBinded + "  isAwaysOn:"
								+ isAwaysOn);
					}
				}

			}
		}, 1000, 1000);// 每秒检查一次
	}

	private long recentSetTime = 0;

	private void setSendIndex(int index) {
		recentSetTime = System.currentTimeMillis();
		sendOrderIndex = index;
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "MyPushMsgService--蓝牙服务Destroy");
		super.onDestroy();
		unregisterObserver();
		unReceiver();
		BluetoothLeService.isConnected = false;
		unbindService(mServiceConnection);
		if (mBluetoothLeService != null) {
			mBluetoothLeService.real_close();
		}
		unregisterReceiver(mGattUpdateReceiver);
		tm.listen(customPhoneListener, PhoneStateListener.LISTEN_NONE); // 解除监听
		timer1.cancel();
		timer1 = null;
	}

	/** 注销短信观察者 */
	private void unregisterObserver() {
		getContentResolver().unregisterContentObserver(mSmsMmsObserver);
	}

	/** 注册短信观察者 */
	private void registerObserver() {
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms"), true, mSmsMmsObserver);
	}

	/** 注册广播器 */
	private void initReceiver() {

	}

	private void unReceiver() {
	}

	/** 判断字符串是否只含字母、数字、空白及拉丁字符 */
	private boolean isAlphaNum(String value) {
		boolean matchResult = false;
		if (value == null) {
			matchResult = false;
		} else {
			Pattern p = null;
			Matcher m = null;
			p = Pattern.compile("^[À-ſ\u0000-\u007FA-Z0-9a-z\\s]+$");
			m = p.matcher(value);
			matchResult = m.matches();
		}
		return matchResult;
	}

	int mNum = 0;
	private Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	/** 获取最近30秒内的未读短信 */
	public Msginfo getSmsFromPhone() {
		Msginfo msg = null;
		try {
			msg = new Msginfo();
			ContentResolver cr = getContentResolver();
			String[] projection = new String[] { "address", "person", "body",
					"date" };
			// "type=1" 意思inbox 否则 outbox
			String where = " type = 1 and read = 0 and  date >  "
					+ (System.currentTimeMillis() - 30000);
			Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");

			if (null == cur) {
				return null;
			}

			if (cur.moveToNext()) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String number = cur
						.getString(cur.getColumnIndex("address")); // 手机号
				String name = "1";
				try {
					name = this.getContactNameByNumber(getApplicationContext(),
							number);
				} catch (Exception e) {
					e.printStackTrace();// 联系人姓名
				}
				String body = cur.getString(cur.getColumnIndex("body"));// 短信内容
				String date = sdf.format(new Date(cur.getLong(cur
						.getColumnIndex("date"))));

				msg.name = name;
				msg.phoneNo = number;
				msg.content = body;
				msg.recvTimeMs = cur.getLong(cur.getColumnIndex("date"));
				msg.contentindex = 1;
				msg.nameindex = 1;

				if (name == null) {
					msg.namePacketCount = 1;
				} else {
					if (name.getBytes().length > 57) {
						msg.namePacketCount = 2;
					} else {
						msg.namePacketCount = 1;
					}
				}

				if (body == null) {
					msg.contentPacketCount = 1;
				} else {
					if (body.getBytes().length > 57) {
						msg.contentPacketCount = 2;
					} else {
						msg.contentPacketCount = 1;
					}
				}
				cur.close();
				return msg;
			} else {
				msg = null;
				cur.close();
			}
		} catch (Exception e) {
			msg = null;
		}
		return msg;
	}

	/** 短信观察者(内部类) */
	private class SmsMmsContentObserver extends ContentObserver {
		public SmsMmsContentObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.e(TAG, "===>>回调onChange");
			if ((!PublicData.isSynningSportData)
					|| (SynBlueToothDataService.isInAutoSynMode)) {
			} else {
				return;
			}
			getPhoneStatus();
			if (isEnablesms == 0) { // 短信提醒未开启
				return;
			}
			int mNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
			Log.e(TAG, "===>>未读短信: " + mNum + ", 已存: " + unReadsmsNum);
			if (mNum < unReadsmsNum) {
				unReadsmsNum = mNum;
				Log.e(TAG, "===>>重置已存: " + unReadsmsNum);
			}

			if (mNum == unReadsmsNum) {
				return;
			}
			Msginfo msg = getSmsFromPhone();
			if (mNum > 0 && mNum > unReadsmsNum) {
				Log.e(TAG, "===>>新短信: " + msg);
				if (isSendingSms) {
					smsList.add(msg);
					Log.e(TAG, "===>>正在发送短信， 存入队列: " + msg);
					unReadsmsNum = mNum;
				}
				isSendingSms = true;
				MyPushMsgService.isPushingMsg = true;
				Log.e(TAG, "==>>isPushingMsg:5 " + isPushingMsg);
				if (pushTimer != null) {
					pushTimer.cancel();
				}
				pushTimer = new Timer();
				pushTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						MyPushMsgService.isPushingMsg = false;
						isSendingSms = false;
						Log.e(TAG, "===>>短信全发送完");
					}
				}, PUSH_TIME);
				MyPushMsgService.this.curMsg = getSmsFromPhone();
				if (showDebugToast == true) {
					Toast.makeText(getApplicationContext(),
							"  新短信数：" + mNum + "," + curMsg.content,
							Toast.LENGTH_LONG).show();
				}
				sendOrderType = 2;
				setSendIndex(5);
				if (mBluetoothLeService != null) {
					isNeedConnect = true;
					Needresponse = true;
					mDeviceAddress = (String) ConfigHelper.getSharePref(
							getApplicationContext(), "setting",
							"MAC_KEY",
							1);
					Logger.i(TAG, "mac7=" + mDeviceAddress);
					mBluetoothLeService.NeedSynTime = false;
					if (mBluetoothLeService.isConnected) {
						Log.d(TAG, "already connected ...");
						sendOrderToDevice(sendOrderIndex);
						isPushingMsg = true;
					} else {
						Log.d(TAG, "need connected ...");
						mBluetoothLeService.NeedSynTime = false;
						mBluetoothLeService.connect(mDeviceAddress,
								getApplicationContext(), false);
					}
				}
			} else if (mNum < unReadsmsNum) {
				if (showDebugToast == true) {
					Toast.makeText(getApplicationContext(),
							"未读短信数：" + mNum, Toast.LENGTH_SHORT).show();
				}
			}
			Log.e(TAG, "===>>发完一条，未读短信: " + mNum + ", 已存: " + unReadsmsNum);

			unReadsmsNum = mNum;
			super.onChange(selfChange);
		}
	}

	/** 更新邮件、日历和社交的总消息数 */
	private void refreshMsgCount() {
		mailMsgCount = gmailCount + outlookcount + qqmailCount;
		calMsgCount = androidCalCount + gCalCount;
		socMsgCount = qqLiteCount + qqCount + facebCount + twitterCount
				+ lineCount + whatAppCount + weixiCount + skype1Count
				+ skype2Count + instCount;
	}

	// 广播接收，来最新的notification
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ((PublicData.isSynningSportData)
					&& (!SynBlueToothDataService.isInAutoSynMode)) {
				return;
			}
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);

			if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "Connected......................");
				mConnected = true;
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				Log.d(TAG, "DisConnected......................");
				mConnected = false;
				// 断开后重新连接设备
				Log.d(TAG, "need connected ...");

				mDeviceAddress = (String) ConfigHelper.getSharePref(
						getApplicationContext(),
						"setting",
						"MAC_KEY", 1);
				Logger.i(TAG, "mac2=" + mDeviceAddress);
				mBluetoothLeService.connect(mDeviceAddress,
						getApplicationContext(), false);
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				Log.d(TAG, "DISCOVERD......................");
				Log.d(TAG, "<<==isNeedConnect:" + isNeedConnect);
				if (isNeedConnect) {
					isNeedConnect = false;
					isPushingMsg = true;
					sendOrderToDevice(sendOrderIndex);
				}
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				if (Needresponse == false) {
					Log.d(TAG, "--Not Need Response");
					return;
				}
				byte[] data = intent
						.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(data));

				parseBytesArray(data);
			}

			else if (intent.getAction().equals(
					"com.selnorex.new_notification_mfp")) {
				String event = intent.getStringExtra("event");
				if (event != null) {
					Log.d("new-test3", "get event :" + event);

					if (event.toLowerCase().contains("com.google.android.gm")) {
						gmailCount += 1;
						setSendIndex(9);
					} else if (event.contains("com.outlook.Z7")) {
						outlookcount += 1;
						setSendIndex(9);
					} else if (event.toLowerCase().contains(
							"com.tencent.androidqqmail")) {
						qqmailCount += 1;
						setSendIndex(9);
					} else if (event.toLowerCase().contains(
							"com.android.calendar")
							|| event.toLowerCase().contains(
									"com.bbk.calendar")
							|| event.toLowerCase().contains("com.htc.calendar")) {
						androidCalCount += 1;
						setSendIndex(10);
					} else if (event.toLowerCase().contains(
							"com.google.android.calendar")) {
						gCalCount += 1;
						setSendIndex(10);
					} else if (event.toLowerCase()
							.contains("com.tencent.qqlite")) {
						qqLiteCount += 1;
						setSendIndex(11);
					} else if (event.toLowerCase().contains("com.tencent.mobileqq")) {
						qqCount += 1;
						setSendIndex(11);
					} else if (event.toLowerCase()
							.contains("com.facebook.katana")
							|| event.toLowerCase().contains(
									"com.facebook.orca")) {
						facebCount += 1;
						setSendIndex(11);
					} else if (event.toLowerCase().contains("com.twitter.android")) {
						twitterCount += 1;
						setSendIndex(11);
					} else if (event.toLowerCase().contains("com.whatsapp")) {
						whatAppCount += 1;
						setSendIndex(11);
					} else if (event.toLowerCase().contains("com.tencent.mm")) {
						weixiCount += 1;
						setSendIndex(11);
					} else if (event.toLowerCase().contains(
							"jp.naver.line.android")) {
						lineCount += 1;
						setSendIndex(11);
					} else if (event.toLowerCase().contains(
							"com.skype.android.verizon")) {
						skype1Count += 1;
						setSendIndex(11);
					} else if (event.toLowerCase().contains("com.skype.polaris")
							|| event.toLowerCase().contains("com.skype.rover")) {
						skype2Count += 1;
						setSendIndex(11);
					} else if (event.toLowerCase().contains(
							"com.instagram.android")) {
						instCount += 1;
						setSendIndex(11);
					}
					if (sendOrderIndex >= -1) {
						sendOrderType = 3;
						refreshMsgCount();
						Log.d("new-test3", "add noti:  :" + event
								+ ":sendindex :" + sendOrderIndex);
						boolean is_email_on = false;
						boolean is_soc_on = false;
						boolean is_cal_on = false;
						try {
							is_email_on = (Boolean) ConfigHelper
									.getSharePref(getApplicationContext(),
											"setting",
											"NOTI_EMAILSW_ITEM_KEY",
											4);
							is_soc_on = (Boolean) ConfigHelper.getSharePref(
									getApplicationContext(),
									"setting",
									"NOTI_SOCSW_ITEM_KEY",
									4);
							is_cal_on = (Boolean) ConfigHelper.getSharePref(
									getApplicationContext(),
									"setting",
									"NOTI_CALSW_ITEM_KEY",
									4);
							Log.i(TAG, "===>>is_email: " + is_email_on
									+ ", is_soc_on: " + is_soc_on
									+ ", is_cal_on: " + is_cal_on);
						} catch (Exception e) {

						}
						// 只推送已开启提醒的类型
						if ((sendOrderIndex == 9 && is_email_on)
								|| (sendOrderIndex == 10 && is_cal_on)
								|| (sendOrderIndex == 11 && is_soc_on)) {
							isNeedConnect = true;
							Needresponse = true;
							mDeviceAddress = (String) ConfigHelper.getSharePref(
									getApplicationContext(),
									"setting",
									"MAC_KEY",
									1);
							Logger.i(TAG, "mac2=" + mDeviceAddress);
							mBluetoothLeService.NeedSynTime = false;
							if (mBluetoothLeService.isConnected) {
								Log.d(TAG, "already connected ...");
								isPushingMsg = true;
								sendOrderToDevice(sendOrderIndex);
							} else {
								Log.d(TAG, "need connected ...");
								mBluetoothLeService.connect(mDeviceAddress,
										getApplicationContext(), false);
							}
						}
					}
				}
			} else if (intent.getAction().equals(
					"com.selnorex.del_notification_mfp")) {
				String event = intent.getStringExtra("event");
				if (event != null) {
					if (event.toLowerCase().contains("com.google.android.gm")) {
						gmailCount = 0;
					} else if (event.contains("com.outlook.Z7")) {
						outlookcount = 0;
					} else if (event.toLowerCase().contains(
							"com.tencent.androidqqmail")) {
						qqmailCount = 0;
					} else if (event.toLowerCase().contains(
							"com.android.calendar")
							|| event.toLowerCase().contains(
									"com.bbk.calendar")
							|| event.toLowerCase().contains("com.htc.calendar")) {
						androidCalCount = 0;
					} else if (event.toLowerCase().contains(
							"com.google.android.calendar")) {
						gCalCount = 0;
					} else if (event.toLowerCase()
							.contains("com.tencent.qqlite")) {
						qqLiteCount = 0;
					} else if (event.toLowerCase().contains("com.tencent.mobileqq")) {
						qqCount = 0;
					} else if (event.toLowerCase()
							.contains("com.facebook.katana")
							|| event.toLowerCase().contains(
									"com.facebook.orca")) {
						facebCount = 0;
					} else if (event.toLowerCase().contains("com.twitter.android")) {
						twitterCount = 0;
					} else if (event.toLowerCase().contains("com.whatsapp")) {
						whatAppCount = 0;
					} else if (event.toLowerCase().contains("com.tencent.mm")) {
						weixiCount = 0;
					} else if (event.toLowerCase().contains(
							"jp.naver.line.android")) {
						lineCount = 0;
					} else if (event.toLowerCase().contains(
							"com.skype.android.verizon")) {
						skype1Count = 0;
					} else if (event.toLowerCase().contains("com.skype.polaris")
							|| event.toLowerCase().contains("com.skype.rover")) {
						skype2Count = 0;
					} else if (event.toLowerCase().contains(
							"com.instagram.android")) {
						instCount = 0;
					}

					if (sendOrderIndex >= -1) {

						Log.d("new-test3", "add noti:  :" + event
								+ ":sendindex :" + sendOrderIndex);

						Log.d("new-test3", "remove noti: " + event);
					}
				}
			}

		}
	};

	/** 绑定蓝牙服务并注册广播 */
	public void bindLeService() {
		Intent gattServiceIntent = new Intent(getApplicationContext(),
				BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, getApplication().BIND_AUTO_CREATE);
		final IntentFilter intentfilter = BluetoothLeService
				.makeGattUpdateIntentFilter();
		intentfilter.addAction("com.selnorex.new_notification_mfp");
		intentfilter.addAction("com.selnorex.del_notification_mfp");
		registerReceiver(mGattUpdateReceiver, intentfilter);
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService(); // 获取到服务类的实例化对象
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
					+ String.valueOf(mBluetoothLeService));
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i(TAG, "Service DISCONNECT...");
		}
	};

	public void sendOrderToDevice(final int orderType) {
		Log.d(TAG, "sendorderData" + orderType);
		MyPushMsgService.isPushingMsg = true;
		if (pushTimer != null) {
			pushTimer.cancel();
		}
		pushTimer = new Timer();
		pushTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				isPushingMsg = false;
				Log.e(TAG, "isPushingMsg(miscall) false");
			}
		}, PUSH_TIME);

		mhander.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "sendorderData delay 2s");
				if (mBluetoothLeService != null) {
					byte msg[] = null;
					switch (orderType) {
					case 0:
						msg = getCallNameBytes();
						break;
					case 2:
						msg = getMisCallNameBytes();
						mNum = ContactUtils
								.UpdateUnAnsweredCalls(getApplicationContext());
						Log.e(TAG, "===>>未接来电数量：" + mNum);
						if (PublicData.mBindDeviceType.equals("TX_6")
								|| PublicData.mBindDeviceType.equals("TX_5")) {
							msg = new byte[] { 0x6e, 0x01, (byte) 0xb3, 0x01,
									0x02, (byte) mNum, (byte) 0x8f };
						}

						break;
					case 5:
						mNum = ContactUtils
								.UpdateUnreadMmsSms(getApplicationContext());
						Log.e(TAG, "==>>ContactUtils.UpdateUnreadMmsSms: "
								+ mNum);

						if (PublicData.mBindDeviceType.equals("TX-7")) {
							Log.d(TAG, "==>>此时同步要用L28H的协议");
						} else {
							if (MyPushMsgService.this.deviceTypes
									.equals("TX_5")) {
								Log.d(TAG, "==>>此时同步要用W01的协议");
							} else {
								Log.d(TAG, "==>>此时同步要用L28T的协议");
							}

						}
						if (PublicData.mBindDeviceType.equals("TX_6")) {
							Log.v(TAG, "要执行L28T" + PublicData.mBindDeviceType);
							msg = new byte[] { 0x6e, 0x01, (byte) 0xb1,
									(byte) mNum, (byte) 0x8f };
							break;
						} else if (curMsg == null) {
							// No unread SMS of the last 30 s: nothing to show.
							break;
						} else if (PublicData.mBindDeviceType.equals("TX_5")) {
							Log.v(TAG, "要执行W01" + curMsg.content);
							// W01 单独发送，不走下面的通用发送
							byte msgW01[] = new byte[59];
							msgW01[0] = 0x6e;
							msgW01[1] = 0x01;
							msgW01[2] = (byte) 0xb5;
							msgW01[3] = 0x01;
							msgW01[4] = (byte) 0x08;
							msgW01[5] = 0x01;
							msgW01[58] = (byte) 0x8f;
							byte abyte[] = null;
							try {
								abyte = curMsg.content.getBytes("utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							if (abyte.length > 52) {
								System.arraycopy(abyte, 0, msgW01, 6, 52);
							} else {
								System.arraycopy(abyte, 0, msgW01, 6, abyte.length);
							}
							mBluetoothLeService.sendDataToPedometerW01(msgW01);

							break;
						} else {
							Log.v(TAG, "要执行L28H");
							String sendName = "";
							if (curMsg.name != null && curMsg.name.length() > 0) {
								sendName = curMsg.name;
							} else {
								sendName = curMsg.phoneNo;
							}
							int num = 8 + sendName.getBytes().length
									+ curMsg.content.getBytes().length;
							if (curMsg.content.getBytes().length > 95) {
								num = 8 + sendName.getBytes().length + 95;
								Log.e(TAG, "--->msg.length > 95");
							}
							msg = new byte[num];
							msg[0] = 0x6e;
							msg[1] = 0x01;
							msg[2] = (byte) 0x2A;
							msg[3] = (byte) (num - 5);
							msg[4 + sendName.getBytes().length] = 0x20; // 名字内容与信息内容分隔符
							msg[5 + sendName.getBytes().length] = 0x02;
							msg[6 + sendName.getBytes().length] = (byte) 0x3a;
							msg[num - 1] = (byte) 0x8f;
							int nameLen = sendName.getBytes().length;
							int msgLen = curMsg.content.getBytes().length;
							if (nameLen + msgLen > 87) {
								// total msg-len is longer then 87
								if (nameLen > 30) {
									// copy first 30 name str, the separator after it and up to 57 msg str
									System.arraycopy(sendName.getBytes(), 0,
											msg, 4, 30);
									Arrays.fill(msg, 34, 7 + nameLen, (byte) 0);
									msg[34] = 0x20;
									msg[35] = 0x02;
									msg[36] = (byte) 0x3a;
									System.arraycopy(
											curMsg.content.getBytes(), 0, msg,
											37, Math.min(57, msgLen));
								} else {
									// copy name to msg bytes
									System.arraycopy(sendName.getBytes(), 0,
											msg, 4, nameLen);
									// copy (87-nmaeLen) content to msg bytes
									System.arraycopy(
											curMsg.content.getBytes(), 0, msg,
											7 + nameLen, 87 - nameLen);
								}
							} else {
								// total str-len is lower then 87
								// copy name to msg bytes
								System.arraycopy(sendName.getBytes(), 0, msg,
										4, nameLen);
								// copy content to msg bytes
								System.arraycopy(curMsg.content.getBytes(), 0,
										msg, 7 + nameLen, msgLen);
							}
							Log.e(TAG, "--->sendSize = " + msg.length);
							break;
						}

					case 9: // 邮件数量
						Log.w(TAG, "发送邮件数量" + deviceType);
						mNum = mailMsgCount;
						if (deviceType.equals("TX_5")
								|| deviceType.equals("TX_6")) {
							msg = new byte[] { 0x6e, 0x01, (byte) 0xb3, 0x01,
									0x01, (byte) mNum, (byte) 0x8f };
						} else if (deviceType.equals("TX-7")) {
							msg = new byte[] { 0x6e, 0x01, (byte) 0x1d, 0x01,
									0x01, (byte) mNum, (byte) 0x8f };
						}
						break;
					case 10: // 日历数量
						mNum = calMsgCount;
						if (deviceType.equals("TX_5")
								|| deviceType.equals("TX_6")) {
							msg = new byte[] { 0x6e, 0x01, (byte) 0xb3, 0x01,
									0x04, (byte) mNum, (byte) 0x8f };
						} else if (deviceType.equals("TX-7")) {
							msg = new byte[] { 0x6e, 0x01, (byte) 0x1d, 0x01,
									0x04, (byte) mNum, (byte) 0x8f };
						}

						break;
					case 11: // 社交消息
						mNum = socMsgCount;
						if (deviceType.equals("TX_5")
								|| deviceType.equals("TX_6")) {
							msg = new byte[] { 0x6e, 0x01, (byte) 0xb3, 0x01,
									0x20, (byte) mNum, (byte) 0x8f };
						} else if (deviceType.equals("TX-7")) {
							msg = new byte[] { 0x6e, 0x01, (byte) 0x1d, 0x01,
									0x20, (byte) mNum, (byte) 0x8f };
						}
						break;
					case 12: // 来电界面
						msg = new byte[] { 0x6e, 0x01, (byte) 0x1d, 2, 0x40, 0,
								(byte) 0x8f };
						if (deviceType.equals("TX_5")
								|| deviceType.equals("TX_6")) {
							msg = new byte[] { 0x6e, 0x01, (byte) 0xb3, 2,
									0x40, 0, (byte) 0x8f };
						}
						break;
					default:
						break;
					}

					if (msg != null) {
						mBluetoothLeService.sendDataToPedometer(msg);
						Logger.w(TAG,
								"要发送的命令是=" + NumberUtils.bytes2HexString(msg));
					}

				}
			}
		}, 2000);
	}

	/** 解析设备的应答，队列中还有短信时继续推送下一条 */
	private void parseBytesArray(byte[] parseData) {

		if (parseData.length == 6 && parseData[0] == 0x6e
				&& parseData[2] == 0x01
				&& (parseData[3] == 0x1d || parseData[3] == (byte) 0xb1 || parseData[3] == 0x2a)) {
			isSendingSms = false;
			if (smsList == null || smsList.size() == 0) {
				Log.e(TAG, "===>>队列无未发短信");
				return;
			}
			MyPushMsgService.isPushingMsg = true;
			Log.e(TAG, "===>>队列还有短信未推送，设置正在发送短信");
			if (pushTimer != null) {
				pushTimer.cancel();
			}
			pushTimer = new Timer();
			pushTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					MyPushMsgService.isPushingMsg = false;
					isSendingSms = false;
					Log.e(TAG, "===>>队列短信全发送完");
				}
			}, PUSH_TIME);
			curMsg = smsList.remove(0);
			if (showDebugToast == true) {
				Toast.makeText(getApplicationContext(),
						"  新短信数：" + mNum + "," + curMsg.content,
						Toast.LENGTH_LONG).show();
			}
			sendOrderType = 2;
			setSendIndex(5);
			if (mBluetoothLeService != null) {
				isNeedConnect = true;
				Needresponse = true;
				mDeviceAddress = (String) ConfigHelper.getSharePref(
						getApplicationContext(),
						"setting",
						"MAC_KEY", 1);
				Logger.i(TAG, "mac3=" + mDeviceAddress);
				mBluetoothLeService.NeedSynTime = false;
				if (mBluetoothLeService.isConnected) {
					Log.d(TAG, "already connected ...");

					sendOrderToDevice(sendOrderIndex);
					isPushingMsg = true;
				} else {
					Log.d(TAG, "need connected ...");
					mBluetoothLeService.NeedSynTime = false;
					mBluetoothLeService.connect(mDeviceAddress,
							getApplicationContext(), false);
				}
			}
			Log.e(TAG, "===>>发送了一条队列中的短信");
			Log.e(TAG, "===>>未读短信: " + mNum + ", 已存短信: " + unReadsmsNum);
			unReadsmsNum = ContactUtils.UpdateUnreadMmsSms(getApplicationContext());
		}
	}

	/** 获取通知提醒状态 */
	private void getPhoneStatus() {
		try {
			// 获取通知提醒状态
			isEnableCall = (Boolean) ConfigHelper.getSharePref(
					getApplicationContext(), "setting",
					"NOTI_CALLSW_ITEM_KEY", 4) ? (1)
					: (0);
			isEnableMiscall = (Boolean) ConfigHelper.getSharePref(
					getApplicationContext(), "setting",
					"NOTI_MISCALLSW_ITEM_KEY", 4) ? (1)
					: (0);
			isEnablesms = (Boolean) ConfigHelper.getSharePref(
					getApplicationContext(), "setting",
					"NOTI_SMSSW_ITEM_KEY", 4) ? (1) : (0);

			Log.d(TAG, "isEnableCall,isEnableMiscall:" + isEnableCall + ","
					+ isEnableMiscall);
		} catch (Exception e) {
			isEnableMiscall = 1;
			isEnablesms = 1;
			isEnableCall = 1;
		}
	}

	/** 获取当前设备的主版本号 */
	private int getMajorVer() {
		int ver = (Integer) ConfigHelper.getSharePref(MyPushMsgService.this,
				"setting",
				"CURRENT_VER_MAJOR_ITEM",
				2);
		return ver;
	}

	/** 解析监听电话状态(内部类) */
	class MyCallListener extends PhoneStateListener {
		private static final String TAG = "MyCallListener";
		private Context context;
		private String lastCallNo;

		public MyCallListener(Context context) {
			this.context = context;
		}

		@Override
		public void onCallStateChanged(int state, String phoneNumber) {

			Log.d(TAG, "--->onCallStateChanged()");
			if (Math.abs(System.currentTimeMillis() - lastCallstateTimeStamp) < 500) { // 电话状态短时间改变多次
				Log.d(TAG, "state change interval too fast, Skip...");
				return;
			}
			lastCallstateTimeStamp = System.currentTimeMillis();

			Log.v(TAG, "<<==CallListener call state changed : " + phoneNumber);

			if ((PublicData.isSynningSportData)
					&& (!SynBlueToothDataService.isInAutoSynMode)) {
				return;
			}
			getPhoneStatus();
			Log.d(TAG, "<<==state:" + state + "  " + lastCallNo);
			// 由响铃直接变为挂断，视为未接来电
			if (lastetState == 1 && state == 0) {
				String name = "";
				try {
					name = getContactNameByNumber(context, lastCallNo);
					Log.d(TAG, "===>>0name: " + name);
				} catch (Exception e) {
					e.printStackTrace(); // 联系人姓名
				}

				if (showDebugToast == true) {
					Toast.makeText(context, "：未接号码:" + lastCallNo + "   " + name,
							Toast.LENGTH_SHORT).show();
				}
				lastetState = state;

				if (isEnableMiscall == 1) {// 为1，设置开启未接来电提醒
					mhander.postDelayed(new Runnable() {
						public void run() {
							if (mBluetoothLeService == null) {
								Log.d(TAG, "xxxxxxxmBlueToothService is Null");
								return;
							}
							isNeedConnect = true;
							Needresponse = true;
							mDeviceAddress = (String) ConfigHelper
									.getSharePref(
											getApplicationContext(),
											"setting",
											"MAC_KEY",
											1);
							Logger.i(TAG, "mac4=" + mDeviceAddress);
							mBluetoothLeService.NeedSynTime = false;
							MyPushMsgService.this.setSendIndex(2);
							if (mBluetoothLeService.isConnected) {
								Log.d(TAG, "already connected ...");
								sendOrderToDevice(sendOrderIndex);
								isPushingMsg = true;
							} else {
								Log.d(TAG, "need connected ...");
								mBluetoothLeService.connect(mDeviceAddress,
										getApplicationContext(), false);
							}
						}
					}, 1000);
				}
			}

			lastetState = state;
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: // 挂断
				if (isFirstEntry) {
					isFirstEntry = false;
				} else {
					if (deviceType.equals("TX-7")
							|| deviceType.equals("TX_5")
							|| deviceType.equals("TX_6")) {
						hideCallingICON();
					}
				}
				Log.d(TAG, "call notification     IDLE");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK: // 摘机
				Log.d(TAG, "call notification    OOFHOK");
				if (deviceType.equals("TX-7")
						|| deviceType.equals("TX_5")
						|| deviceType.equals("TX_6")) {
					hideCallingICON();
				}
				Log.d(TAG, "<<==OFFHOOK");

				break;
			case TelephonyManager.CALL_STATE_RINGING: // 响铃
				try {
					lastCallNo = phoneNumber;
				} catch (Exception e) {
					lastCallNo = "00000000000";
				}
				String name = "";
				try {
					name = getContactNameByNumber(context, lastCallNo);
					Log.d(TAG, "===>>1name: " + name);
				} catch (Exception e) {
					e.printStackTrace(); // 联系人姓名
				}
				if (lastCallNo == null || lastCallNo.length() <= 2
						|| !lastCallNo.matches("[0-9]+"))
					lastCallNo = "00000000000";
				if (lastCallNo != null && lastCallNo.length() > 2) {

					gLastCallNo = lastCallNo;
					gLastName = name;
					boolean is_callpush = (Boolean) ConfigHelper.getSharePref(
							context, "setting",
							"NOTI_CALLSW_ITEM_KEY", 4);
					if (is_callpush == false) {
						Log.d(TAG, "call notification disable");
						return;
					}

					Log.d(TAG, "incoming call" + phoneNumber
							+ " , now connect bluetooth device..");
					gLastCallNo = lastCallNo;
					if (name != null && name.length() > 0) {
						gLastName = name;
						Log.d(TAG, "incoming name is " + gLastName);
					} else {
						name = "";
					}

					gLastName = name;
					if (mBluetoothLeService == null) {
						return;
					}
					isNeedConnect = true;
					Needresponse = true;
					mDeviceAddress = (String) ConfigHelper.getSharePref(
							getApplicationContext(),
							"setting",
							"MAC_KEY", 1);
					Logger.i(TAG, "mac5=" + mDeviceAddress);
					mBluetoothLeService.NeedSynTime = false;
					setSendIndex(0);
					if (mBluetoothLeService.isConnected) {
						Log.d(TAG, "already connected ...");
						sendOrderToDevice(sendOrderIndex);
						isPushingMsg = true;
					} else {
						Log.d(TAG, "need connected ...");
						mBluetoothLeService.connect(mDeviceAddress,
								getApplicationContext(), false);
					}

				}
				Log.d(TAG, "<<==RINGING");

				break;
			}
		}
	}

	/** 短信信息 */
	class Msginfo {
		public String name;
		public String phoneNo;
		public String content;
		public long recvTimeMs;

		public int nameindex = 1;
		public int namePacketCount = 1;

		public int contentindex = 1;
		public int contentPacketCount = 1;

		public String toString() {
			return "name: " + name + ", phoneNo: " + phoneNo + ", content: "
					+ content + ", recvTimeMs; " + recvTimeMs + "("
					+ NumberUtils.timeStamp2format(recvTimeMs / 1000l) + ")";
		}
	}

	/** 未接来电信息 */
	class UnAnsCall {
		public String name = "";
		public String callNo = "";

		public int namePacketCount = 1;
		public int nameIndex = 1;
	};

	/** 通过号码查询联系人名字 */
	private String getContactNameByNumber(Context context, String phoneNumber)
			throws Exception {
		try {

			Uri uri = Uri.parse("content://com.android.contacts/"
					+ "data/phones/filter/" + phoneNumber);
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(uri, new String[] { Phone.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String name = cursor.getString(0);
					Log.i(TAG, name);
					if (name != null) {
						cursor.close();
						return name;
					}
				}
				cursor.close();
			}
		} catch (Exception e) {

		}
		return null;
	}

	/** Bytes转换为字符串Hex */
	private String bytes2HexString(byte[] b) {
		String ret = "";
		if (b == null) {
			return ret;
		}
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}

	/** 获取来电联系人名字 */
	private byte[] getCallNameBytes() {
		Log.d(TAG, "--->getCallNameBytes()");
		String sendName = "";
		if (gLastName != null && !gLastName.equals("")
				&& gLastName.length() != 0) {
			sendName = gLastName;
		} else {
			sendName = gLastCallNo;
		}
		Log.i(TAG, "===>>gLastName: " + gLastName);
		Log.i(TAG, "===>>sendName: " + sendName);

		byte msg[] = null;
		if (PublicData.mBindDeviceType.equals("TX_6")
				|| PublicData.mBindDeviceType.equals("TX_5")) {
			msg = new byte[56];
			msg[0] = 0x6e;
			msg[1] = 0x01;
			msg[2] = (byte) 0xb2;
			int disLen = sendName.getBytes().length;
			byte[] disByte = sendName.getBytes();
			if (disLen > 52) {
				disLen = 52;

			}
			System.arraycopy(disByte, 0, msg, 3, disLen);
			msg[msg.length - 1] = (byte) 0x8f;
			mBluetoothLeService.writeDataToCharateristic1(msg);
			return null;
		} else {
			msg = new byte[sendName.getBytes().length + 5];
			msg[0] = 0x6e;
			msg[1] = 0x01;

			if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
				msg[2] = (byte) 0xb2;
				Log.e(TAG, "==>>deviceType1: " + deviceType);
			} else {
				msg[2] = 0x1c;
				Log.e(TAG, "==>>deviceType2: " + deviceType);
			}

			msg[3] = (byte) sendName.getBytes().length;
			msg[msg.length - 1] = (byte) 0x8f;
			System.arraycopy(sendName.getBytes(), 0, msg, 4,
					sendName.getBytes().length);
		}

		return msg;
	}

	/** 获取未接来电联系人名字 */
	private byte[] getMisCallNameBytes() {
		Log.d(TAG, "--->getMisCallNameBytes()");
		String sendName = "";
		if (gLastName == null || gLastName.equals("")
				|| gLastName.length() == 0) {
			sendName = gLastCallNo;
		} else {
			sendName = gLastName;
		}
		if (PublicData.mBindDeviceType.equals("TX_6")
				|| PublicData.mBindDeviceType.equals("TX_5")) {
			sendName = gLastCallNo;
		}
		Log.i(TAG, "===>>gLastName: " + gLastName);
		Log.i(TAG, "===>>sendName: " + sendName);

		byte msg[] = new byte[sendName.getBytes().length + 5];
		msg[0] = 0x6e;
		msg[1] = 0x01;
		if (PublicData.mBindDeviceType.equals("TX_6")
				|| deviceType.equals("TX_5")) {
			msg[2] = (byte) 0xb5;
		} else {
			msg[2] = (byte) 0x28;
		}
		msg[3] = (byte) sendName.getBytes().length;
		msg[msg.length - 1] = (byte) 0x8f;

		System.arraycopy(sendName.getBytes(), 0, msg, 4,
				sendName.getBytes().length);

		return msg;
	}

	/** 隐藏 来电提醒界面 */
	private void hideCallingICON() {
		Log.e(TAG, "==>>hideCallingICON");
		MyPushMsgService.isPushingMsg = true;
		Log.e(TAG, "==>>isPushingMsg:2 " + isPushingMsg);
		if (pushTimer != null) {
			pushTimer.cancel();
		}
		pushTimer = new Timer();
		pushTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				isPushingMsg = false;
				Log.e(TAG, "isPushingMsg(call) false");
			}
		}, PUSH_TIME);
		try {
			boolean is_callpush = (Boolean) ConfigHelper.getSharePref(
					getApplicationContext(), "setting",
					"NOTI_CALLSW_ITEM_KEY", 4);
			if (is_callpush == false) {
				Log.d(TAG, "call notification disable");
				return;
			}
			isNeedConnect = true;
			Needresponse = true;
			mDeviceAddress = (String) ConfigHelper.getSharePref(
					getApplicationContext(), "setting",
					"MAC_KEY", 1);
			Logger.i(TAG, "mac6=" + mDeviceAddress);
			mBluetoothLeService.NeedSynTime = false;
			setSendIndex(12);
			if (mBluetoothLeService.isConnected) {
				Log.d(TAG, "already connected ...");
				sendOrderToDevice(sendOrderIndex);
				isPushingMsg = true;
			} else {
				Log.d(TAG, "need connected ...");
				mBluetoothLeService.connect(mDeviceAddress,
						getApplicationContext(), false);
			}
		} catch (Exception e) {

		}
	}
}
