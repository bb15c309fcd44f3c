/*
 * Stand-in for the Simma ELD device (plain stand-in, no firmware): it speaks the app's frame
 * format (EldMessage) on a pair of streams, such as Robolectric's Bluetooth socket, and answers
 * from its own vehicle state. Every TICK ms it sends its status (software version below 0x3C, so
 * the link runs without HMAC), its location, the J1939 PGNs the app filtered and, once set, its
 * digital odometer; the vehicle moves on at its speed. A digital-odometer set is confirmed with an
 * OBD2 odometer reply.
 */
package com.syrabex.standin;

import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimmaDevice {
    static final long TICK = 500;
    private static final byte ENGINE_SA = 0x00;
    private static final byte MID_ENGINE = (byte) 0x80;

    public volatile double speedKmh;
    public volatile int rpm;
    public volatile double engineHours;
    public volatile double odometerKm;
    public volatile double latitude = 40.9;
    public volatile double longitude = -74.0;
    public volatile boolean busOdometer = true;
    /** A bus that carries only the high-resolution distance (PGN 65217). */
    public volatile boolean onlyHighResolutionOdometer;
    /** A silent device keeps its link open but sends nothing. */
    public volatile boolean silent;
    public volatile String vin = "";
    public volatile int softwareVersion = 0x3B;
    public volatile int hardwareVersion = 0x02;
    /** Unidentified-driving records: each is {lat 1e-7, lon 1e-7, UTC seconds, odometer, rpm, hours, speed}. */
    public final List<int[]> records = new ArrayList<>();

    private final InputStream mIn;
    private final OutputStream mOut;
    private final Set<Long> mFilters = new HashSet<>();
    private volatile Integer mDigitalOdometer;
    private volatile boolean mStopped;
    private Thread mTick;

    public SimmaDevice(InputStream fromApp, OutputStream toApp) {
        mIn = fromApp;
        mOut = toApp;
    }

    public void start() {
        new Thread(this::read, "SimmaDevice-read").start();
        mTick = new Thread(this::tick, "SimmaDevice-tick");
        mTick.start();
    }

    /** Stops sending; returns once the last frame has been sent. */
    public void stop() throws InterruptedException {
        mStopped = true;
        if (mTick != null) {
            mTick.interrupt();
            mTick.join();
        }
    }

    private void read() {
        EldMessage.Reader reader = new EldMessage.Reader();
        byte[] buffer = new byte[256];
        while (!mStopped) {
            try {
                int n = mIn.read(buffer);
                if (n < 0) {
                    return;
                }
                for (EldMessage m : reader.feed(buffer, n)) {
                    answer(m);
                }
            } catch (IOException e) {
                // A pipe reports a writer thread that ended; the next write revives it.
                pause(50);
            }
        }
    }

    private void tick() {
        while (!mStopped) {
            pause(TICK);
            odometerKm += speedKmh * TICK / 3600000.0;
            if (rpm > 0) {
                engineHours += TICK / 3600000.0;
            }
            byte[] status = new byte[15];
            status[13] = (byte) hardwareVersion;
            status[14] = (byte) softwareVersion;
            send(EldMessage.STATUS, status);
            send(EldMessage.LOCATION, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int) Math.round(latitude * 1e7)).putInt((int) Math.round(longitude * 1e7)).array());
            Set<Long> filters;
            synchronized (mFilters) {
                filters = new HashSet<>(mFilters);
            }
            for (long pgn : filters) {
                sendPgn(pgn);
            }
            Integer digital = mDigitalOdometer;
            if (digital != null) {
                send(EldMessage.DIGITAL_ODOMETER, le(digital + (int) Math.round(odometerKm / 1.609344 * 10), 4));
            }
        }
    }

    private void answer(EldMessage m) {
        byte[] p = m.getPayload();
        send(EldMessage.ACK, new byte[]{m.getId()});
        switch (m.getId()) {
            case EldMessage.SET_FILTER_J1939:
                synchronized (mFilters) {
                    mFilters.add(EldMessageUtils.readLE(p, 1, 3));
                }
                break;
            case EldMessage.REQUEST_J1939:
                sendPgn(EldMessageUtils.readLE(p, 1, 3));
                break;
            case EldMessage.REQUEST_J1587:
                sendPid(p[0] & 0xFF);
                break;
            case EldMessage.SEND_TX_OBD2:
                answerObd2(p);
                break;
            case EldMessage.OBD2_VIN_REQUEST:
                sendObd2(concat(new byte[]{0x02, 0x01}, vin.getBytes(), new byte[]{0}));
                break;
            case EldMessage.SET_DIGITAL_ODOMETER:
                mDigitalOdometer = (int) EldMessageUtils.readLE(p, 0, 4) - (int) Math.round(odometerKm / 1.609344 * 10);
                sendObd2Odometer();
                break;
            case EldMessage.RECORD_COUNT_REQUEST:
                send(EldMessage.RECORD_COUNT, le(records.size(), 4));
                break;
            case EldMessage.BATCH_REQUEST:
                synchronized (records) {
                    for (int[] r : records) {
                        ByteBuffer b = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN);
                        b.putInt(r[0]).putInt(r[1]).putInt(r[2]).putInt(r[3]).putShort((short) r[4]).putInt(r[5]).put((byte) r[6]);
                        send(EldMessage.RECORD, b.array());
                    }
                }
                send(EldMessage.RECORDS_END, new byte[0]);
                break;
            case EldMessage.RECORD_DISCARD:
                synchronized (records) {
                    records.clear();
                }
                break;
        }
    }

    private void answerObd2(byte[] p) {
        if (p.length < 8 || p[6] != 0x01) {
            return;
        }
        int pid = p[7] & 0xFF;
        switch (pid) {
            case 0x0C:
                sendObd2(new byte[]{0x0C, (byte) (rpm * 4 >> 8), (byte) (rpm * 4)});
                break;
            case 0x0D:
                sendObd2(new byte[]{0x0D, (byte) Math.round(speedKmh)});
                break;
            case 0x1F:
                int seconds = (int) (engineHours * 3600) & 0xFFFF;
                sendObd2(new byte[]{0x1F, (byte) (seconds >> 8), (byte) seconds});
                break;
            case 0x2E:
                sendObd2Odometer();
                break;
        }
    }

    private void sendObd2Odometer() {
        Integer digital = mDigitalOdometer;
        if (digital != null) {
            int v = digital + (int) Math.round(odometerKm / 1.609344 * 10);
            sendObd2(new byte[]{0x2E, (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
        }
    }

    private void sendObd2(byte[] reply) {
        send(EldMessage.RECEIPT_OBD2, concat(new byte[]{0x06, 0x02, (byte) 0xF1, 0x33, (byte) reply.length}, reply));
    }

    private void sendPgn(long pgn) {
        byte[] data;
        if (pgn == 65265L) {
            data = new byte[]{0, (byte) Math.round(speedKmh * 256), (byte) (Math.round(speedKmh * 256) >> 8), 0, 0, 0, 0, 0};
        } else if (pgn == 61444L) {
            data = new byte[]{0, 0, 0, (byte) (rpm * 8), (byte) (rpm * 8 >> 8), 0, 0, 0};
        } else if (pgn == 65253L) {
            data = concat(le(Math.round(engineHours / 0.05), 4), le(0, 4));
        } else if (pgn == 65248L && busOdometer && !onlyHighResolutionOdometer) {
            data = concat(le(0, 4), le(Math.round(odometerKm / 0.125), 4));
        } else if (pgn == 65217L && busOdometer) {
            data = concat(le(Math.round(odometerKm / 0.005), 4), le(0, 4));
        } else if (pgn == 65260L) {
            data = (vin + "*").getBytes();
        } else {
            return;
        }
        byte[] header = {0x06, (byte) pgn, (byte) (pgn >> 8), (byte) (pgn >> 16), (byte) 0xFF, ENGINE_SA, (byte) data.length};
        send(EldMessage.RECEIPT_J1939, concat(header, data));
    }

    private void sendPid(int pid) {
        byte[] data;
        if (pid == 190) {
            data = le(rpm * 4, 2);
        } else if (pid == 84) {
            data = new byte[]{(byte) Math.round(speedKmh / 1.609344 / 0.5)};
        } else if (pid == 247) {
            data = le(Math.round(engineHours / 0.05), 4);
        } else if (pid == 245 && busOdometer && !onlyHighResolutionOdometer) {
            data = le(Math.round(odometerKm / 1.609344 * 10), 4);
        } else if (pid == 237) {
            data = concat(new byte[]{(byte) vin.length()}, vin.getBytes());
        } else {
            return;
        }
        send(EldMessage.RECEIPT_J1587, concat(new byte[]{MID_ENGINE, (byte) pid}, data));
    }

    private synchronized void send(byte id, byte[] payload) {
        if (silent) {
            return;
        }
        try {
            mOut.write(new EldMessage(id, payload).toFrame());
            mOut.flush();
        } catch (IOException e) {
            // The app's read side is closed or gone; the frame is lost as on a real link.
        }
    }

    private static byte[] le(long value, int length) {
        byte[] b = new byte[length];
        EldMessageUtils.writeLE(b, 0, length, value);
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int i = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, i, p.length);
            i += p.length;
        }
        return out;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
