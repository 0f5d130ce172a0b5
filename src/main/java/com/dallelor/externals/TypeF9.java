package com.dallelor.externals;

import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;

/**
 * <p>Description: 3 Channel LED dimmer</p>
 */
public class TypeF9 extends ExternalModuleData {
    public int[] RawIn = new int[4];
    public double[] ValueIn = new double[4];
    private byte[] _writeBytes = new byte[16];

    public void read() throws IOException {
        byte[] readDeviceBlock = JANOS.readDeviceBlock(Address);

        // Expects a 16-byte block. The four raw inputs come from offsets 0 to 6 as unsigned
        // 0..65535.
        if(readDeviceBlock.length!=16) throw new IOException("Unable to read " + AddressString);
        LastReadTime = System.currentTimeMillis();

        for(int channel=0; channel<4; channel++) {
            RawIn[channel] = ArrayUtils.getShort(readDeviceBlock, (channel * 2)) & 0xffff;
        }
    }

    /**
     * Fades a channel (or channels)
     *
     * @param channelMask Binary value (i.e. channel 1 = 0x01, channel 2 = 0x02, channel 1 & 2 = 0x03)
     * @param percent     Percent fade target (i.e. 0 = off, 100 = full)
     * @param duration    Fade duration
     */
    public void fadeChannels(int channelMask, int percent, int duration) {
        // Only upper bounds are checked.
        if(channelMask>7) throw new IllegalArgumentException("Channel must be a binary mask between 0x00 and 0x07");
        if(percent>100) throw new IllegalArgumentException("Percent must be between 0 and 100");
        if(duration>0xFFFE) throw new IllegalArgumentException("Fade duration must be between 0 and 65534");

        // Maps percent onto 1..65535: 0 gives 1, 50 gives 32768, and 100 gives 65535 (stored as
        // bits 0xFFFF).
        double val = (double) percent / (double) 100;
        val *= 65534.0d;
        val += 1;

        // Write fade to point to set and duration
        for(int i=0; i<3; i++) {
            // Targets go to bytes 0, 2 and 4 for bits 0 to 2. Unselected channels keep whatever
            // the buffer held before.
            if(((channelMask >> i) & 1)==1) ArrayUtils.setShort(_writeBytes, i * 2, (short) val);
        }

        for(int i=0; i<3; i++) {
            // Durations go to bytes 8, 10 and 12, stored plus one, so a duration of 0 is written
            // as 1.
            if(((channelMask >> i) & 1)==1) ArrayUtils.setShort(_writeBytes, (i * 2) + 8, (short) (duration + 1));
        }
    }

    /**
     * Sends the whole 16-byte buffer, including values staged by earlier fades.
     */
    public void commit() {
        JANOS.writeDeviceBlock(Address, _writeBytes);
    }

    public void printValues() {}
}
