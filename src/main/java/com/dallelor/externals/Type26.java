/*
 * Decodes an 8-byte device block into status, temperature, voltage, current and threshold;
 * printValues prints three of them and commit writes nothing.
 */
package com.dallelor.externals;

import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class Type26 extends ExternalModuleData {
    public byte Status;
    public double TempC;
    public double Voltage;
    public double Current;
    public byte Threshold;

    public void read() throws IOException {
        byte[] readDeviceBlock = JANOS.readDeviceBlock(Address);

        // Prints the block length to the console on every read, before the length check.
        System.out.println(readDeviceBlock.length);

        // Any length other than 8 throws, leaving the earlier readings and LastReadTime unchanged.
        if(readDeviceBlock.length!=8) throw new IOException("Unable to read " + AddressString);
        LastReadTime = System.currentTimeMillis();

        Status = readDeviceBlock[0];
        // Units of 1/256 degree: 0x1900 gives 25.0. Voltage is in hundredths, so 1234 gives 12.34.
        // Current, at bytes 5-6, is 0.002441 per count.
        TempC = (double)ArrayUtils.getShort(readDeviceBlock, 1) / (double)0x100;
        Voltage = (double)ArrayUtils.getShort(readDeviceBlock, 3) / (double)100;
        Current = (double)ArrayUtils.getShort(readDeviceBlock, 5) * 0.002441;
        Threshold = readDeviceBlock[7];
    }

    public void commit() {}

    public void printValues() {
        System.out.println("Temp: " + TempC + ", Voltage: " + Voltage + ", Current: " + Current);
    }
}
