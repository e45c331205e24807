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
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.busybox.BusyBoxWorker;
import com.elbetia.busybox.pro.R;

import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

	private void click(int id) {
		activity.findViewById(id).performClick();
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
		for (int i = 0; i < ids.length; i++) {
			ViewGroup button = activity.findViewById(ids[i]);
			assertTrue(button.isShown());
			assertEquals(activity.getString(words[i]), ((TextView) button.getChildAt(0)).getText());
		}
	}








}
