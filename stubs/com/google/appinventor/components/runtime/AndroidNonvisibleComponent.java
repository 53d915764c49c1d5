// Stand-in for App Inventor.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent {
	/**
	 * The form is ignored; App Inventor's class keeps it in a field.
	 */
	protected AndroidNonvisibleComponent(Form form) {
	}
}
