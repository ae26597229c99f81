/*
 * Holds a transition's type, easing and name, where -1 means unset for both codes. parseType and
 * parseEasing turn text into those codes, ignoring case.
 */
package com.alvavex.svenbenny.mibkit.model;

/**
 * TransitionSpec to keep track of transition properties
 * 
 */
public class TransitionSpec {

	private int type;
	private int easing;
	private String name;

	public TransitionSpec() {
		type = -1;
		easing = -1;
		name = null;
	}

	/**
	 * "push" gives 0 and "fade" gives 1. Null or any other text gives -1, the same as unset.
	 */
	public static int parseType(String type) {
		int result = -1;

		if (type != null) {
			if (type.equalsIgnoreCase("push")) {
				result = 0;
			} else if (type.equalsIgnoreCase("fade")) {
				result = 1;
			}
		}
		return result;
	}

	/**
	 * "linear" gives 0, "ease-in" 1, "ease-out" 2 and "ease-inout" 3, so "EASE-OUT" gives 2. Null
	 * or unknown text gives -1.
	 */
	public static int parseEasing(String easing) {
		int result = -1;

		if (easing != null) {
			if (easing.equalsIgnoreCase("linear")) {
				result = 0;
			} else if (easing.equalsIgnoreCase("ease-in")) {
				result = 1;
			} else if (easing.equalsIgnoreCase("ease-out")) {
				result = 2;
			} else if (easing.equalsIgnoreCase("ease-inout")) {
				result = 3;
			}
		}
		return result;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getEasing() {
		return easing;
	}

	public void setEasing(int easing) {
		this.easing = easing;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
