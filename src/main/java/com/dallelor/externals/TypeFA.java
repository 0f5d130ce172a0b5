/*
 * Data object for type 0xFA: read fetches and discards the device block; commit and printValues do
 * nothing.
 */
package com.dallelor.externals;

import com.dallelor.system.JANOS;

import java.io.IOException;

public class TypeFA extends ExternalModuleData {
    public double TempC;
    public double TempF;

    public void read() throws IOException {
        JANOS.readDeviceBlock(Address);
    }

    public void commit() {

    }

    public void printValues() {

    }
}
