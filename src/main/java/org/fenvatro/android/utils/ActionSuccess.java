/*
 * Abstract callback whose single action receives a string id from the caller.
 */
package org.fenvatro.android.utils;

public abstract class ActionSuccess {

	abstract public void action(String id);
	
}
