package com.dallelor.controlpanel;

/**
 * Interface for listening for control panel events.
 */
public interface ControlPanelListener {
	/**
	 * Passes control panel switch press events to the listener.
	 * 
	 * @param cp
	 *            The control panel which had switches pressed.
	 * @param switchMask
	 *            Bit mask of the switches currently pressed, shifted by 12 bits per panel.
	 * @return True if the message was processed.
	 */
	boolean switchesPressed(Object cp, int switchMask);

	/**
	 * Passes a released control panel switch to the listener.
	 * 
	 * @param cp
	 *            The control panel which had the switch pressed.
	 * @param switchCount
	 *            The number of the switch pressed.
	 * @param pressCount
	 *            The number of polls the switch was seen pressed.
	 * @return True if the message was processed.
	 */
	boolean switchPressed(Object cp, int switchCount, int pressCount);

}
