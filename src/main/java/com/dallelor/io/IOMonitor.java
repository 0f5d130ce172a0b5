/*
 * Polls the input and output state words on a single daemon thread, started once by start, and
 * notifies each registered listener whenever any bit differs from the last reported states. The
 * public static fields hold the latest states and the XOR masks of changed bits for listeners to
 * read; setScanRate changes the pause between polls.
 */
package com.dallelor.io;

import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

import java.util.EventObject;
import java.util.Vector;

public class IOMonitor implements Runnable
{
	private static Thread _thd = null;
	private static Vector _listeners = new Vector();
	public static int ChangedInputs;
	public static int InputStates;
	public static int ChangedOutputs;
	public static int OutputStates;
	private static int _sleepTime = 100;

	/**
	Adds a listener
	*/
	public static void addListener(IOChangedListener listener)
	{
		_listeners.addElement(listener);
		FileLogger.info("IO Monitor listener added");
	}

	/**
	Starts Monitor
	*/
	public static void start()
	{
		if (_thd == null)
		{
			_thd = new Thread(new IOMonitor());
			_thd.setDaemon(true);
			_thd.setName("Monitor Internal IO");
			_thd.start();
		}
	}

	/**
	Sets the scan rate of the running monitor
	*/
	public static void setScanRate(int sleepTime)
	{
		_sleepTime = sleepTime;
	}

	public void run()
	{
		int lastInputStates;
		int lastOutputStates;
		IOChangedListener listener;

		FileLogger.info("IO Monitor started");
		JANOS.getIoSignature();

		lastInputStates = JANOS.getInputStates();
		lastOutputStates = JANOS.getOutputStates();
		try
		{
			while (true)
			{
				InputStates = JANOS.getInputStates();
				OutputStates = JANOS.getOutputStates();
				// XOR sets exactly the changed bits: last 0b0101 and now 0b0110 give 0b0011.
				ChangedInputs = InputStates ^ lastInputStates;
				ChangedOutputs = OutputStates ^ lastOutputStates;

				if ((ChangedInputs != 0) || (ChangedOutputs != 0))
				{
					// Baselines advance only after a change, so each change is reported once.
					lastInputStates = InputStates;
					lastOutputStates = OutputStates;
					for (int index = 0;index < _listeners.size();index++)
					{
						listener = (IOChangedListener) _listeners.elementAt(index);
						// A listener that fails is logged, and the others and the monitor go on.
						try
						{
							listener.ioChanged(new EventObject(this));
						} catch (Exception ex) {
							FileLogger.error("Error in IO Monitor listener: " + ex.getMessage());
						}
					}
				}

				Thread.sleep(_sleepTime);
			}
		} catch (Exception ex) {
			// Any exception here, including an interrupted sleep, ends the thread, and since _thd
			// stays set, start will not launch another.
			FileLogger.error("Error in input state monitor: " + ex.getMessage());
		}
	}
}
