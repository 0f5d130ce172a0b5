package com.dallelor.controlpanel;

import com.dallelor.externals.ExternalTypes;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Vector;

/**
 * API for the User Control Panels found on the one wire bus.
 */
public class ControlPanel implements Runnable {

	/* ------------------------------------- CONSTANTS ------------------------------------- */

	/** LED Select Mask position. Allows selection of a LED for a command. */
	private static final byte LED_SELECT_MASK_POS = 0;

	/** LED State Mask Position. The state of the LED that is being commanded. */
	private static final byte LED_STATE_POS = 2;

	/** Flash Rate Position in the flash command block. */
	private static final byte FLASH_RATE_POS = 4;

	/** Flash Count Position in the flash command block. */
	private static final byte FLASH_COUNT_POS = 5;

	/** Action mask for acknowledging switches. */
	private static final byte SWITCH_ACK_POS = 6;

	/** Action mask for resetting switches. */
	private static final byte SWITCH_RESET_POS = 8;

	/** Position for written 1wire command byte. */
	private static final byte COMMAND_POS = 10;

	/** Position for written command parameter byte. */
	private static final byte COMMAND_PARAMETER_POS = 11;

	/** Position for Alarm tone frequency. */
	private static final byte TONE_FREQUENCY_POS = 12;

	/** Position for Alarm tone count. */
	private static final byte TONE_COUNT_POS = 13;

	/** Position for Alarm tone length. */
	private static final byte TONE_LENGTH_POS = 14;

	/** Position for Alarm period. */
	private static final byte PERIOD_POS = 16;

	/** Position for Alarm duration. */
	private static final byte ALARM_DURATION_POS = 18;

	/** Total size of a written block. */
	private static final byte BLOCK_SIZE = 20;

	// control panel command constants

	/** Turn an LED off. */
	public static final byte LED_OFF = -1;

	/** Turn the led on or solid. */
	public static final byte LED_ON = 0x00;

	/** Flash rate for slow flashing. */
	public static final byte FLASH_SLOW = 0x01;

	/** Flash rate for medium flashing. */
	public static final byte FLASH_MEDIUM = 0x02;

	/** Flash rate for fast flashing. */
	public static final byte FLASH_FAST = 0x03;

	/** Flash count for continuous flashing. */
	public static final byte FLASH_CONTINUOUS = 0x00;

	/** No Command should be executed at the current time. */
	public static final byte NO_COMMAND = 0x00;

	/** Resets the Panel. */
	public static final byte RESET = 0x01;

	/** Sets the LED brightness of the panel. */
	public static final byte SET_PANEL_BRIGHTNESS = 0x02;

	/** Plays a built-in sound on the panel speaker, selected by the command parameter byte. */
	public static final byte PLAY_SOUND = 0x03;

	/** Sets the volume level of the User Panel audio, given by the command parameter byte. */
	public static final byte SET_AUDIO_VOLUME = 0x04;

	/** Sounds a programmable alarm using the tone, period, duration and volume parameters. */
	public static final byte SOUND_ALARM = 0x05;

	/** Silences the programmed alarm sound (used with the SOUND_ALARM command). */
	public static final byte SILENCE_ALARM = 0x06;

	
	/* ---------------------------------------- VAR'S -------------------------------------- */

	/** Thread that is monitoring the control panel */
	private Thread _thd = null;

	/** Rate at which to poll the control panel. */
	private int _monitorRate = 5000;

	/** Listeners waiting for switch presses from the control panel. */
	private Vector _listeners = new Vector();

	/** Block of data to write/control the control panel. */
	private final byte[] _writeBlock = new byte[BLOCK_SIZE];

	/** Number of times each switch was pressed. */
	private int[] _switchPresses = new int[12];

	/** State of Control Panel LEDs */
	private int _leds = 0;

	/** State of control panel LED's that have been commanded. */
	private int _ledsMask = 0;

	/** Flag to check LED responses. */
	private boolean _checkLeds = true;

	/** LED's that are ON */
	private int _onMask = 0;

	/** LED's in slow flashing state in the initial command. */
	private int _slowFlashMask = 0;

	/** LED's in medium flashing state in the initial command. */
	private int _medFlashMask = 0;

	/** LED's in fast flashing state in the initial command. */
	private int _fastFlashMask = 0;

