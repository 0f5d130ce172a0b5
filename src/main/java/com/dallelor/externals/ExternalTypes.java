/*
 * Low-byte codes naming external device types; ExternalModules masks each address with 0xFF and
 * compares it to these to pick a data class, and INTERNAL_IO_TYPE has no class there.
 */
package com.dallelor.externals;

/**
 * <p>Description: List of the various known external devices</p>
 */
public class ExternalTypes {
    public static final int SMART_BATTERY_TYPE = 0x26;
    public static final int TEMP_PROBE_TYPE = 0x28;
    public static final int THREE_CHANNEL_DIMMER_TYPE = 0xF9;
    public static final int CONTROL_PANEL_TYPE = 0xFA;
    public static final int FOUR_ROUT_TYPE = 0xFB;
    public static final int RTD_TYPE = 0xFC;
    public static final int TEN_VOLT_TYPE = 0xFD;
    public static final int FOUR_TWENTY_MILLIAMP_TYPE = 0xFE;
    public static final int INTERNAL_IO_TYPE = 0xFF;
}
