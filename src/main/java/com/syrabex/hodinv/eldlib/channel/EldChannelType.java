package com.syrabex.hodinv.eldlib.channel;

/** How the app reaches the ELD device: classic Bluetooth (RFCOMM) or Bluetooth Low Energy. */
public enum EldChannelType {
    Bluetooth,
    BLE
}
