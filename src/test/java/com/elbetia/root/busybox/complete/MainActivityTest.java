/*
 * Drives the main screen under Robolectric by clicking its buttons, answering the alert dialogs
 * and advancing the main looper by hand. Install and remove run through the worker's root shell,
 * so each test arranges the SU_SYSTEM_DIR directory to steer the outcome. It then checks files,
 * dialog state and the saved reinstallCheck flag. The other tests check the intents that the
 * shell, support and help buttons start.
 */
package com.elbetia.root.busybox.complete;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.elbetia.busybox.pro.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * JUnit creates a new instance for each test, so every test gets a freshly created, started
	 * and resumed activity.
	 */
	private final ActivityController<MainActivity> controller =
			Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();
	// The device's /system, as stubs/su shows it to the worker
	private final Path system = Path.of(System.getenv("SU_SYSTEM_DIR"));

	@Before
	public void emptySystem() throws Exception {
		// Waiting for rm means every test starts with no system directory at all; rm -rf also
		// succeeds when the directory is already absent.
		new ProcessBuilder("rm", "-rf", system.toString()).start().waitFor();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Clicks post their dialogs and timers to the paused main looper, so idling runs that
		// queued work before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SweetAlertDialog dialog() {
		return (SweetAlertDialog) ShadowDialog.getLatestDialog();
	}

	private void answer(int button) {
		dialog().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheFiveButtonsWithTheirWords() {
		int[] ids = {R.id.btnInstall, R.id.btnBusyBoxShell, R.id.btnUninstall, R.id.btnSupport,
				R.id.commandsHelp};
		int[] words = {R.string.install, R.string.busybox_shell, R.string.remove, R.string.support,
				R.string.commands_help};
		// Each button is a ViewGroup whose first child is the TextView holding its label; ids and
		// words are paired by index.
		for (int i = 0; i < ids.length; i++) {
			ViewGroup button = activity.findViewById(ids[i]);
			assertTrue(button.isShown());
			assertEquals(activity.getString(words[i]), ((TextView) button.getChildAt(0)).getText());
		}
	}

	// Runs the progress timer on until the install worker has ended.
	private void waitForTheEnd(SweetAlertDialog progress) throws InterruptedException {
		// The worker is a real thread, so the 100 ms real sleep lets it progress. The 3.5 s of
		// looper time then fires the progress timer's pending steps. The loop stops only once the
		// dialog leaves PROGRESS_TYPE.
		while (progress.getAlerType() == SweetAlertDialog.PROGRESS_TYPE) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		}
	}

	@Test
	public void installAsksThenStepsThroughTheProgressToSuccess() throws Exception {
		click(R.id.btnInstall);
		assertEquals(activity.getString(R.string.title_confirm_install_dialog), dialog().getTitleText());
		answer(cn.pedant.SweetAlert.R.id.confirm_button);
		SweetAlertDialog progress = dialog();
		assertEquals(SweetAlertDialog.PROGRESS_TYPE, progress.getAlerType());
		assertEquals("Checking system..", progress.getTitleText());
		// After 700 ms of looper time, the timer has moved the title from the first step to the
		// second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals("Unpacking assets..", progress.getTitleText());
		waitForTheEnd(progress);
		assertEquals(SweetAlertDialog.SUCCESS_TYPE, progress.getAlerType());
		// The test expects the arm asset, so the ABI seen here must map to arm, and the installed
		// copy must match it byte for byte.
		try (InputStream asset = activity.getAssets().open("arm/static/bin/busybox")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(system.resolve("xbin/busybox")));
		}
		assertEquals(activity.getString(R.string.install_successful), progress.getTitleText());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("reinstallCheck", false));
	}

	@Test
	public void leavingDuringTheInstallStillEndsIt() throws Exception {
		click(R.id.btnInstall);
		answer(cn.pedant.SweetAlert.R.id.confirm_button);
		SweetAlertDialog progress = dialog();
		// Tearing the activity down mid-install must not stop the worker or the timer from
		// bringing the still-held dialog to success.
		controller.pause().stop().destroy();
		waitForTheEnd(progress);
		assertEquals(SweetAlertDialog.SUCCESS_TYPE, progress.getAlerType());
	}

	@Test
	public void noCancelsTheInstall() {
		click(R.id.btnInstall);
		SweetAlertDialog warning = dialog();
		answer(cn.pedant.SweetAlert.R.id.cancel_button);
		assertFalse(warning.isShowing());
		// The latest dialog is still the dismissed warning, which shows that no progress dialog
		// was opened.
		assertSame(warning, dialog());
	}

	@Test
	public void removeEndsInSuccess() throws Exception {
		Files.createDirectories(system.resolve("xbin"));
		// An empty file marks busybox as installed; the script's rm deletes it, and the absence
		// check then prints the marker.
		Files.createFile(system.resolve("xbin/busybox"));
		click(R.id.btnUninstall);
		answer(cn.pedant.SweetAlert.R.id.confirm_button);
		// There is no wait loop here: the removal result is already on the dialog once the confirm
		// click's queued work has run.
		assertEquals(SweetAlertDialog.SUCCESS_TYPE, dialog().getAlerType());
		assertEquals(activity.getString(R.string.uninstall_successful), dialog().getTitleText());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("reinstallCheck", false));
		assertFalse(Files.exists(system.resolve("xbin/busybox")));
	}

	@Test
	public void installAndRemoveThatFailShowTheError() throws Exception {
		Files.createDirectories(system);
		// A plain file named xbin makes the script's cp into xbin/busybox fail, so its marker is
		// never printed and install ends in ERROR_TYPE.
		Files.createFile(system.resolve("xbin"));
		click(R.id.btnInstall);
		answer(cn.pedant.SweetAlert.R.id.confirm_button);
		SweetAlertDialog progress = dialog();
		waitForTheEnd(progress);
		assertEquals(SweetAlertDialog.ERROR_TYPE, progress.getAlerType());
		assertEquals(activity.getString(R.string.operation_unsuccessful), progress.getTitleText());

		Files.delete(system.resolve("xbin"));
		// A non-empty directory at xbin/busybox survives the plain rm, so the existence check
		// still finds it and no removal marker appears.
		Files.createDirectories(system.resolve("xbin/busybox/bin"));
		click(R.id.btnUninstall);
		answer(cn.pedant.SweetAlert.R.id.confirm_button);
		assertEquals(SweetAlertDialog.ERROR_TYPE, dialog().getAlerType());
		// Neither operation succeeded, so the flag was never set.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("reinstallCheck", false));
	}

	@Test
	public void shellAsksTerminalEmulatorToRunBusybox() {
		click(R.id.btnBusyBoxShell);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("jackpal.androidterm.RUN_SCRIPT", intent.getAction());
		// The command first changes into the app's data directory and ends by starting busybox,
		// with a trailing space at the end.
		assertTrue(intent.getStringExtra("jackpal.androidterm.iInitialCommand")
				.matches("cd /data/data/com.elbetia.busybox.pro/ ;.*busybox $"));
	}

	@Test
	public void shellCopiesBusyboxOn64BitArm() throws Exception {
		File data = activity.getDir("data", 0);
		// The fragment's private appDataPath is pointed at a writable test directory, where the
		// shell setup copies the binary.
		ReflectionHelpers.setField(activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content), "appDataPath", data + "/");
		// setProperty returns the old value, which is put back right after the click so that later
		// tests see the real architecture.
		String arch = System.setProperty("os.arch", "aarch64");
		click(R.id.btnBusyBoxShell);
		System.setProperty("os.arch", arch);
		try (InputStream asset = activity.getAssets().open("arm/static/bin/busybox")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(data, "busybox").toPath()));
		}
	}

	@Test
	public void shellWithoutTerminalOpensTheStorePage() {
		Intent store = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.example.androidterminal"));
		// Only the store intent gets a resolver. With activity checks on, starting the terminal's
		// intent fails, which drives the fragment to its fallback toast and store page.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.store";
		info.activityInfo.name = "Store";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, info);
		shadowOf(activity.getApplication()).checkActivities(true);
		click(R.id.btnBusyBoxShell);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Terminal Emulator"));
		assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void supportWritesAnEmailWithTheDevice() {
		click(R.id.btnSupport);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		assertEquals(Uri.parse("mailto:support@apps.example"), send.getData());
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains(activity.getString(R.string.app_name)));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains(Build.MODEL) && text.contains(Build.VERSION.RELEASE));
	}

	@Test
	public void commandsHelpShowsTheCommandReference() {
		click(R.id.commandsHelp);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebHelpActivity.class.getName(), help.getComponent().getClassName());
		// The help intent is fed to a separately built activity, whose WebView is the first child
		// of the content frame.
		WebHelpActivity web = Robolectric.buildActivity(WebHelpActivity.class, help).setup().get();
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://busybox.net/downloads/BusyBox.html", shadowOf(view).getLastLoadedUrl());
	}
}
