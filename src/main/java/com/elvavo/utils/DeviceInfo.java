/*
 * Gathers device and network facts through the stored context: operator codes split from the
 * telephony operator strings, a device id, model, screen size, phone number, CPU and memory
 * figures and the OS version. Instance methods query system services, while the static ones use
 * build constants or read a system file. getDeviceId tries several id sources in turn through
 * private helpers, and each helper returns an empty string rather than null when its source has
 * nothing.
 */
package com.elvavo.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.elvavo.ElvavoLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Scanner;

public class DeviceInfo {
	private final static String logTag = DeviceInfo.class.getSimpleName();

	private Context context;

	public DeviceInfo(Context context) {
		this.context = context;
	}

	/**
	 * Get mobile country code of the network operator.
	 */
	public String getMcc() {
		String mcc = null;
		String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.getNetworkOperator();
		ElvavoLog.info(logTag, "Network Operator is:" + operator);

		// The first three characters are the country code, so an operator "310260" gives "310",
		// and a null or shorter operator yields null.
		if (operator != null && operator.length() >= 3) {
			mcc = operator.substring(0, 3);
		}

		return mcc;
	}

	/**
	 * Get mobile network code of the network operator.
	 */
	public String getMnc() {
		String mnc = null;
		String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.getNetworkOperator();
		if (operator != null && operator.length() >= 3) {
			// Everything after the first three characters is the network code, "260" for "310260",
			// and an operator of exactly three characters gives an empty string.
			mnc = operator.substring(3);
		}
		return mnc;
	}

	/**
	 * Get SIM mobile country code.
	 */
	public String getSimMcc() {
		String mcc = null;
		String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.getSimOperator();
		if (operator != null && operator.length() >= 3) {
			mcc = operator.substring(0, 3);
		}

		return mcc;
	}

	/**
	 * Get SIM mobile network code.
	 */
	public String getSimMnc() {
		String mnc = null;
		String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.getSimOperator();
		if (operator != null && operator.length() >= 3) {
			mnc = operator.substring(3);
		}

		return mnc;
	}

	/**
	 * Get device model.
	 * 
	 * @return device model name
	 */
	public String getDeviceModel() {
		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;
		// Avoids repeating the manufacturer when the model name already begins with it, and the
		// comparison is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	/**
	 * Get Device ID
	 */
	public String getDeviceId() {

		String id = "";
		int methodIndex = 0;

		// Tries the Android ID, the build serial and the telephony device id in that order,
		// stopping at the first trimmed value that AesCrypto.verifySecret accepts; a fourth pass
		// only logs the failure and sets the id to an empty string. For example, if the Android ID
		// is rejected and the serial accepted, the loop ends after two passes and returns the
		// serial.
		while (!AesCrypto.verifySecret(id) && methodIndex < 4) {
			final String candidateId;
			ElvavoLog.debug(logTag, "Try to look for device ID using method " + methodIndex);

			switch (methodIndex) {
			case 0:
				candidateId = readAndroidId(context);
				break;
			case 1:
				candidateId = getSerialNumber();
				break;
			case 2:
				candidateId = readTelephonyDeviceId(context);
				break;
			default:
				ElvavoLog.error(logTag, "Failed to find device id!");
				candidateId = "";
				break;
			}
			
			id = candidateId.trim();
			methodIndex++;
		}

		ElvavoLog.debug(logTag, "Device ID: " + id);
		return id;
	}

	/**
	 * Get phone number
	 */
	public String getPhoneNumber() {
		String phoneNumber = null;
		// Without READ_PHONE_STATE the telephony manager is not queried and null is returned.
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			// Read SIM's phone number from telephony manager
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = (tm == null ? null : tm.getLine1Number());
		}
		return phoneNumber;
	}

	/**
	 * Get the screen size.
	 */
	public String getScreenSize() {
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		final Point size = new Point();
		// Display.getSize is looked up by reflection, and if the lookup or the call fails, the
		// width and height getters fill the point instead.
		try {
			final Method getSizeMethod = Display.class.getMethod("getSize",
					Class.forName("android.graphics.Point"));
			getSizeMethod.invoke(display, size);

		} catch (Exception ex) {
			// fall back to the plain width and height
			size.x = display.getWidth();
			size.y = display.getHeight();
		}

		// Formatted as width, "x", height, for example "1080x1920".
		return size.x + "x" + size.y;
	}

	/**
	 * Get CPU clock.
	 */
	public static float getCpuMaxFreq() {
		float cpuClock = 0;
		// Any failure to run the command or to parse its output is logged, and the result stays 0.
		try {
			// gets the cpu clock data from the file
			cpuClock = readIntFromFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		} catch (Exception ex) {
			ElvavoLog.errorWithThrowable(logTag, "get CPU Clock error", ex);
		}
		return cpuClock;
	}

	/**
	 * Get available RAM size.
	 */
	public float getAvailableRam() {
		float ramSize = 0f;
		try {
			final ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			manager.getMemoryInfo(memoryInfo);
			// availMem is the available memory in bytes, returned as a float, and 0 is returned if
			// the service call fails.
			ramSize = memoryInfo.availMem;
		} catch (Exception ex) {
			ElvavoLog.errorWithThrowable(logTag, "Failed to get ram size", ex);
		}

		return ramSize;
	}

	/**
	 * Get OS version.
	 * 
	 * @return os version
	 */
	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Get platform name.
	 * 
	 * @return platform name
	 */
	public static String getPlatformName() {
		return "com.elvavo.platform.android";
	}

	/**
	 * Reads the file by running cat in a child process and parses the output as an int, wrapping
	 * any failure, including non-numeric output, in a new Exception.
	 */
	private static int readIntFromFile(String filePath) throws Exception {
		int value = 0;
		try {
			ProcessBuilder processBuilder = new ProcessBuilder("/system/bin/cat", filePath);
			Process process = processBuilder.start();
			InputStream inputStream = process.getInputStream();
			String fileValue = readStream(inputStream);
			value = Integer.parseInt(fileValue);
		} catch (Exception ex) {
			throw new Exception(ex);
		}

		return value;
	}

	private static String readStream(InputStream is) {
		StringBuilder builder = new StringBuilder();
		Scanner scanner = new Scanner(is);

		while (scanner.hasNextLine()) {
			// Lines are joined without separators, so a single-line number reads back unchanged.
			builder.append(scanner.nextLine());
		}
		scanner.close();
		return builder.toString();
	}

	private static String readAndroidId(Context context) {
		String secretString = "";

		secretString = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

		// Null or empty becomes an empty string, as in the other two id helpers, so getDeviceId
		// can trim the result without a null check.
		if (TextUtils.isEmpty(secretString)) {
			secretString = "";
		}

		return secretString;
	}

	private static String getSerialNumber() {
		String secretString = "";

		secretString = Build.SERIAL;
		if (TextUtils.isEmpty(secretString)) {
			secretString = "";
		}

		return secretString;
	}

	private static String readTelephonyDeviceId(Context context) {
		String secretString = "";

		// Needs READ_PHONE_STATE, and without it or without a telephony service the result is
		// empty, so getDeviceId moves to its next pass.
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				secretString = telephonyManager.getDeviceId();
				if (TextUtils.isEmpty(secretString)) {
					secretString = "";
				}
			}
		}

		return secretString;

	}
}
