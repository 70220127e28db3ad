/*
 * Tests the profile and password screens opened from settings in MainActivity: unit changes on the
 * height and weight wheels, the birth date picker, saves that go through a band sync or straight
 * to the server, name checks and password change rules. setUp starts AppServerStub, registers an
 * account, stores a login reply of a woman of 170 cm and 70 kg born 1990-5-17 and binds a band
 * with GoalsTabTest.bindBand, whose wheel and wait helpers it also uses. When a unit changed with
 * a band bound, saving starts SynBaseInfoActivity for a result; saveThroughTheBand runs that
 * activity by hand and hands its result back to MainActivity.
 */
package cn.selnorex.pedometer.activity;

import static cn.selnorex.pedometer.activity.GoalsTabTest.drag;
import static cn.selnorex.pedometer.activity.GoalsTabTest.popup;
import static cn.selnorex.pedometer.activity.GoalsTabTest.waitFor;
import static cn.selnorex.pedometer.activity.GoalsTabTest.waitForMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import band.Band;
import cn.technaxx.activity.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServerStub;
import utils.ConfigHelper;

/** The profile and password screen, logged in with a stand-in band bound. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private static final String EMAIL = "pia@example.com";

	private Context app;
	private Band band;
	/**
	 * Kept so a test can pause, stop and destroy the screen while a save is still running.
	 */
	private ActivityController<MainActivity> screen;

	@Before
	public void setUp() throws Exception {
		AppServerStub.start();
		app = RuntimeEnvironment.getApplication();
		AppServerStub.register(EMAIL, "secret&12");
		login(EMAIL, "secret&12", "Pia");
		band = GoalsTabTest.bindBand(app);
	}

	@After
	public void tearDown() {
		AppServerStub.stop();
	}

	/** Stores a login reply as the login screen does: a woman of 170 cm and 70 kg (server unit "0" metric). */
	private void login(String email, String password, String name) throws Exception {
		// Gender "1" is a woman here; unit "0" is the server's metric for both height and weight.
		JSONObject data = AppServerStub.userData(email).put("nickName", name).put("gender", "1")
				.put("height", "170.0").put("heightUnit", "0").put("weight", "70.0").put("weightUnit", "0")
				.put("birthDay", "1990-5-17");
		LoginActivity.saveLoginData(app, data, password);
	}

	private MainActivity openProfile() {
		// Opens straight on the settings screen, then clicks the profile row and idles so the
		// profile fragment is shown.
		Intent intent = new Intent(app, MainActivity.class).putExtra("dateType", "settings_item_key");
		screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity main = screen.get();
		main.findViewById(R.id.settings_profile).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private String message(int id) {
		return app.getString(id);
	}

	/** On a German phone, where decimals would be written with a comma. */
	@Test
	@Config(qualifiers = "de-rDE")
	public void feetAndPoundsGoThroughTheBandToTheServer() throws Exception {
		MainActivity main = openProfile();
		// Even on a German phone the height is written with a decimal point.
		assertEquals("170.0 cm", text(main, R.id.height_textview));
		main.findViewById(R.id.layout_gender).performClick();
		drag(popup().findViewById(R.id.wheel), -1); // female -> male
		popup().findViewById(R.id.WheelSave).performClick();
		main.findViewById(R.id.layout_height).performClick();
		drag(popup().findViewById(R.id.wheel_unit), -1); // cm -> ft in: 170 cm (66.9 in) shows as 5'6"
		popup().findViewById(R.id.HeightWheelSave).performClick();
		// 170 cm is 66.93 in, shown as 5 ft 6 in.
		assertEquals("5'6\" ft in", text(main, R.id.height_textview));
		assertEquals("154.32 lbs", text(main, R.id.weight_textview)); // 70 kg, converted with the height
		main.findViewById(R.id.layout_weight).performClick();
		drag(popup().findViewById(R.id.wheel), 1); // 154.3 -> 155.3 lbs
		popup().findViewById(R.id.WeightWheelSave).performClick();
		// One item on the weight wheel is 1 lb.
		assertEquals("155.3 lbs", text(main, R.id.weight_textview));
		// null because no earlier success message exists yet.
		saveThroughTheBand(main, null);
		assertEquals(0, band.sex); // male
		// 66 × 2.54 = 167.64 cm, sent as 167.
		assertEquals(167, band.heightCm); // 66 in
		// 155.3 lbs is 70.44 kg, so 70 whole kg, times 100.
		assertEquals(7000, band.weight100); // 155.3 lbs, 70.4 kg in whole kg
		assertEquals(1990, band.birthYear);
		JSONObject user = AppServerStub.userData(EMAIL);
		assertEquals("66", user.getString("height")); // inches
		assertEquals("1", user.getString("heightUnit")); // the server's imperial
		assertEquals("155.3", user.getString("weight"));
		assertEquals("1", user.getString("weightUnit"));
		assertEquals("0", user.getString("gender"));
		// The local preference holds "0" where the server holds "1" for the same imperial height.
		assertEquals("0", ConfigHelper.getSharePref(app, "setting", "heightunit", 1));
		assertEquals("155.3", ConfigHelper.getSharePref(app, "setting", "info_weight", 1));

		// Back to metric: female, born 4 March 2001, 170.6 cm, 68.4 kg.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.layout_gender).performClick();
		// One item back up returns the gender wheel to female.
		drag(popup().findViewById(R.id.wheel), 1);
		popup().findViewById(R.id.WheelSave).performClick();
		main.findViewById(R.id.layout_height).performClick();
		drag(popup().findViewById(R.id.wheel_unit), 1); // ft in -> cm: 167.6
		// From 167.6 three items up give 170.6, so one item is 1 cm.
		drag(popup().findViewById(R.id.wheel), 3);
		popup().findViewById(R.id.HeightWheelSave).performClick();
		main.findViewById(R.id.layout_weight).performClick();
		// 155.3 lbs shows as 70.4 kg; two items down give 68.4.
		drag(popup().findViewById(R.id.wheel), -2);
		popup().findViewById(R.id.WeightWheelSave).performClick();
		assertEquals("170.6 cm", text(main, R.id.height_textview));
		assertEquals("68.4 kg", text(main, R.id.weight_textview));
		pickBirthDate(main);
		saveThroughTheBand(main, first);
		assertEquals(1, band.sex);
		assertEquals(170, band.heightCm);
		// 68.4 kg goes to the band as 68 whole kg times 100.
		assertEquals(6800, band.weight100);
		// The picker was given month 2, which the band and server get as 3.
		assertArrayEquals(new int[] { 2001, 3, 4 }, new int[] { band.birthYear, band.birthMonth, band.birthDay });
		assertEquals("1", AppServerStub.userData(EMAIL).getString("gender"));
		assertEquals("68.4", AppServerStub.userData(EMAIL).getString("weight"));
	}

	@Test
	public void metricHeightAloneTakesTheConvertedWeightToTheBand() throws Exception {
		// Logs in again with an imperial profile: 66 in and 160 lbs.
		LoginActivity.saveLoginData(app, AppServerStub.userData(EMAIL).put("nickName", "Pia").put("gender", "1")
				.put("height", "66").put("heightUnit", "1").put("weight", "160.0").put("weightUnit", "1"), "secret&12");
		// Rebinding after the new login data, as setUp did.
		band = GoalsTabTest.bindBand(app);
		MainActivity main = openProfile();
		main.findViewById(R.id.layout_height).performClick();
		drag(popup().findViewById(R.id.wheel_unit), 1); // ft in -> cm
		popup().findViewById(R.id.HeightWheelSave).performClick();
		// 160 lbs is 72.57 kg, shown here as 72.5.
		assertEquals("72.5 kg", text(main, R.id.weight_textview)); // 160 lbs
		saveThroughTheBand(main, null);
		// 72 whole kg times 100.
		assertEquals(7200, band.weight100);
	}

	/** Picks 4 March 2001 on the birth date picker and returns the picker. */
	private static AlertDialog pickBirthDate(MainActivity main) {
		main.findViewById(R.id.layout_birthdate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// DatePicker months count from 0, so 2 is March.
		picker.updateDate(2001, 2, 4);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return picker;
	}

	/** Saves a changed unit: SynBaseInfoActivity takes the profile to the band, then the server gets it. */
	private void saveThroughTheBand(MainActivity main, AlertDialog before) throws Exception {
		main.findViewById(R.id.tv_save).performClick();
		// A changed unit with a band bound must start the sync activity for a result instead of
		// saving directly.
		ShadowActivity.IntentForResult sync = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SynBaseInfoActivity.class.getName(), sync.intent.getComponent().getClassName());
		// The sync activity is built from the very intent MainActivity started, so it gets the
		// same profile extras.
		ActivityController<SynBaseInfoActivity> syn = Robolectric.buildActivity(SynBaseInfoActivity.class, sync.intent).setup();
		// The sync talks to the band on other threads, so the wait pumps the looper until the
		// activity finishes itself.
		waitFor(syn.get()::isFinishing);
		// Its result code and data go back to MainActivity as the result of that request, which
		// leads on to the server save.
		shadowOf(main).receiveResult(sync.intent, shadowOf(syn.get()).getResultCode(), shadowOf(syn.get()).getResultIntent());
		// Destroyed after its result is delivered, so it does not outlive the test.
		syn.destroy();
		assertEquals(message(R.string.revisedsuccessfully), waitForMessage(before));
	}

	@Test
	public void poundsOnTheWeightWheelConvertWeightAndHeight() {
		MainActivity main = openProfile();
		main.findViewById(R.id.layout_weight).performClick();
		// One item down on the unit wheel turns kg into lbs.
		drag(popup().findViewById(R.id.wheel_unit), -1); // kg -> lbs
		popup().findViewById(R.id.WeightWheelSave).performClick();

		// 70 × 2.20462 = 154.32, shown here with one decimal.
		assertEquals("154.3 lbs", text(main, R.id.weight_textview)); // 70 kg
		assertEquals("5'6\" ft in", text(main, R.id.height_textview)); // 170 cm
	}

	@Test
	public void birthDateFromThePickerGoesToTheServer() throws Exception {
		MainActivity main = openProfile();
		// The date is shown as month / day / year without leading zeros.
		assertEquals("5 / 17 / 1990", text(main, R.id.tv_date_show));
		AlertDialog picker = pickBirthDate(main);
		assertEquals("3 / 4 / 2001", text(main, R.id.tv_date_show));
		main.findViewById(R.id.tv_save).performClick();

		assertEquals(message(R.string.revisedsuccessfully), waitForMessage(picker));
		// The server gets year-month-day, again without leading zeros.
		assertEquals("2001-3-4", AppServerStub.userData(EMAIL).getString("birthDay"));
		assertEquals(2001, ConfigHelper.getSharePref(app, "setting", "YEAR_ITEM", 2));
	}

	@Test
	public void profileSavedJustBeforeLeavingIsStored() throws Exception {
		MainActivity main = openProfile();
		type(main, R.id.edittext_name, "Pia Lotta");
		main.findViewById(R.id.tv_save).performClick();
		// The screen is gone before the server replies, so the test can only wait for the stored
		// name.
		screen.pause().stop().destroy(); // the reply comes once the screen is gone

		// Polls the preference, since no dialog can appear once the screen is destroyed.
		waitFor(() -> "Pia Lotta".equals(ConfigHelper.getSharePref(app, "setting", "CURRENT_NAME_ITEM", 1)));
		assertEquals("Pia Lotta", AppServerStub.userData(EMAIL).getString("nickName"));
	}

	@Test
	public void emptyNameIsRefused() throws Exception {
		MainActivity main = openProfile();
		type(main, R.id.edittext_name, "");
		main.findViewById(R.id.tv_save).performClick();

		assertEquals(message(R.string.reg_username_null), waitForMessage(null));
		// An empty name stops the save before any sync is started.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals("", AppServerStub.userData(EMAIL).optString("userName"));
	}

	@Test
	public void nicknameOfAnotherAccountIsRefused() throws Exception {
		AppServerStub.register("bob@example.com", "secret34");
		// The other account saves its profile first, so its nickname is taken on the server.
		login("bob@example.com", "secret34", "Bob"); // no band: saved straight to the server
		openProfile().findViewById(R.id.tv_save).performClick();
		assertEquals(message(R.string.revisedsuccessfully), waitForMessage(null));
		// Logs back in as the account under test before reopening the profile.
		login(EMAIL, "secret&12", "Pia");

		MainActivity main = openProfile();
		type(main, R.id.edittext_name, "Bob");
		// The success dialog from the other account's save is skipped by the wait below.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.tv_save).performClick();

		assertEquals(message(R.string.nickname_exist), waitForMessage(before));
		// The refused nickname never reaches the server, so this account's nickname stays unset
		// there.
		assertEquals("", AppServerStub.userData(EMAIL).optString("nickName"));
	}

	@Test
	public void passwordChangeNeedsTheOldPassword() throws Exception {
		MainActivity main = openProfile();
		main.findViewById(R.id.modify_password).performClick();
		type(main, R.id.oldpassword, "wrong123");
		type(main, R.id.newpassword, "newpass1");
		type(main, R.id.repeatedpassword, "newpass1");
		main.findViewById(R.id.btn_modify_pwd).performClick();
		// A wrong old password must be refused with the message for it.
		assertEquals(message(R.string.oldincorrect), waitForMessage(null));

		type(main, R.id.oldpassword, "secret&12");
		// The refusal dialog is kept so the next wait takes the new reply.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.btn_modify_pwd).performClick();
		assertEquals(message(R.string.revisedsuccessfully), waitForMessage(before));

		// Logging in with the new password must lead to MainActivity, showing the change reached
		// the server.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_email, EMAIL);
		type(login, R.id.et_password, "newpass1");
		login.findViewById(R.id.btn_login_ok).performClick();
		// An array holds the intent because the lambda can only capture an effectively final
		// variable.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
	}

	@Test
	public void passwordRulesAreCheckedBeforeTheServer() throws Exception {
		MainActivity main = openProfile();
		main.findViewById(R.id.modify_password).performClick();
		type(main, R.id.oldpassword, "secret&12");
		type(main, R.id.newpassword, "newpass1");
		type(main, R.id.repeatedpassword, "newpass2");
		main.findViewById(R.id.btn_modify_pwd).performClick();
		// New and repeated passwords differ, so the mismatch message comes first.
		assertEquals(message(R.string.notconformity), waitForMessage(null));

		type(main, R.id.newpassword, "short");
		type(main, R.id.repeatedpassword, "short");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.btn_modify_pwd).performClick();
		// Matching but five characters long, so the length message comes next.
		assertEquals(message(R.string.password_length), waitForMessage(before));
	}
}
