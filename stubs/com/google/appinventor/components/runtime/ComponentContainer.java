// Stand-in for App Inventor.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/**
 * App Inventor's interface also declares methods for adding and sizing children.
 */
public interface ComponentContainer {
	Activity $context();
	Form $form();
}
