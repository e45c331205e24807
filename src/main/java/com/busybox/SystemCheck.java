/*
 * Runs shell commands as root through su and reports whether a root shell is available.
 */
package com.busybox;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SystemCheck {

	// True when su gives a root shell.
	public static boolean canModifySystem(Context context) {
		// The id command prints uid=0 for root; a refused or missing su yields no such text, so
		// the result is false.
		return runAsRoot("id").contains("uid=0");
	}

	// Runs the commands in one su shell and returns what it printed, errors included; "" when su
	// can't be started.
	static String runAsRoot(String commands) {
		try {
			Process proc = new ProcessBuilder("su").redirectErrorStream(true).start();
			DataOutputStream os = new DataOutputStream(proc.getOutputStream());
			// The appended exit ends the shell once the commands have run, so its output reaches
			// end of stream and the read loop below can stop.
			os.writeBytes(commands + "\nexit\n");
			os.flush();

			// Output is drained before waitFor so that a full pipe cannot stall the shell.
			InputStream in = proc.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int read;
			while ((read = in.read(buff)) > 0) {
				output.write(buff, 0, read);
			}
			in.close();
			proc.waitFor();
			return output.toString();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return "";
		}
	}
}
