package com.dallelor.io;

import java.util.EventObject;

/**
Interface defining an IO Changed Listener.
*/
public interface IOChangedListener
{
	/**
	Notification that some I/O points have changed.
	*/
	public void ioChanged(EventObject event);
}
