/*
 * Stand-in for the Umeng analytics SDK's AnalyticsConfig (not served by any registry this build
 * reaches). Analytics is an outside reporting service, so the call does nothing.
 */
package com.umeng.analytics;

public class AnalyticsConfig {
	public static void enableEncrypt(boolean enabled) {
	}
}
