/*
 * Runs timed Bluetooth scans, either classic discovery through a broadcast receiver or a BLE scan
 * through LeScanCallback. Each scan runs for SCAN_TIME and then hands a callback the devices it
 * found, keyed by address, along with the bonded devices. Both scans fill one static map that is
 * cleared when any scan starts, and the callback receives that same map instance. BLE results can
 * be narrowed to devices that advertise a chosen service UUID, which parseAdvertisementPacket
 * pulls out of the raw advertisement. There are also helpers to turn RSSI into a label and to sort
 * devices strongest first.
 */
package com.syrabex.hodinv.eldlib.channel.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BHelper {
    /**
     * Stops scanning after 15 seconds.
     */
    private static final long SCAN_TIME = 15000;

    /**
     * Created on first use and cleared at the start of each scan. A callback that keeps this map
     * will see it emptied by the next scan.
     */
    private static Map<String, BTDevice> mFoundDevices;
    /**
     * Set to false when the classic receiver is registered and to true once the timeout
     * unregisters it, so the receiver is unregistered at most once per scan.
     */
    private static boolean unRegistered;

    /**
     * Create a BroadcastReceiver for ACTION_FOUND.
     */
    private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE stands in when the intent carries no RSSI.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                // Remember the device if it was not seen yet
                if (!mFoundDevices.containsKey(device.getAddress())) {
                    Log.d("CONNECTION", "found device: " + device.getAddress() + " Name: " + device.getName());
                    mFoundDevices.put(device.getAddress(), new BTDevice(device, rssi, device.getName()));
                }
            }
        }
    };

    /**
     * Scan for devices
     *
     * @param c      the application context
     */
    public static void scanForEldDevices(final Context c, final ScanResult result) {
        // Default Bluetooth adapter, null if the device has no Bluetooth.
        final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        //get the list of paired devices
        final Set<BluetoothDevice> finalPairedDevices = ba != null
                ? ba.getBondedDevices() : Collections.<BluetoothDevice>emptySet();

        // Whichever way this branch goes, the map starts each scan empty.
        if (mFoundDevices == null) {
            mFoundDevices = new HashMap<String, BTDevice>();
        }else if(!mFoundDevices.isEmpty()) {
            mFoundDevices.clear();
        }
        // With no adapter, the callback runs at once with an empty map and an empty bonded set.
        if (ba != null) {
            register(c);
            unRegistered = false;
            ba.startDiscovery();
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one, such as the main thread. After 15000 ms the receiver is
            // removed, discovery is cancelled, and results are delivered.
            new Handler().postDelayed(new Runnable() {  //scan for SCAN_TIME interval and then stop
                @Override
                public void run() {
                    if (!unRegistered)
                        unregister(c);
                    unRegistered = true;
                    ba.cancelDiscovery();
                    result.onScanned(BHelper.mFoundDevices, finalPairedDevices);
                }
            }, SCAN_TIME);
        } else {
            Toast.makeText(c, "Your device not support bluetooth", Toast.LENGTH_LONG).show();
            result.onScanned(BHelper.mFoundDevices, finalPairedDevices);
        }
    }

    private static void register(Context c) {
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        c.registerReceiver(mReceiver, filter);
    }

    private static void unregister(Context c) {
        // unregister the BroadcastReceiver
        c.unregisterReceiver(mReceiver);
    }

    public static void scanLeDevice(final UUID mSelectedUUID, final LeScanResult leScanResult) {
        // Default Bluetooth adapter
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //get the list of paired devices
        final Set<BluetoothDevice> finalPairedDevices = mBluetoothAdapter.getBondedDevices();

        if (mFoundDevices == null) {
            mFoundDevices = new HashMap<String, BTDevice>();
        }else if(!mFoundDevices.isEmpty()) {
            mFoundDevices.clear();
        }
        // Device scan callback.
        final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // put the found device into mFoundDevices map if not already there
                synchronized (mFoundDevices) {
                    if (mSelectedUUID != null) {
                        if (!mFoundDevices.containsKey(device.getAddress())) {
                            if (parseAdvertisementPacket(scanRecord).contains(mSelectedUUID)) {
                                Log.d("BLE_UUID", "match");
                                mFoundDevices.put(device.getAddress(), new BTDevice(device, rssi, device.getName()));
                            }else {
                                if (parseAdvertisementPacket(scanRecord).size() > 0) {
                                    Log.d("BLE_UUID", "not match");
                                }
                            }
                        }
                    } else {
                        mFoundDevices.put(device.getAddress(), new BTDevice(device, rssi, device.getName()));
                    }

                }
            }
        };
        // The stop timer is posted before the scan starts. Below API 18 neither the scan nor
        // onFoundLeDevice ever runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 18) {
                    mBluetoothAdapter.stopLeScan(leScanCallback);
                    leScanResult.onFoundLeDevice(BHelper.mFoundDevices, finalPairedDevices);
                }
            }
        }, SCAN_TIME);
        if (Build.VERSION.SDK_INT >= 18) {
            mBluetoothAdapter.startLeScan(leScanCallback);
        }

    }

    /**
     * Walks the advertisement as a chain of structures, each made of a length byte, a type byte
     * and then length-1 data bytes. Parsing stops at a zero length (padding) or at a length that
     * runs past the buffer. A new structure is only started while at least three bytes remain.
     */
    private static List<UUID> parseAdvertisementPacket(final byte[] advertisedData) {
        byte[] buffer = Arrays.copyOf(advertisedData, advertisedData.length);
        int offset = 0;
        List<UUID> uuids = new LinkedList<UUID>();

        while (offset < (buffer.length - 2)) {
            // Parse the pieces of the advertised data packet
            int len = buffer[offset++] & 0xFF;
            if (len == 0)
                break;
            if (len > buffer.length - offset)
                break;
            // end marks the start of the next structure, and offset is reset to it after the
            // switch however far a case read.
            int end = offset + len;
            int type = buffer[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still counts the type byte, so each pass needs more than 2. The two
                    // bytes are little-endian: bytes 0x0D 0x18 give 0x180d, which is placed into
                    // the Bluetooth base UUID as 0000180d-0000-1000-8000-00805f9b34fb.
                    while (len > 2) {
                        int uuid16 = buffer[offset++] & 0xFF;
                        uuid16 |= (buffer[offset++] & 0xFF) << 8;
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len > 16) {
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long leastSignificantBits = byteBuffer.getLong();
                            long mostSignificantBits = byteBuffer.getLong();
                            Log.d("UUID", "=" + new UUID(mostSignificantBits, leastSignificantBits).toString());
                            uuids.add(new UUID(mostSignificantBits, leastSignificantBits));
                        } catch (IndexOutOfBoundsException e) {
                        } finally {
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;

                case 0xFF:  // Manufacturer Specific data (RFduinoBLE.advertisementData)
                    while (len > 1) {
                        len--;
                    }
                    break;

                default:
                    offset += (len - 1);
                    break;
            }
            offset = end;
        }

        return uuids;
    }

    public interface LeScanResult {
        void onFoundLeDevice(Map<String, BTDevice> devices, Set<BluetoothDevice> finalPairedDevices);
    }

    public interface ScanResult {
        void onScanned(Map<String, BTDevice> devices, Set<BluetoothDevice> finalPairedDevices);
    }

    /**
     * Label bands: -60 is Excellent, -80 Good, -95 Fair, -105 Weak, and -110 or lower is Poor.
     */
    public static String getSignalStrength(int rssi) {
        if (rssi > -70)
            return "Excellent";
        else if (rssi <= -70 && rssi > -85)
            return "Good";
        else if (rssi <= -85 && rssi > -100)
            return "Fair";
        else if (rssi <= -100 && rssi > -110)
            return "Weak";
        else if (rssi <= 110)
            return "Poor";
        return "";
    }

    /**
     * Holds the RSSI and name as read when the device was first stored.
     */
    public static class BTDevice implements Comparable<BTDevice> {
        private BluetoothDevice device;
        private int rssi;
        private String mName;

        public BTDevice(BluetoothDevice device, int rssi, String mName) {
            this.device = device;
            this.rssi = rssi;
            this.mName = mName;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(BluetoothDevice device) {
            this.device = device;
        }

        public int getRssi() {
            return rssi;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public String getmName() {
            return mName;
        }

        public void setmName(String mName) {
            this.mName = mName;
        }

        /**
         * A higher RSSI sorts first, so a device at -60 comes before one at -80 and sorting puts
         * the strongest signal at the front.
         */
        @Override
        public int compareTo(BTDevice another) {
            if (this.getRssi() > another.getRssi())
                return -1;
            else if (this.getRssi() < another.getRssi())
                return 1;
            else
                return 0;
        }
    }

}