	/** LED's commanded to flash a limited number of times. */
	private int _ignoreMask = 0;

	/** Number of User Control Panels that were found. */
	private int _panelCount = 0;

	/** IDs for all of the control panels that were found. */
	private long[] _panels = null;

	/** One Wire Thread Lock */
	private final Object _oneWireLock = new Object();

	/** Gets the addresses of the control panels. 
	 * @return a long[] of the addresses of all the control panels
	 */
	public long[] getPanels() {
		// Returns the internal array itself, so a caller's changes show up here. Each enumeration
		// replaces the array.
		return _panels;
	}

	/**
	 * Enumerates the panels on the one wire bus.
	 */
	public void enumeratePanels() {
		// Two passes over the device list. The first counts addresses whose low byte is 0xfa so
		// the array is sized exactly. The second fills it in list order. Both run under the one
		// wire lock, so the monitor never reads a panel while the count and array change.
		synchronized (_oneWireLock) {
			_panelCount = 0;
			JANOS.uptimeMillis();
			long[] addresses = JANOS.getExternalDeviceList();
			for (int i = 0; i < addresses.length; i++) {
				if ( ( addresses[i] & 0xff ) == ExternalTypes.CONTROL_PANEL_TYPE ) {
					_panelCount++;
				}
			}
			_panels = new long[_panelCount];
			_panelCount = 0;
			for (int i = 0; i < addresses.length; i++) {
				if ( ( addresses[i] & 0xff ) == ExternalTypes.CONTROL_PANEL_TYPE ) {
					_panels[_panelCount++] = addresses[i];
				}
			}
		}
	}

	/**
	 * Constructs a control panel class, enumerating the panels.
	 */
	public ControlPanel() {
		enumeratePanels();
	}

	/**
	 * Gets the hex string of a previously enumerated panel.
	 * 
	 * @param index
	 *            The index in the _panels array to get.
	 * @return Hex string of the specified panel.
	 */
	public String getHexAddress(int index) {
		// An index at or past the panel count, or a zero address, throws NullPointerException. A
		// negative index fails on the array access instead.
		if ((index < _panelCount) && (_panels[index] != 0)) {
			return Long.toHexString(_panels[index]);
		}
		throw new NullPointerException( "Panel does not exist at " + index );
	}

	/**
	 * Adds a listener for control panel presses.
	 * 
	 * @param listener
	 *            The listener to add.
	 */
	public void addListener(ControlPanelListener listener) {
		// Duplicates are ignored, so a listener added twice is still called once per event.
		if (!_listeners.contains(listener)) {
			_listeners.addElement(listener);
		}
	}

	/**
	 * Monitors the control panel switch states at the given monitor rate.
	 * 
	 * @param rate
	 *            The sleep time between polls in milliseconds.
	 */
	public void monitorSwitches(int rate) {
		// The rate is read before every sleep, so a new rate takes effect after the current sleep
		// ends.
		_monitorRate = rate;
		monitorSwitches();
	}

	/**
	 * Monitors the control panel switch states at the current monitor rate.
	 */
	public void monitorSwitches() {
		// Only the first call starts a thread. It is a daemon, so it does not keep the VM running.
		if (_thd == null) {
			_thd = new Thread(this, "Monitor Switches");
			_thd.setDaemon(true);
			_thd.start();
		}
	}

	/**
	 * Gets the leds state from the last monitor switch check.
	 * 
	 * @return The status of the leds in the last monitoring cycle.
	 */
	public int getLeds() {
		return _leds;
	}

