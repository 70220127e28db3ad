/*
 * Starts the app's launcher screen under Robolectric with AppServerStub and a Band running. It
 * then walks the visible view tree to print texts, buttons, fields, any dialog that is showing and
 * the next screen started, and draws the window into a PNG.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import band.Band;
import server.AppServerStub;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): runs the manifest's launcher activity
 * under Robolectric with the server stand-in running and a stand-in band on (-Dband=TX_6, TX_5 or
 * TX-7), prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppServerStub.start();
		// The server is stopped in finally, so a failure while showing the screen does not leave
		// it running.
		try {
			show();
		} finally {
			AppServerStub.stop();
		}
	}

	private void show() throws Exception {
		// The model comes from the band system property and defaults to TX_6. Installing the band
		// also makes bindService reach a BluetoothLeService.
		Band.install(System.getProperty("band", "TX_6"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the phone's Bluetooth is on
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher's class is loaded by name and must be an Activity subclass, or asSubclass
		// throws.
		Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		// Runs the main-looper tasks that are already due, so work posted during setup is done
		// before printing.
		ShadowLooper.idleMainLooper();

		System.out.println("== " + screen.getSimpleName());
		View root = activity.getWindow().getDecorView();
		print(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
		// Robolectric records a screen the activity starts but does not open it, so that screen is
		// only named here.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("-> opens " + next.getComponent().getShortClassName());
		}

		// The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality of 100
		// has no effect.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File("target/screen.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		// EditText and Button are both TextView subclasses, so they are tested before TextView. An
		// empty field prints its hint instead.
		if (view instanceof EditText) {
			EditText field = (EditText) view;
			System.out.println("  [" + (field.length() > 0 ? field.getText() : field.getHint()) + " ____]");
		} else if (view instanceof Button) {
			System.out.println("  [ " + ((Button) view).getText() + " ]");
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
