package com.busybox;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Installs busybox to /system/xbin, or removes it from there, through one root shell.
 */
public class BusyBoxWorker extends Thread {

	private final Context context;
	private final String action;

	public BusyBoxWorker(Context context, String action) {
		this.context = context;
		this.action = action;
	}

	@Override
	public void run() {
		if (action.equals("install")) {
			File busybox = new File(context.getFilesDir(), "busybox");
			String abi = Build.CPU_ABI;
			String dir = abi.startsWith("mips") ? "mips" : abi.startsWith("x86") ? "intel" : "arm";
			try (InputStream from = context.getAssets().open(dir + "/static/bin/busybox")) {
				Files.copy(from, busybox.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Each line runs even when the one before it fails.
			System.out.print(SystemCheck.runAsRoot("mount -o remount,rw /system\n"
					+ "cp " + busybox + " /system/xbin/busybox\n"
					+ "chmod 0755 /system/xbin/busybox\n"
					+ "/system/xbin/busybox --install -s /system/xbin\n"
					+ "mount -o remount,ro /system"));
		} else if (action.equals("remove")) {
			System.out.print(SystemCheck.runAsRoot("mount -o remount,rw /system\n"
					+ "for i in $(/system/xbin/busybox --list); do"
					+ " [ -L /system/xbin/$i ] && rm /system/xbin/$i; done\n"
					+ "rm /system/xbin/busybox\n"
					+ "mount -o remount,ro /system"));
		}
	}
}
