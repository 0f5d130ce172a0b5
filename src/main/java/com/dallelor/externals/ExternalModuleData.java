/*
 * Base for external device objects: subclasses implement read, commit and printValues, and
 * setAddress stores the device address with its 16-digit hex text, used in their error messages.
 */
package com.dallelor.externals;

import java.io.IOException;

/**
 * <p>Description: Base class for external module objects</p>
 */
public abstract class ExternalModuleData {
    public long Address;
    public String AddressString;
    public long LastReadTime;

    abstract public void read() throws IOException;

    abstract public void commit();

    abstract public void printValues();

    public void setAddress(long address) {
        this.Address = address;
        this.AddressString = Long.toHexString(address);

        // Address 0xAB28 gives 000000000000ab28; a value already 16 digits long is kept as is.
        if(AddressString.length()<16) {
            // Left pad to make 16 characters
            AddressString = "0000000000000000" + AddressString;
            AddressString = AddressString.substring(AddressString.length()-16);
        }
    }
}
