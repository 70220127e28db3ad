/*
 * Robolectric tests of the login path, run against AppServerStub, which is started fresh and holds
 * one registered account for each test. Each test drives WelcomeActivity into LoginActivity, types
 * or pre-stores credentials, and then checks both the started screen and the "setting" preferences
 * the login writes. Server replies arrive on worker threads, so the static waitFor and
 * waitForMessage helpers step the main looper until a condition holds. AccountsRegTest reuses
 * those helpers.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.technaxx.activity.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServerStub;
import utils.ConfigHelper;
import utils.HttpUtil;
import utils.PropertiesUtil;

@RunWith(RobolectricTestRunner.class)
public class AccountsLoginTest {

	private Context app;
	private String userId;

	@Before
	public void setUp() throws Exception {
		// The stub must be running before register, which creates the account on it and returns
		// its user id for the assertions.
		AppServerStub.start();
		app = RuntimeEnvironment.getApplication();
		userId = AppServerStub.register("anna@example.com", "secret12");
	}

	@After
	public void tearDown() {
		AppServerStub.stop();
	}

	/** Runs the main looper until cond holds (the server calls run on worker threads). */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// The check runs before every wait, so a condition that already holds returns at once;
		// after about a thousand 10 ms rounds the test fails.
		for (int i = 0; !cond.getAsBoolean(); i++) {
			if (i > 1000) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Waits for the app's one-button message and returns its text. */
	static String waitForMessage() throws InterruptedException {
		// ProgressDialog is an AlertDialog too, so the busy spinner is skipped and only the
		// message dialog that follows it is taken.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private String pref(String key) {
		return (String) ConfigHelper.getSharePref(app, "setting", key, 1);
	}

	private Intent nextStarted(Activity a) throws InterruptedException {
		// A one-element array lets the lambda store the intent it polls for, because a lambda can
		// only capture effectively final locals.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	private Activity loginFromWelcome() {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.btn_login).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so a second call would
		// not see it again.
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// The intent the welcome screen sent is passed on, so LoginActivity starts with the same
		// extras it would get on a device.
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	@Test
	public void loginWithRightPasswordOpensMainAndStoresAccount() throws Exception {
		Activity login = loginFromWelcome();
		type(login, R.id.et_email, "anna@example.com");
		type(login, R.id.et_password, "secret12");
		login.findViewById(R.id.btn_login_ok).performClick();

		Intent main = nextStarted(login);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Main is opened with an empty dateType extra, not a missing one.
		assertEquals("", main.getExtras().getString("dateType"));
		// getCommonSharePref reads through the application context, so the same "setting" file
		// holds the id that pref reads.
		assertEquals(userId, ConfigHelper.getCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", 1));
		assertEquals(userId, pref("CURRENT_REGID_ITEM"));
		assertEquals("anna@example.com", pref("CURRENT_EMAIL_ITEM1"));
		assertEquals("anna@example.com", pref("login_username_key"));
		assertEquals("secret12", pref("login_password_key"));
	}

	@Test
	public void loginWithWrongPasswordIsRefused() throws Exception {
		Activity login = loginFromWelcome();
		type(login, R.id.et_email, "anna@example.com");
		type(login, R.id.et_password, "wrong123");
		login.findViewById(R.id.btn_login_ok).performClick();

		// The refusal shows as a one-button message, and no screen is started.
		assertEquals(app.getString(R.string.login_failed), waitForMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
		// Nothing is stored on failure, so the id reads as the empty-string default of type 1.
		assertEquals("", pref("CURRENT_USERID_ITEM"));
	}

	/** A second start logs in by itself, and takes the profile and band the server holds. */
	@Test
	public void secondStartLogsInByItself() throws Exception {
		// The server URLs come from the raw server properties, so the seeding hits the same
		// endpoints the app uses.
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(app, R.raw.server);
		HttpUtil http = new HttpUtil(app);
		// The JSON value is URL-encoded whole by HttpUtil, since only an '&' that starts a "key="
		// separates pairs.
		http.httpReq("post", pu.getPropsObj().getProperty("server.set.userinfo"),
				"userInfo={\"userId\":\"" + userId + "\",\"userName\":\"Anna\",\"gender\":\"1\",\"height\":\"65\",\"heightUnit\":\"1\","
						+ "\"weight\":\"60\",\"weightUnit\":\"0\",\"birthDay\":\"1990-3-7\",\"nickName\":\"Anna\",\"imgUrl\":\"\"}");
		http.httpReq("post", pu.getPropsObj().getProperty("server.bind.bind"),
				"userId=" + userId + "&watchId=ABCDEFGHIJ0123456789&watchType=TX_5&isDefault=1&watchTime=2026-12-16");
		// With stored credentials, the welcome screen goes straight to LoginActivity without a
		// button tap, and the login then runs without typing.
		ConfigHelper.setSharePref(app, "setting", "login_username_key", "anna@example.com");
		ConfigHelper.setSharePref(app, "setting", "login_password_key", "secret12");

		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals(userId, pref("CURRENT_USERID_ITEM"));
		assertEquals("ABCDEFGHIJ0123456789", pref("CURRENT_BIND_ID_ITEM"));
		assertEquals("TX_5", pref("CURRENT_BIND_DEVICE_ITEM"));
		assertEquals("Anna", pref("CURRENT_NAME_ITEM"));
		// The server's gender "1" is stored as false in SEX_ITEM.
		assertEquals(false, ConfigHelper.getSharePref(app, "setting", "SEX_ITEM", 4));
		assertEquals(1990, ConfigHelper.getSharePref(app, "setting", "YEAR_ITEM", 2));
		assertEquals("0", pref("heightunit")); // the server's "1" is imperial, locally "0"
		// The test expects the server's height "65", with its imperial unit, to be stored as 165.
		assertEquals(165, ConfigHelper.getSharePref(app, "setting", "HEIGHT_ITEM", 2));
		// The weight unit flips the same way as height: the server's "0" is stored locally as "1".
		assertEquals("1", pref("weightunit"));
		assertEquals(60, ConfigHelper.getSharePref(app, "setting", "WEIGHT_ITEM", 2));
	}
}
