/*
 * Holds an administrative area's code with its Chinese and English names.
 */
package com.qualatra.funwalk.vo;

public class AdminInfo {
	public String adminCode;
	public String adminNameZH;
	public String adminNameEN;
}
