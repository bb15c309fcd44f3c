/*
 * Checks that an LE scan filtered by a 16-bit service UUID reports a device whose advertisement
 * lists that service. The raw record goes to the shadow adapter's single scan callback, and after
 * 15 seconds of fake time the result map, keyed by device address, holds that one device.
 */
package com.syrabex.hodinv.eldlib.channel.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BHelperTest {
    private Map<String, BHelper.BTDevice> mFound;

    @Test
    public void leScanFindsTheDeviceAdvertisingTheSelected16BitService() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The lambda keeps only the found map; the paired argument is ignored.
        BHelper.scanLeDevice(UUID.fromString("0000fe95-0000-1000-8000-00805f9b34fb"), (devices, paired) -> mFound = devices);

        // Complete list of 16-bit service UUIDs: 0xFE95, little-endian.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:77"), -60,
                new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0x95, (byte) 0xFE});
        // Advances 15 seconds of fake time before the result map is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertEquals(1, mFound.size());
        assertEquals("00:11:22:33:44:77", mFound.keySet().iterator().next());
    }
}
