/*
 * Keeps one data object per external device address from JANOS.getExternalDeviceList and hands
 * them out by type. The low byte of an address picks the class, and objects are cached in the
 * static Devices table, so repeated calls return the same instances with their last readings.
 * getDeviceObject creates and caches on first sight, the typed getters filter the list by low byte
 * and copy matches into arrays, and readModule refreshes a device only if it is already cached.
 */
package com.dallelor.externals;

import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Description: Collection of IO related modules (i.e. LED, IO, and Dimming)</p>
 */
public class ExternalModules {
    /**
     * Key is Long.toHexString of the address, unpadded; nothing in this class removes an entry, so
     * a device that leaves the list stays cached.
     */
    public static Hashtable Devices = new Hashtable();

    private static ExternalModuleData getDeviceObject(long address) {
        ExternalModuleData emd = null;
        final String addressString = Long.toHexString(address);
        // Known addresses reuse the cached object with its earlier readings.
        if(Devices.containsKey(addressString)) emd = (ExternalModuleData) Devices.get(addressString);
        else {
            // Low byte picks the class, e.g. 0x28 gives Type28; any other byte, INTERNAL_IO_TYPE
            // 0xFF included, gives UnknownType.
            switch((int) (address & 0xFF)) {
                case ExternalTypes.THREE_CHANNEL_DIMMER_TYPE:
                    emd = new TypeF9();
                    break;
                case ExternalTypes.CONTROL_PANEL_TYPE:
                    emd = new TypeFA();
                    break;
                case ExternalTypes.FOUR_ROUT_TYPE:
                    emd = new TypeFB();
                    break;
                case ExternalTypes.RTD_TYPE:
                    emd = new TypeFC();
                    break;
                case ExternalTypes.TEN_VOLT_TYPE:
                    emd = new TypeFD();
                    break;
                case ExternalTypes.FOUR_TWENTY_MILLIAMP_TYPE:
                    emd = new TypeFE();
                    break;
                case ExternalTypes.SMART_BATTERY_TYPE:
                    emd = new Type26();
                    break;
                case ExternalTypes.TEMP_PROBE_TYPE:
                    emd = new Type28();
                    break;
                default:
                    emd = new UnknownType();
                    break;
            }
            // The address is set before caching, so every cached object already carries it.
            emd.setAddress(address);
            Devices.put(addressString, emd);
        }
        return emd;
    }

    /**
     * Matches keep the device list's order; no match gives an empty array.
     */
    private static ExternalModuleData[] getDevices(int type) {
        final long[] addresses = JANOS.getExternalDeviceList();

        final Vector devices = new Vector();
        for(int i=0; i<addresses.length; i++) {
            if((int) (addresses[i] & 0xff)==type) devices.addElement(getDeviceObject(addresses[i]));
        }

        final ExternalModuleData[] deviceArray = new ExternalModuleData[devices.size()];
        for(int i=0; i<devices.size(); i++) deviceArray[i] = (ExternalModuleData) devices.elementAt(i);

        return deviceArray;
    }

    public static ExternalModuleData[] getAllDevices() {
        final long[] addresses = JANOS.getExternalDeviceList();

        final Vector devices = new Vector();
        for(int i=0; i<addresses.length; i++) {
            devices.addElement(getDeviceObject(addresses[i]));
        }

        final ExternalModuleData[] deviceArray = new ExternalModuleData[devices.size()];
        for(int i=0; i<devices.size(); i++) deviceArray[i] = (ExternalModuleData) devices.elementAt(i);

        return deviceArray;
    }

    /**
     * getDeviceObject makes TypeFB for low byte 0xFB, so the cast holds for objects it created.
     */
    public static TypeFB[] getPower4RoutModules() {
        final ExternalModuleData[] devices = getDevices(ExternalTypes.FOUR_ROUT_TYPE);
        final TypeFB[] modules = new TypeFB[devices.length];
        for(int i=0; i<devices.length; i++) modules[i] = (TypeFB) devices[i];
        return modules;
    }

    /**
     * Same as getPower4RoutModules, for low byte 0xFD.
     */
    public static TypeFD[] get10VoltModules() {
        final ExternalModuleData[] devices = getDevices(ExternalTypes.TEN_VOLT_TYPE);
        final TypeFD[] modules = new TypeFD[devices.length];
        for(int i=0; i<devices.length; i++) modules[i] = (TypeFD) devices[i];
        return modules;
    }

    /**
     * Builds TypeF9 directly instead of through getDeviceObject, but with the same cache key, so
     * both paths share instances.
     */
    public static TypeF9[] get3ChannelLEDModules() {
        final long[] addresses = JANOS.getExternalDeviceList();

        final Vector f9Devices = new Vector();
        for(int i=0; i<addresses.length; i++) {
            final int type = (int) (addresses[i] & 0xff);
            if(type==ExternalTypes.THREE_CHANNEL_DIMMER_TYPE) {
                final String addressString = Long.toHexString(addresses[i]);
                TypeF9 f9;
                if(!Devices.containsKey(addressString)) {
                    f9 = new TypeF9();
                    f9.setAddress(addresses[i]);
                    Devices.put(addressString, f9);
                } else f9 = (TypeF9) Devices.get(addressString);

                f9Devices.addElement(f9);
            }
        }

        final TypeF9[] f9DeviceArray = new TypeF9[f9Devices.size()];
        for(int i=0; i<f9Devices.size(); i++) f9DeviceArray[i] = (TypeF9) f9Devices.elementAt(i);

        return f9DeviceArray;
    }

    /**
     * Same pattern as get3ChannelLEDModules, for low byte 0x28.
     */
    public static Type28[] getTempModules() {
        final long[] addresses = JANOS.getExternalDeviceList();

        final Vector devices = new Vector();
        for(int i=0; i<addresses.length; i++) {
            final int type = (int) (addresses[i] & 0xff);
            if(type==ExternalTypes.TEMP_PROBE_TYPE) {
                final String addressString = Long.toHexString(addresses[i]);
                Type28 emd;
                if(!Devices.containsKey(addressString)) {
                    emd = new Type28();
                    emd.setAddress(addresses[i]);
                    Devices.put(addressString, emd);
                } else emd = (Type28) Devices.get(addressString);

                devices.addElement(emd);
            }
        }

        final Type28[] deviceArray = new Type28[devices.size()];
        for(int i=0; i<devices.size(); i++) deviceArray[i] = (Type28) devices.elementAt(i);

        return deviceArray;
    }

    /**
     * Returns null when the address is not cached yet, so a getter must run first, or when its
     * type is neither; a block of the wrong length makes read throw IOException.
     */
    public static ExternalModuleData readModule(long address) throws IOException {
        String addressString = Long.toHexString(address);
        ExternalModuleData emd = null;
        if(Devices.containsKey(addressString)) {
            switch((int) (address & 0xFF)) {
                case ExternalTypes.TEMP_PROBE_TYPE:
                    // The casts only check that the cached object has the expected class.
                    emd = (Type28) Devices.get(addressString);
                    break;
                case ExternalTypes.TEN_VOLT_TYPE:
                    emd = (TypeFD) Devices.get(addressString);
                    break;
            }
            // Only temperature and 10 volt modules are read here
            if(emd != null) emd.read();
        }
        return emd;
    }

    /**
     * Maps raw linearly from 0..0xFFF0 onto min..max: raw 32760 with 0 and 10 gives 5.0, and raw
     * 65535 gives about 10.002, just above max.
     */
    public static float scaleValue(int raw, double min, double max) {
        double percent = ((double) raw / ((double) 0xFFF0));
        return (float) ((percent * (max - min)) + min);
    }
}
