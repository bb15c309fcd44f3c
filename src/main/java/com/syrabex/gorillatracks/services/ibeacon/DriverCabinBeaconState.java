/*
 * Lists the three states reported for the cabin beacon lookup.
 */
package com.syrabex.gorillatracks.services.ibeacon;

public enum DriverCabinBeaconState {
    OK,
    NOT_FOUND,
    IN_BLE_SCAN_MODE
}
