// Stand-in for App Inventor.
package com.google.appinventor.components.runtime;

/**
 * Empty here; App Inventor's interface declares constants and getDispatchDelegate.
 */
public interface Component {
}
