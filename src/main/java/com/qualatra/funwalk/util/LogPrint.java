/*
 * Both print overloads have empty bodies, so logging through this class produces no output.
 */
package com.qualatra.funwalk.util;

import java.text.SimpleDateFormat;

public class LogPrint {

	static private final SimpleDateFormat sdObj1 = new SimpleDateFormat("yyyyMMdd");
	static private final SimpleDateFormat sdObj2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");;

	public static void print(String strContent) {
	}

	public static void print(Exception e) {
	}
}