	/**
	 * Thread method that monitors each panel's switches. The panels are read every 10 seconds or
	 * whenever a device is alarming. Any detected press is passed on to the control panel
	 * listeners after it has been released.
	 */
	public void run() {
		try {
			int previousSwitchStates = 0;
			int pressedMask = 0;
			byte[] buffer = null;
			// Panels are read once 10 s have passed since the last read, or whenever any device
			// reports an alarm. Between checks the thread sleeps _monitorRate ms.
			long timer = JANOS.uptimeMillis() + 10000;
			boolean testLeds = false;
			while (true) {
				testLeds = false;
				if ( JANOS.uptimeMillis() > timer ) {
					timer = JANOS.uptimeMillis() + 10000;
					testLeds = true;
				}
				long[] alarmingDevices = null;
				synchronized ( _oneWireLock ) {
					alarmingDevices = JANOS.getAlarmingDeviceList();
				}
				if ((alarmingDevices != null) && (alarmingDevices.length != 0)) {
					testLeds = true;
				}
				if ( testLeds ) {
					timer = JANOS.uptimeMillis() + 10000;
					for (int i = 0; i < _panelCount; i++) {
						try {
							synchronized (_oneWireLock) {
								System.out.print( '.' );
								buffer = JANOS.readDeviceBlock(_panels[i]);
								// A reply is exactly four bytes: switch states in the first short
								// and LED states in the second, at the same offsets as the write
								// block's select and state fields. Any other reply is skipped.
								if ((buffer != null) && (buffer.length == 4)) {
									int switchStates = ArrayUtils.getShort(buffer, LED_SELECT_MASK_POS);
									_leds = ArrayUtils.getShort(buffer, LED_STATE_POS);
									// The tracked masks hold every panel, 12 bits a panel like the
									// select masks, so this panel's LEDs are moved to its block.
									int panelBits = 0xfff << (i * 12);
									int leds = _leds << (i * 12);
									int ledsMask = _ledsMask & panelBits;
									int ignoreMask = _ignoreMask & panelBits;
									// restore the commanded led states if the panel differs from them.
									if (_checkLeds && (leds != ledsMask)) {
										int differentLeds = leds ^ ledsMask;
										// Where only LEDs of a limited flash differ, nothing is sent.
										if (differentLeds != ignoreMask) {
											// LEDs commanded on or flashing continuously are sent
											// again. These calls take _oneWireLock again, which this
											// thread already holds.
											if (_onMask != 0) {
												setLEDs(_onMask, _onMask);
											}
											if (_slowFlashMask != 0) {
												flashLEDs(_slowFlashMask, FLASH_SLOW, FLASH_CONTINUOUS);
											}
											if (_medFlashMask != 0) {
												flashLEDs(_medFlashMask, FLASH_MEDIUM, FLASH_CONTINUOUS);
											}
											if (_fastFlashMask != 0) {
												flashLEDs(_fastFlashMask, FLASH_FAST, FLASH_CONTINUOUS);
											}
										}
									}
									// A limited flash that has ended no longer shows in the
									// reported LEDs, so its bits are cleared from _ignoreMask.
									if ((ignoreMask != 0) & ((ignoreMask ^ leds) != 0)) {
										_ignoreMask &= leds | ~panelBits;
									}
									// Count held switches and report the ones that have been released.
									int switchDifference = switchStates;
									int pressedMaskBit = 1;
									// A switch that is still down adds one to its count on each
									// poll. Once it reads up with a non-zero count, listeners get
									// switch number j + 1 + i * 12 and the count, and the count
									// resets. Example: switch 3 on the second panel (i = 1, j = 2)
									// is reported as 15.
									if ( ( switchStates != 0 ) || ( pressedMask != 0 ) ) {
										pressedMaskBit = 1;
										for (int j = 0; j < 12; j++) {
											if ((switchDifference & 1) == 1) {
												_switchPresses[j]++;
												pressedMask |= (1 << j);
											} else if (_switchPresses[j] > 0) {
												int count = _listeners.size();
												for (int k = 0; k < count; k++) {
													ControlPanelListener fpl = (ControlPanelListener) _listeners
															.elementAt(k);
													fpl.switchPressed(this, j + 1 + (i * 12),
															_switchPresses[j]);
												}
												pressedMask &= ~pressedMaskBit;
												_switchPresses[j] = 0;
											}
											switchDifference >>= 1;
											pressedMaskBit <<= 1;
										}
									}
									
									// if switches are pressed, notify the listeners and acknowledge the switches.
									if (switchStates != 0) {
										// Listeners get the raw state shifted 12 bits per panel.
										// Java uses only the low five bits of an int shift
										// distance, so each panel keeps its own bits only while i
										// * 12 stays below 32.
										int count = _listeners.size();
										for (int k = 0; k < count; k++) {
											ControlPanelListener fpl = (ControlPanelListener) _listeners
													.elementAt(k);
											fpl
													.switchesPressed(this, switchStates << ( i * 12 )
															);
										}
										// The acknowledgement is sent on every poll that sees a
										// switch down, not only the first.
										acknowledgeSwitches(i, switchStates);
									}
									
									// read this panel again while switches are pressed or releases are pending.
									if ( ( switchStates != 0 ) || ( pressedMask != 0 ) ) {
										// Stepping i back rereads this panel at once, with no
										// sleep, until every switch is released and reported.
										// Other panels wait meanwhile.
										i--;
									}
								}
							}
						} catch (Exception e) {
							// A failed read is logged and the loop moves on to the next panel.
							FileLogger.error("Error reading User Control Panel", e);
						}
					}
				}
				try {
					// An interrupt is only logged, and the loop keeps running.
					Thread.sleep(_monitorRate);
				} catch (InterruptedException e) {
					FileLogger.error(null, e);
				}
			}
		} catch (Exception e) {
			// Any exception reaching here ends the thread. _thd stays set, so monitorSwitches will
			// not start another.
			FileLogger.error( "Error reading User Control Panel", e );
			FileLogger.debug( "Done monitoring control panel" );
		}
	}

