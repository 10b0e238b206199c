/*
 * Abstract callback with a single no-argument action for subclasses to implement.
 */
package org.fenvatro.android.utils;

public abstract class ActionError {

	abstract public void action();
}
