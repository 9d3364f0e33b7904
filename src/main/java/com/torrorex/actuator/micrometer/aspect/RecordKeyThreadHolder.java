/*
 * Keeps one fingerprint per thread in a ThreadLocal. setFingerprint stores only the first one, so
 * the outermost call owns it, and lastFingerprintCheck removes it only when its owner asks.
 */
package com.torrorex.actuator.micrometer.aspect;

/**
 * 线程内埋点调用的指纹，用于嵌套调用时判断最外层(Parent)及最内层(LastChild)
 * <p>
 * 调用开始时设置指纹，线程内第一个指纹属于最外层调用；
 * 记录指标后清除指纹，外层调用不再重复记录同一异常
 */
public class RecordKeyThreadHolder {

	/**
	 * 线程内最外层调用的指纹
	 */
	private static final ThreadLocal<String> FIRST = new ThreadLocal<>();

	public static void setFingerprint(String fingerprint) {
		if (FIRST.get() == null) {
			FIRST.set(fingerprint);
		}
	}

	/**
	 * 是否最外层调用
	 */
	public static boolean firstFingerprintCheck(String fingerprint) {
		return fingerprint.equals(FIRST.get());
	}

	/**
	 * 是否仍需记录的最内层调用：本调用开始后内层调用未记录过指标(记录后指纹已清除)
	 * 最外层调用结束时一并清除线程内指纹
	 */
	public static boolean lastFingerprintCheck(String fingerprint) {
		// Read before the possible clear, so the owner still gets true. Example: outer A sets A
		// and inner B's set is ignored; B's check returns true and keeps A, then A's check returns
		// true and clears.
		boolean last = FIRST.get() != null;
		if (fingerprint.equals(FIRST.get())) {
			clearFingerprint();
		}
		return last;
	}

	public static void clearFingerprint() {
		FIRST.remove();
	}
}
