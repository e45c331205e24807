/*
 * Returns the device model and Android release string from Build.
 */
package device;

import android.os.Build;

public class DeviceInfo {

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}
}
