/*
 * Checks the welcome screen: its Register and Login buttons, and a privacy policy dialog that
 * shows only on first launch. In the second test both launches run in the same application, so the
 * second one finds the state the first left behind.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.technaxx.activity.R;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Test
	public void showsRegisterAndLogin() {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals("Register", ((Button) activity.findViewById(R.id.btn_reg)).getText().toString());
		assertEquals("Login", ((Button) activity.findViewById(R.id.btn_login)).getText().toString());
	}

	@Test
	public void privacyPolicyOnlyOnFirstLaunch() {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.privateDetail),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		// Clears the remembered dialog, so a null below means the second launch showed none.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