	/**
	 * Acknowledges the specified switches.
	 * 
	 * @param panelIndex
	 *            The index of the control panel to command as configured on the one wire bus.
	 * @param mask
	 *            The switches to acknowledge.
	 * @throws IOException
	 *             If the panel cannot be commanded.
	 * @throws Exception
	 *             if there is an error writing to the panel.
	 */
	public void acknowledgeSwitches(int panelIndex, int mask) throws IOException, Exception {
		if (_panelCount == 0) {
			throw new RuntimeException("There are no Control Panels Connected");
		}
		try {
			synchronized (_oneWireLock) {
				// The whole block is zeroed, so only the acknowledge field is set and the command
				// byte is NO_COMMAND. A panelIndex outside the found panels fails on the array
				// access, and that exception is logged and rethrown.
				ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte)0);
				ArrayUtils.setShort(_writeBlock, SWITCH_ACK_POS, (short)mask);
				JANOS.writeDeviceBlock(_panels[panelIndex], _writeBlock);
			}
		} catch (Exception e) {
			FileLogger.error("Error acknowledging switches", e);
			throw e;
		}
	}

	/**
	 * Sends the reset command to all panels.
	 * 
	 * @throws Exception
	 *             if there is an error writing to the panel.
	 * @throws IOException
	 *             If the panel cannot be commanded.
	 */
	public void resetPanels() throws IOException, Exception {
		if (_panelCount == 0) {
			throw new RuntimeException("There are no Control Panels Connected");
		}
		try {
			for (int i = 0; i < _panelCount; i++) {
				synchronized (_oneWireLock) {
					ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte)0);
					// Each panel gets its own write of a zeroed block with only the RESET command
					// byte set.
					_writeBlock[COMMAND_POS] = RESET;
					JANOS.writeDeviceBlock(_panels[i], _writeBlock);
				}
			}
		} catch (Exception e) {
			FileLogger.error("Error resetting panels", e);
			throw e;
		}
	}

	/**
	 * Sets the brightness level of the panels. The command is written to each connected panel.
	 * 
	 * @param brightness -
	 *            The brightness value to send.
	 * @throws Exception
	 *             if there is an error writing to the panel.
	 * @throws IOException
	 *             If the panel cannot be commanded.
	 */
	public void setLedBrightness( byte brightness ) throws IOException, Exception {
		if (_panelCount == 0) {
			throw new RuntimeException("There are no Control Panels Connected");
		}
		try {
			for (int i = 0; i < _panelCount; i++) {
				synchronized (_oneWireLock) {
					ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte)0);
					_writeBlock[COMMAND_POS] = SET_PANEL_BRIGHTNESS;
					_writeBlock[COMMAND_PARAMETER_POS] = brightness;
					JANOS.writeDeviceBlock(_panels[i], _writeBlock);
				}
			}
		} catch (Exception e) {
			FileLogger.error("Error setting LED brightness", e);
			throw e;
		}
	}

	/**
	 * Sets the volume level of the User Panel audio alarms and sounds.
	 * 
	 * @param volume
	 *            The volume level to send.
	 * @throws Exception
	 *             if there is an error writing to the panel.
	 * @throws IOException
	 *             If the panel cannot be commanded.
	 */
	public void setVolume(byte volume) throws IOException, Exception {
		if (_panelCount == 0) {
			throw new RuntimeException("There are no Control Panels Connected");
		}
		try {
			for (int i = 0; i < _panelCount; i++) {
				synchronized (_oneWireLock) {
					ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte)0);
					_writeBlock[COMMAND_POS] = SET_AUDIO_VOLUME;
					_writeBlock[COMMAND_PARAMETER_POS] = volume;
					JANOS.writeDeviceBlock(_panels[i], _writeBlock);
				}
			}
		} catch (Exception e) {
			FileLogger.error("Error setting volume", e);
			throw e;
		}
	}
	
	/**
	 * Turns a control panel LED on or off.
	 * 
	 * @param channel
	 *            The channel to command starting at 1 and counting up through the panels.
	 * @param state
	 *            The state of the LED that is being commanded.
	 * @throws IOException
	 *             If the panel cannot be commanded.
	 * @throws Exception
	 *             If there is an error writing to the panel.
	 */
	public void setLED(int channel, boolean state) throws IOException, Exception {
		if (_panelCount == 0) {
			throw new RuntimeException("There are no Control Panels Connected");
		}
		try {
			if ((channel < 1) || (channel > (_panelCount * 12))) {
				throw new IllegalArgumentException("Invalid Channel");
			}
			// Channel 1 maps to bit 0. Channel 13 maps to bit 12, the first LED of the second
			// panel.
			setLEDs(1 << (channel - 1), (state) ? 1 << (channel - 1) : 0);
		} catch (Exception e) {
			FileLogger.error("Error commanding the control panel LED", e);
			throw e;
		}
	}

	/**
	 * Turns the control panel LEDs on/off across the panels.
	 * 
	 * @param ledSelectMask
	 *            Bit mask of leds to command starting at 1 and counting up through the panels.
	 * @param ledOnOffMask
	 *            Bit mask of the desired LED state. 1 = ON, 0 = OFF.
	 * @throws IOException
	 *             If the panel cannot be commanded.
	 * @throws Exception
	 *             If there is an error writing to the panel.
	 */
	public void setLEDs(int ledSelectMask, int ledOnOffMask) throws IOException, Exception {
		if (_panelCount == 0) {
			throw new RuntimeException("There are no Control Panels Connected");
		}
		try {
			for (int i = 0; i < _panelCount; i++) {
				// The global mask is cut into 12-bit blocks, one per panel. For example, select
				// mask 0x1001 gives block 0x001 to panel 0 and 0x001 to panel 1. Panels with an
				// empty block get no write.
				int ledSelectMaskBlock = (ledSelectMask >> (i * 12)) & 0xfff;
				if (ledSelectMaskBlock != 0) {
					int ledOnOffMaskBlock = (ledOnOffMask >> (i * 12)) & 0xfff;
					synchronized (_oneWireLock) {
						ArrayUtils.setShort(_writeBlock, LED_SELECT_MASK_POS, (short)ledSelectMaskBlock);
						ArrayUtils.setShort(_writeBlock, LED_STATE_POS, (short)ledOnOffMaskBlock);
						// Everything from the flash rate onward is zeroed, so no flash,
						// acknowledge or command field left by an earlier write goes out again.
						ArrayUtils.arrayFill(_writeBlock, FLASH_RATE_POS, BLOCK_SIZE, (byte)0);
						// Cleared while the write and mask updates run. run reads this flag under
						// the same lock.
						_checkLeds = false;
						JANOS.writeDeviceBlock(_panels[i], _writeBlock);
						// Selected LEDs take their new on/off state in the tracked masks, at their
						// place across the panels, and no longer flash; unselected LEDs keep theirs.
						int ledSelectPanelMask = ledSelectMaskBlock << (i * 12);
						_ledsMask &= ~ledSelectPanelMask;
						_ledsMask |= (ledOnOffMask & ledSelectPanelMask);
						_onMask &= ~ledSelectPanelMask;
						_onMask |= (ledOnOffMask & ledSelectPanelMask);
						_slowFlashMask &= ~ledSelectPanelMask;
						_medFlashMask &= ~ledSelectPanelMask;
						_fastFlashMask &= ~ledSelectPanelMask;
						_checkLeds = true;
					}
				}
			}
		} catch (Exception e) {
			FileLogger.error("Error commanding the Control Panel LEDs", e);
			throw e;
		}
	}

	/**
	 * Flashes a control panel LED on or off at the specified rate.
	 * 
	 * @param channel
	 *            The channel to flash starting at 1 and counting up through the panels.
	 * @param flashRate
	 *            The rate at which to flash the LED.
	 * @param flashCount
	 *            The number of times to flash the LED.
	 * @throws IOException
	 *             If the panel cannot be commanded.
	 * @throws Exception
	 *             If there is an error writing to the panel.
	 */
	public void flashLED(int channel, int flashRate, int flashCount) throws IOException, Exception {
		if (_panelCount == 0) {
			throw new RuntimeException("There are no Control Panels Connected");
		}
		try {
			if ((channel < 1) || (channel > (_panelCount * 12))) {
				throw new IllegalArgumentException("Invalid Channel");
			}
			flashLEDs(1 << (channel - 1), flashRate, flashCount);
		} catch (Exception e) {
			FileLogger.error("Error flashing the Control Panel LED", e);
			throw e;
		}
	}

	/**
	 * Flashes the control panel LEDs on/off at the specified rate for the specified number of times.
	 * 
	 * @param ledSelectMask
	 *            Bit mask of leds to flash starting at 1 and counting up through the panels.
	 * @param flashRate
	 *            The rate at which to flash the LEDs.
	 * @param flashCount
	 *            The number of times to flash the LEDs.
	 * @throws IOException
	 *             If the panel cannot be commanded.
	 * @throws Exception
	 *             If there is an error writing to the panel.
	 */
	public void flashLEDs(int ledSelectMask, int flashRate, int flashCount) throws IOException, Exception {
		if (_panelCount == 0) {
			throw new RuntimeException("There are no Control Panels Connected");
		}
		try {
			for (int i = 0; i < _panelCount; i++) {
				int ledSelectMaskBlock = (ledSelectMask >> (i * 12)) & 0xfff;
				if (ledSelectMaskBlock != 0) {
					// The rate is checked only for panels with selected LEDs, so an empty mask
					// never throws. Valid rates run from LED_OFF (-1) through FLASH_FAST (3).
					if ((flashRate < LED_OFF) || (flashRate > FLASH_FAST)) {
						throw new IllegalArgumentException("Invalid Flash Rate");
					}
					synchronized (_oneWireLock) {
						ArrayUtils.setShort(_writeBlock, LED_SELECT_MASK_POS, (short)ledSelectMaskBlock);
						// LED_OFF writes state 0 for the selected LEDs. Any other rate writes them
						// as on.
						if (flashRate == LED_OFF) {
							ArrayUtils.setShort(_writeBlock, LED_STATE_POS, (short)0);
						} else {
							ArrayUtils.setShort(_writeBlock, LED_STATE_POS, (short)ledSelectMaskBlock);
						}
						_writeBlock[FLASH_RATE_POS] = (byte)flashRate;
						// The count is cast to a byte, so only its low eight bits are sent; 300
						// becomes 44.
						_writeBlock[FLASH_COUNT_POS] = (byte)flashCount;
						ArrayUtils.arrayFill(_writeBlock, FLASH_COUNT_POS + 1, BLOCK_SIZE, (byte)0);
						_checkLeds = false;
						JANOS.writeDeviceBlock(_panels[i], _writeBlock);
						// Continuous commands (count FLASH_CONTINUOUS) are remembered per rate so
						// run can send them again. Limited counts go into _ignoreMask, and LED_OFF
						// removes the LEDs from every tracked mask. Each panel's LEDs take their
						// place across the panels.
						int ledSelectPanelMask = ledSelectMaskBlock << (i * 12);
						if (((flashRate >= LED_ON) & (flashCount == FLASH_CONTINUOUS))) {
							_ledsMask |= ledSelectPanelMask;
							switch (flashRate) {
							case LED_ON:
								_onMask |= ledSelectPanelMask;
								break;
							case FLASH_SLOW:
								_slowFlashMask |= ledSelectPanelMask;
								break;
							case FLASH_MEDIUM:
								_medFlashMask |= ledSelectPanelMask;
								break;
							case FLASH_FAST:
								_fastFlashMask |= ledSelectPanelMask;
								break;
							}
						} else if (((flashRate >= LED_ON) & (flashCount != FLASH_CONTINUOUS))) {
							_ignoreMask |= ledSelectPanelMask;
						} else {
							_ledsMask &= ~ledSelectPanelMask;
							_onMask &= ~ledSelectPanelMask;
							_slowFlashMask &= ~ledSelectPanelMask;
							_medFlashMask &= ~ledSelectPanelMask;
							_fastFlashMask &= ~ledSelectPanelMask;
						}
						_checkLeds = true;
					}
				}
			}
		} catch (Exception e) {
			FileLogger.error("Error flashing the Control Panel LEDs", e);
			throw e;
		}
	}
	
	/**
	 * Plays a sound on the control panel speaker.
	 * 
	 * @param soundId -
	 * 			The id of the built-in sound to play.
	 * @throws Exception
	 *                If there is an error writing out the command.
	 * @throws IOException
	 *             If the panel cannot be commanded.
	 */
	public void playSound( byte soundId ) throws IOException, Exception {
		if ( _panelCount == 0 ) {
			throw new RuntimeException( "There are no Control Panels Connected" );
		}
		try {
			synchronized ( _oneWireLock ) {
				ArrayUtils.arrayFill( _writeBlock, 0, COMMAND_POS, (byte)0);
				_writeBlock[COMMAND_POS] = PLAY_SOUND;
				_writeBlock[COMMAND_PARAMETER_POS] = soundId;
				// The sound, alarm and silence commands are written to the first found panel only.
				JANOS.writeDeviceBlock( _panels[0], _writeBlock );
			}
		} catch (Exception e) {
			FileLogger.error( "Error playing control panel sound", e );
			throw e;
		}
	}

	/**
	 * Sounds an alarm on the control panel.
	 * 
	 * @param toneFrequency
	 *            The frequency of the alarm.
	 * @param toneCount
	 *            The count of the alarm chirps.
	 * @param toneLength
	 *            The length of an individual tone chirp.
	 * @param period
	 *            The period of the alarms.
	 * @param duration
	 *            The amount of time to sound the alarm.
	 * @param volume
	 *            The volume level to sound the alarm.
	 * @throws Exception
	 *                If there is an error writing out the command.
	 * @throws IOException
	 *             If the panel cannot be commanded.
	 */
	public void soundAlarm(byte toneFrequency, byte toneCount, short toneLength, short period, short duration,
			byte volume) throws IOException, Exception {
		if (_panelCount == 0) {
			throw new RuntimeException("There are no Control Panels Connected");
		}
		try {
			synchronized (_oneWireLock) {
				// Parameters go into a zeroed block, so any field not set here is sent as 0. The
				// three shorts sit at even offsets after the single-byte tone fields.
				ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte)0);
				_writeBlock[COMMAND_POS] = SOUND_ALARM;
				_writeBlock[COMMAND_PARAMETER_POS] = volume;
				_writeBlock[TONE_FREQUENCY_POS] = toneFrequency;
				_writeBlock[TONE_COUNT_POS] = toneCount;
				ArrayUtils.setShort(_writeBlock, TONE_LENGTH_POS, toneLength);
				ArrayUtils.setShort(_writeBlock, PERIOD_POS, period);
				ArrayUtils.setShort(_writeBlock, ALARM_DURATION_POS, duration);
				JANOS.writeDeviceBlock(_panels[0], _writeBlock);
			}
		} catch (Exception e) {
			FileLogger.error("Error playing control panel sound", e);
			throw e;
		}
	}
	
	/**
	 * Silences a control panel alarm.
	 * 
	 * @throws Exception
	 *                If there is an error writing out the command.
	 * @throws IOException
	 *             If the panel cannot be commanded.
	 */
	public void silenceAlarm() throws IOException, Exception {
		if (_panelCount == 0) {
			throw new RuntimeException("There are no Control Panels Connected");
		}
		try {
			synchronized (_oneWireLock) {
				ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte)0);
				_writeBlock[COMMAND_POS] = SILENCE_ALARM;
				// Silencing sends only the command byte, with every other field zero.
				JANOS.writeDeviceBlock(_panels[0], _writeBlock);
			}
		} catch (Exception e) {
			FileLogger.error("Error playing control panel sound", e);
			throw e;
		}
	}
}
