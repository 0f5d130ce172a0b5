/*
 * Data object for the 0xFD ten-volt module. read decodes a 12-byte block into four inputs and two
 * outputs, each a 16-bit raw value scaled to volts. setChannel stages output levels in a 4-byte
 * buffer that commit sends to the device, and printValues prints the last readings.
 */
package com.dallelor.externals;

import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;

public class TypeFD extends ExternalModuleData {
    /**
     * Two 16-bit output levels, channel 0 at bytes 0-1 and channel 1 at bytes 2-3; kept between
     * calls, so commit always sends both.
     */
    private byte[] _outBytes = new byte[4];
    public int[] RawOut = new int[2];
    public double[] ValueOut = new double[2];
    public int[] RawIn = new int[4];
    public double[] ValueIn = new double[4];
    private DecimalFormat df = new DecimalFormat("0.000");

    public void read() throws IOException {
        byte[] readDeviceBlock = JANOS.readDeviceBlock(Address);

        if(readDeviceBlock.length!=12) throw new IOException("Unable to read " + AddressString);
        LastReadTime = System.currentTimeMillis();

        for(int channel=0; channel<4; channel++) {
            // Masking gives unsigned 0..65535, scaled to 0..10 volts.
            RawIn[channel] = ArrayUtils.getShort(readDeviceBlock, (channel * 2)) & 0xffff;
            ValueIn[channel] = ExternalModules.scaleValue(RawIn[channel], 0, 10);
        }
        for(int channel=0; channel<2; channel++) {
            // Outputs are the last four bytes, at offsets 8 and 10.
            RawOut[channel] = ArrayUtils.getShort(readDeviceBlock, (channel * 2) + 8) & 0xffff;
            ValueOut[channel] = ExternalModules.scaleValue(RawOut[channel], 0, 10);
        }
    }

    public void setChannel(int channel, double percent) {
        // Percent maps onto 0..0xFFFF: 50 gives 32767, and 100 gives 65535, stored as the short -1
        // with the same bits.
        int raw = (int) (0xFFFF * (percent/100.0));
        ArrayUtils.setShort(_outBytes, channel * 2, (short) raw);
    }

    public void commit() {
        JANOS.writeDeviceBlock(Address, _outBytes);
    }

    public void printValues() {
        System.out.println("Read " + AddressString + " @ " + new Date(LastReadTime));
        for(int channel=0; channel<4; channel++) {
            System.out.println("In " + (channel + 1) + ": " + RawIn[channel] + "   " + df.format(ValueIn[channel]));
        }
        for(int channel=0; channel<2; channel++) {
            System.out.println("Out " + (channel + 1) + ": " + RawOut[channel] + "   " + df.format(ValueOut[channel]));
        }
    }
}
