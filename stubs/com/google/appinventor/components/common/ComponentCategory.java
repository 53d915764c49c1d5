// Stand-in for App Inventor.
package com.google.appinventor.components.common;

public enum ComponentCategory {
	/**
	 * App Inventor's enum also lists its other palette categories.
	 */
	EXTENSION
}
