/*
 * Robolectric tests of registration against AppServerStub. setUp opens RegActivity through the
 * welcome screen's register button. Each test fills the email, password and repeat fields through
 * register, then checks either the next screen and the stored account or the refusal message. The
 * waiting helpers come from AccountsLoginTest.
 */
package cn.selnorex.pedometer.activity;

import static cn.selnorex.pedometer.activity.AccountsLoginTest.type;
import static cn.selnorex.pedometer.activity.AccountsLoginTest.waitFor;
import static cn.selnorex.pedometer.activity.AccountsLoginTest.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.technaxx.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServerStub;
import utils.ConfigHelper;

@RunWith(RobolectricTestRunner.class)
public class AccountsRegTest {

	private Context app;
	private Activity reg;

	@Before
	public void setUp() throws Exception {
		// The stub is started before the screens are built, so any request the flow makes already
		// has a server to reach.
		AppServerStub.start();
		app = RuntimeEnvironment.getApplication();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.btn_reg).performClick();
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		assertEquals(RegActivity.class.getName(), intent.getComponent().getClassName());
		// The welcome screen's intent is reused, so RegActivity starts with its real extras.
		reg = Robolectric.buildActivity(RegActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		AppServerStub.stop();
	}

	/**
	 * Only fills and submits; the result is read by the caller, because some outcomes are
	 * asynchronous and others are not.
	 */
	private void register(String email, String password, String repeated) {
		type(reg, R.id.et_email, email);
		type(reg, R.id.et_password, password);
		type(reg, R.id.et_repeat_password, repeated);
		reg.findViewById(R.id.btn_reg_ok).performClick();
	}

	@Test
	public void registerNewEmailOpensDeviceSetup() throws Exception {
		register("ben@example.com", "secret12", "secret12");

		// The one-element array lets the polling lambda keep the intent it pops off the shadow's
		// queue.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(reg).getNextStartedActivity()) != null);
		assertEquals(SetUpDeviceActivity.class.getName(), next[0].getComponent().getClassName());
		// The "REG" result extra tells SetUpDeviceActivity that it was reached from registration.
		assertEquals("REG", next[0].getStringExtra("result"));
		// The expected id is read from the stub's record for the new email, so it is whatever id
		// the server assigned.
		String userId = AppServerStub.userData("ben@example.com").getString("userId");
		assertEquals(userId, ConfigHelper.getCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", 1));
		assertEquals("ben@example.com", ConfigHelper.getSharePref(app, "setting", "CURRENT_EMAIL_ITEM1", 1));
	}

	@Test
	public void registerSameEmailAgainIsRefused() throws Exception {
		// The email is already taken on the server, so the app's request is refused there, after
		// local validation passes.
		AppServerStub.register("ben@example.com", "other123");
		register("ben@example.com", "secret12", "secret12");

		assertEquals(app.getString(R.string.login_username_exist), waitForMessage());
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	/** Each rule of the form, checked before anything is sent. */
	@Test
	public void badFieldsAreRefusedWithTheAppsMessages() throws Exception {
		// Rows are email, password, repeat, expected message: an empty email, an email with no dot
		// and TLD, a repeat that differs, and a five-character password.
		String[][] cases = { { "", "secret12", "secret12", app.getString(R.string.reg_email_null) },
				{ "ben@example", "secret12", "secret12", app.getString(R.string.reg_email_wrong) },
				{ "ben@example.com", "secret12", "secret13", app.getString(R.string.notconformity) },
				{ "ben@example.com", "12345", "12345", app.getString(R.string.password_length) } };
		for (String[] c : cases) {
			// waitForMessage takes the latest non-progress dialog, so each row relies on its own
			// message having replaced the one from the previous row.
			register(c[0], c[1], c[2]);
			assertEquals(c[3], waitForMessage());
		}
		// None of the rows passed validation, so the stub never created the account.
		assertNull(AppServerStub.userData("ben@example.com"));
	}
}
