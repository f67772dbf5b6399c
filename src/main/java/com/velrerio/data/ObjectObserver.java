/*
 * Single-method callback handed an object; PersistentGlobals passes it the changed key.
 */
package com.velrerio.data;

public interface ObjectObserver{
	public void update( Object obj );
}
