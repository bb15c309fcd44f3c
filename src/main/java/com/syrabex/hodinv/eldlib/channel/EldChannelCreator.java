/*
 * Picks the channel class: BLE gets a BleChannel built with the context and address, and any other
 * type, null included, gets a BluetoothChannel for the address.
 */
package com.syrabex.hodinv.eldlib.channel;

import android.content.Context;

import com.syrabex.hodinv.eldlib.channel.ble.BleChannel;
import com.syrabex.hodinv.eldlib.channel.bluetooth.BluetoothChannel;

public class EldChannelCreator {

    public static EldChannel createChannel(EldChannelType type, Context context, String macAddress) {
        if (type == EldChannelType.BLE) {
            return new BleChannel(context, macAddress);
        }
        return new BluetoothChannel(macAddress);
    }
}
