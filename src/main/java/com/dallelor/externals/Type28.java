/*
 * Temperature probe data: read takes the 8-byte block as one long, treats its bits as a Celsius
 * double and derives Fahrenheit; commit and printValues do nothing.
 */
package com.dallelor.externals;

import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class Type28 extends ExternalModuleData {
    public double TempC;
    public double TempF;

    public void read() throws IOException {
        byte[] readDeviceBlock = JANOS.readDeviceBlock(Address);

        if(readDeviceBlock.length!=8) throw new IOException("Unable to read " + AddressString);
        LastReadTime = System.currentTimeMillis();

        long longBits = ArrayUtils.getLong(readDeviceBlock, 0);
        TempC = Double.longBitsToDouble(longBits);
        // For example 25.0 C gives 77.0 F.
        TempF = TempC * 9.0 / 5.0 + 32.0;
    }

    public void commit() {}

    public void printValues() {}
}
