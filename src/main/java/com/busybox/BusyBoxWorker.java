/*
 * Runs one busybox install or removal off the main thread. Install copies the asset binary for
 * this CPU into private storage. A root script then copies it into /system/xbin and links the
 * applets. Remove deletes those links and then the binary. Each outcome is read from a marker line
 * that the script echoes, and is left in succeeded for the caller to read once the thread ends.
 */
package com.busybox;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs busybox to /system/xbin, or removes it from there, through one root shell.
 */
public class BusyBoxWorker extends Thread {

	private final Context context;
	private final String action;
	// Set when run() has put busybox in /system/xbin ("install") or left it gone ("remove").
	public boolean succeeded;

	public BusyBoxWorker(Context context, String action) {
		this.context = context;
		this.action = action;
	}

	@Override
	public void run() {
		if (action.equals("install")) {
			File busybox = new File(context.getFilesDir(), "busybox");
			String abi = Build.CPU_ABI;
			// Any mips ABI picks mips, and any x86 ABI, x86_64 included, picks intel; every other
			// ABI, e.g. arm64-v8a, falls back to arm.
			String dir = abi.startsWith("mips") ? "mips" : abi.startsWith("x86") ? "intel" : "arm";
			// Plain streams, as java.nio.file needs Android 8 and the app starts at Android 4.
			try (InputStream from = context.getAssets().open(dir + "/static/bin/busybox");
					OutputStream out = new FileOutputStream(busybox)) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = from.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Each line runs even when the one before it fails.
			String output = SystemCheck.runAsRoot("mount -o remount,rw /system\n"
					+ "cp " + busybox + " /system/xbin/busybox && chmod 0755 /system/xbin/busybox"
					+ " && echo copied\n"
					+ "/system/xbin/busybox --install -s /system/xbin\n"
					+ "mount -o remount,ro /system");
			System.out.print(output);
			// The marker needs both cp and chmod to succeed, so a failed applet link step leaves
			// the result unchanged.
			succeeded = output.contains("copied\n");
		} else if (action.equals("remove")) {
			String output = SystemCheck.runAsRoot("mount -o remount,rw /system\n"
					+ "for i in $(/system/xbin/busybox --list); do"
					+ " [ -L /system/xbin/$i ] && rm /system/xbin/$i; done\n"
					+ "rm /system/xbin/busybox\n"
					+ "[ -e /system/xbin/busybox ] || echo removed\n"
					+ "mount -o remount,ro /system");
			System.out.print(output);
			// Success means the file is absent afterwards, so removing a busybox that was already
			// missing also counts.
			succeeded = output.contains("removed\n");
		}
	}
}
