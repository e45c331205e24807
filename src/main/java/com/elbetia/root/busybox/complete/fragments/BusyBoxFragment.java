/*
 * Lets the user install or remove busybox, open a busybox shell in a terminal app, email support
 * or open the command help, all routed from one click handler over the views of fragment_install.
 * Install and remove each ask first with a warning dialog, check SystemCheck.canModifySystem, then
 * run a BusyBoxWorker thread named by operation and read its succeeded flag after the thread ends.
 * A successful install or removal stores reinstallCheck as true in the default preferences, which
 * onCreateView must have loaded before any click arrives. The shell path copies the binary for the
 * detected CPU family into the app's data directory and links its applets there before launching
 * the terminal.
 */
package com.elbetia.root.busybox.complete.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.elbetia.busybox.pro.R;
import com.elbetia.root.busybox.complete.WebHelpActivity;
import com.busybox.BusyBoxWorker;
import com.busybox.SystemCheck;

import device.DeviceInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class BusyBoxFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onCreateView and written by saveReinstallCheck, so it is null until the view has been
	 * created.
	 */
	SharedPreferences defaultPrefs;
	private SharedPreferences updaterPrefs;
	/**
	 * Target directory for the copied binary; the shell command strings in setupShell spell the
	 * same path out, so both must change together.
	 */
	private String appDataPath = "/data/data/com.elbetia.busybox.pro/";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_install, container,
				false);
		// Every button registers this fragment as its listener, so onClick tells them apart by
		// view id.
		rootView.findViewById(R.id.btnInstall)
				.setOnClickListener(this);
		rootView.findViewById(R.id.btnBusyBoxShell)
				.setOnClickListener(this);
		rootView.findViewById(R.id.btnUninstall)
				.setOnClickListener(this);
		rootView.findViewById(R.id.btnSupport)
				.setOnClickListener(this);
		rootView.findViewById(R.id.commandsHelp)
				.setOnClickListener(this);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		updaterPrefs = getActivity().getSharedPreferences("Updater", Context.MODE_PRIVATE);

		return rootView;
	}

	// Asks before removing busybox
	private void confirmUninstall() {
		new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
				.setTitleText(getActivity().getResources().getString(R.string.title_confirm_remove_dialog))
				.setContentText(getActivity().getResources().getString(R.string.message_confirm_remove_dialog))
				.setCancelText(getActivity().getResources().getString(android.R.string.no))
				.setConfirmText(getActivity().getResources().getString(android.R.string.yes))
				.showCancelButton(true)
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						dialog.cancel();
					}
				})
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						// The question dialog closes before any work starts, so the refusal or the
						// result dialog is the only one left on screen.
						dialog.dismissWithAnimation();

						// The dialog below waits for the worker to end and tells whether it succeeded.
						if (SystemCheck.canModifySystem(getActivity())) {

							BusyBoxWorker busy = new BusyBoxWorker(getActivity()
									.getApplicationContext(), "remove");
							busy.start();
							try {
								// join holds this handler until the worker thread ends, so
								// succeeded is settled when read below; if interrupted, the trace
								// is printed and succeeded is read as it stands.
								busy.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Confirmation dialog, or the error message when the worker failed
							new SweetAlertDialog(getActivity(), busy.succeeded ? SweetAlertDialog.SUCCESS_TYPE
											: SweetAlertDialog.ERROR_TYPE)
									.setTitleText(getString(busy.succeeded ? R.string.uninstall_successful
											: R.string.operation_unsuccessful))
									.setContentText(getString(busy.succeeded ? R.string.uninstall_success_text
											: R.string.operation_unsuccessful_text))
									.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog dialog) {
											dialog.dismissWithAnimation();
										}
									}).show();
							// Only a successful removal writes the flag; a failure leaves the
							// stored value unchanged.
							if (busy.succeeded)
								saveReinstallCheck(true);
						} else {
							// Error message
							new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
									.setTitleText(getString(R.string.operation_unsuccessful))
									.setContentText(getString(R.string.operation_unsuccessful_text))
									.show();
						}
					}
				}).show();
	}

	// Asks before installing busybox
	private void confirmInstall() {
		new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
				.setTitleText(getActivity().getResources().getString(R.string.title_confirm_install_dialog))
				.setContentText(getActivity().getResources().getString(R.string.message_confirm_install_dialog))
				.setCancelText(getActivity().getResources().getString(android.R.string.no))
				.setConfirmText(getActivity().getResources().getString(android.R.string.yes))
				.showCancelButton(true)
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						dialog.cancel();
					}
				})
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						dialog.dismissWithAnimation();
						// Unlike removal, install does not join the worker; the timer below polls
						// isAlive instead, so this handler returns at once.
						if (SystemCheck.canModifySystem(getActivity())) {

							BusyBoxWorker busy = new BusyBoxWorker(getActivity()
									.getApplicationContext(), "install");
							// Started before the progress dialog appears, so the work runs while
							// the staged titles cycle.
							busy.start();

							// progress dialog
							final SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE)
									.setTitleText("Installing busybox..");
							pDialog.show();
							// Not cancelable, so the user cannot close it before onFinish turns it
							// into the result.
							pDialog.setCancelable(false);
							// Progress text is driven only by time: 3500 ms with a tick every 700
							// ms gives about five ticks, then onFinish turns the dialog into the
							// success or error state once the worker has ended, and starts the
							// timer again until then. i starts at -1 and is bumped before the
							// switch, so the first tick shows case 0. The dialog's context stays
							// usable when the fragment is detached.
							new CountDownTimer(3500, 700) {
								// Stage index: 0 to 4 pick a title and bar colour; any higher
								// value matches no case and changes nothing.
								int i = -1;

								@Override
								public void onTick(long millisUntilFinished) {
									i++;
									switch (i) {
										case 0:
											pDialog.setTitleText("Checking system..")
													.getProgressHelper()
													.setBarColor(pDialog.getContext().getResources()
															.getColor(R.color.blue_btn_bg_color));
											break;
										case 1:
											pDialog.setTitleText("Unpacking assets..")
													.getProgressHelper()
													.setBarColor(pDialog.getContext().getResources()
															.getColor(R.color.material_deep_teal_50));
											break;
										case 2:
											pDialog.setTitleText("Mounting system..")
													.getProgressHelper()
													.setBarColor(pDialog.getContext().getResources()
															.getColor(R.color.success_stroke_color));
											break;
										case 3:
											pDialog.setTitleText("Copying files..")
													.getProgressHelper()
													.setBarColor(pDialog.getContext().getResources()
															.getColor(R.color.warning_stroke_color));
											break;
										case 4:
											pDialog.setTitleText("Finishing install..")
													.getProgressHelper()
													.setBarColor(pDialog.getContext().getResources()
															.getColor(R.color.material_deep_teal_20));
											break;
									}
								}

								@Override
								public void onFinish() {
									// While the worker runs the timer restarts without resetting
									// i, so a second pass ticks 5 to 9, matches no case, and the
									// title stays at "Finishing install..".
									if (busy.isAlive()) {
										start();
										return;
									}
									i = -1;
									Context context = pDialog.getContext();
									// The progress dialog itself becomes the result, so no second
									// dialog opens; changeAlertType swaps the spinner for the
									// success or error icon.
									pDialog.setTitleText(context.getString(busy.succeeded ? R.string.install_successful
													: R.string.operation_unsuccessful))
											.setContentText(context.getString(busy.succeeded ? R.string.install_success_text
													: R.string.operation_unsuccessful_text))
											.setConfirmText(context.getString(android.R.string.ok))
											.changeAlertType(busy.succeeded ? SweetAlertDialog.SUCCESS_TYPE
													: SweetAlertDialog.ERROR_TYPE);
									// As with removal, only success writes the flag.
									if (busy.succeeded)
										saveReinstallCheck(true);
								}
							}.start();
						} else {
							// Error message
							new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
									.setTitleText(getString(R.string.operation_unsuccessful))
									.setContentText(getString(R.string.operation_unsuccessful_text))
									.show();
						}
					}
				}).show();
	}

	private String getArchitecture() {
		// Matches on the first three letters of os.arch, e.g. "armv7l" gives "ARM", "mips" gives
		// "MIP", "i686" gives "I68", and "aarch64" and "x86_64" give "AAR" and "X86". Each prefix
		// below maps to a CPU family; any other value yields "", and a value shorter than three
		// characters throws.
		String archPrefix = System.getProperty("os.arch").substring(0, 3)
				.toUpperCase();
		String arch = "";

		if (archPrefix.equals("ARM") || archPrefix.equals("AAR")) {
			arch = "ARM";
		} else if (archPrefix.equals("MIP")) {
			arch = "MIPS";
		} else if (archPrefix.equals("I68") || archPrefix.equals("X86")) {
			arch = "X86";
		}

		return arch;
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed here, so the caller
	 * closes both.
	 */
	private void copyStream(InputStream in, OutputStream out)
			throws IOException {

		byte[] buffer = new byte[1024];

		while (true) {
			int count = in.read(buffer);
			if (count == -1) {
				break;
			}
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Three steps run in order: copy the binary, prepare it with a shell, launch the terminal; an
	 * IOException in the first two is only printed and the later steps still run.
	 */
	public void setupShell() throws InterruptedException {
		String assetPath = "";
		if (getArchitecture().equals("ARM"))
			assetPath = "arm/static/bin/busybox";
		else if (getArchitecture().equals("MIPS"))
			assetPath = "mips/static/bin/busybox";

		if (getArchitecture().equals("X86"))
			assetPath = "intel/static/bin/busybox";

		// Copy busybox to data directory
		try {
			InputStream from;
			OutputStream out;

			from = getActivity().getAssets().open(assetPath);
			// Overwrites any earlier copy, so each press refreshes the binary.
			out = new FileOutputStream(appDataPath + "busybox");
			copyStream(from, out);
			from.close();
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {

			// Set permissions on the busybox binary, create the applet links
			// and set permissions on the data directory
			Process proc = Runtime.getRuntime().exec("/system/bin/sh");
			DataOutputStream os = new DataOutputStream(proc.getOutputStream());

			// Makes busybox executable, links every applet name from busybox --list to it in the
			// same directory with link errors hidden, so existing links from an earlier run are
			// silent, removes bbconfig, and gives the directory 0755 so the terminal app, running
			// as another user, can enter it and run the binary.
			os.writeBytes("chmod 0755 /data/data/com.elbetia.busybox.pro/busybox; cd /data/data/com.elbetia.busybox.pro/ ; for i in $(./busybox --list); do ./busybox ln -s ./busybox ./$i 2> /dev/null ; done ; rm bbconfig 2> /dev/null ; chmod 0755 /data/data/com.elbetia.busybox.pro;"
					+ "\n");
			// exit ends the shell so its stdout reaches end of stream and the read loop below
			// stops.
			os.writeBytes("exit\n");
			os.flush();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(proc.getInputStream()));
			int read;
			char[] buff = new char[4096];
			StringBuffer output = new StringBuffer();
			// Draining stdout before waitFor keeps the shell from blocking on a full pipe.
			while ((read = reader.read(buff)) > 0) {
				output.append(buff, 0, read);
			}
			reader.close();
			// Waiting for the shell ensures the links exist before the terminal is launched.
			proc.waitFor();

		} catch (IOException e) {
			e.printStackTrace();
		}

		try {

			// Asks a terminal app handling this action to run the command: cd into the data
			// directory, append it to PATH so applet links resolve, list it and print busybox
			// usage.
			Intent intent = new Intent("jackpal.androidterm.RUN_SCRIPT");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					"jackpal.androidterm.iInitialCommand",
					"cd /data/data/com.elbetia.busybox.pro/ ; PATH=$PATH:/data/data/com.elbetia.busybox.pro; ls ;  busybox ");
			startActivity(intent);

		} catch (Exception e) {
			Toast.makeText(getActivity().getApplicationContext(),
					"Please install \"Terminal Emulator\" first for using Command line!",
					Toast.LENGTH_LONG).show();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri
					.parse("market://details?id=com.example.androidterminal"));
			startActivity(i);
		}
	}

	public void sendSupportEmail() {

		// The mailto: data set below limits handlers to email apps; subject and body carry the app
		// name and the device model and Android version from DeviceInfo.
		Intent send = new Intent(Intent.ACTION_SENDTO);

		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, "Example Apps | "
				+ getString(R.string.app_name) + " Support | X+ 105");
		send.putExtra(
				Intent.EXTRA_TEXT,
				"Dear Alex,\n" + "I have the following issue: \n\n"
						+ "Device Model: " + DeviceInfo.getDeviceModel() + "\n\n"
						+ "Android Version: " + DeviceInfo.getAndroidVersion());
		send.setData(Uri.parse("mailto:support@apps.example"));
		// NEW_TASK lets the chosen email app open in its own task.
		send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(send);
	}

	@Override
	public void onClick(View v) {
		// Ids not wired in onCreateView fall to default and do nothing.
		switch (v.getId()) {
			case R.id.btnInstall:
				confirmInstall();
				break;

			case R.id.btnUninstall:
				confirmUninstall();
				break;

			case R.id.btnBusyBoxShell:
				try {
					// setupShell throws InterruptedException only from waitFor; here it is just
					// printed.
					setupShell();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;

			case R.id.btnSupport:
				sendSupportEmail();
				break;

			case R.id.commandsHelp:
				startActivity(new Intent(getActivity(), WebHelpActivity.class));
				break;

				default: break;
		}

	}

	/**
	 * commit writes synchronously and blocks until the value is stored; its boolean result is
	 * ignored.
	 */
	public void saveReinstallCheck(boolean reinstallCheck) {
		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putBoolean("reinstallCheck", reinstallCheck);
		editor.commit();
	}
}
