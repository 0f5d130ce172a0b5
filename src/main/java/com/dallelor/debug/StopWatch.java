package com.dallelor.debug;

import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

import java.util.Date;

/**
 * Records up to 10 labelled timestamps, measured on JANOS uptime from the last start or reset.
 */
public class StopWatch {
    private static final String SPACES = "                                                  ";
    private long _start;
    private String[] _descriptions = new String[10];
    private long[] _captures = new long[10];
    private int _captureCount = 0;

    public StopWatch() {
        this._start = JANOS.uptimeMillis();
    }

    /**
     * Activates the stop watch and resets the stored values
     */
    public void reset() {
        _start = JANOS.uptimeMillis();
        // Old descriptions are not cleared; print reads only the first _captureCount entries.
        _captures = new long[10];
        _captureCount = 0;
    }

    /**
     * Records a single capture for future printing
     *
     * @param description Capture description
     */
    public void capture(String description) {
        // Once 10 captures are held, further captures are logged and ignored.
        if(_captureCount >= _captures.length) {
            FileLogger.error("Stopwatch has already taken " + _captures.length + " captures");
            return;
        }

        _descriptions[_captureCount] = description;
        _captures[_captureCount] = JANOS.uptimeMillis();
        _captureCount++;
    }

    /**
     * Prints the capture values and descriptions to the console
     */
    public void print() {
        StringBuffer sb = new StringBuffer();
        sb.append("Stopwatch started @ ");
        sb.append(new Date(_start));
        sb.append("\r\n");

        for(int i=0; i<_captureCount; i++) {
            sb.append(i + 1);
            sb.append("  ");
            sb.append(_descriptions[i]);
            // Pads each description to 50 columns so the times line up; a 12-character description
            // gets 38 spaces, and one of 50 or more gets none.
            sb.append(SPACES.substring(Math.min(_descriptions[i].length(), SPACES.length())));
            sb.append(" occured ");
            // Elapsed time since start, not since the previous capture.
            sb.append(_captures[i] - _start);
            sb.append(" millis since last reset\r\n");
        }

        System.out.println(sb.toString());
    }
}
