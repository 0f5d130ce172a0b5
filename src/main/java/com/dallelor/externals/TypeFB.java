/*
 * Data object for type 0xFB: every method is empty, so Outputs is never changed here.
 */
package com.dallelor.externals;

import java.io.IOException;

/**
 * <p>Description: 4XOUT - Power Relay</p>
 */
public class TypeFB extends ExternalModuleData {
    public boolean[] Outputs = new boolean[4];

    public void read() throws IOException {}

    public void setOutput(int channel, boolean state) {}

    public void commit() {}

    public void printValues() {}
}
