package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.message.EldMessage;

import java.util.Arrays;

/** A message the app sends to the device; two commands are equal when their frames are. */
public class EldCommand extends EldMessage {
    private final FutureCallback<Boolean> mCallback;

    public EldCommand(byte id, byte[] payload, FutureCallback<Boolean> callback) {
        super(id, payload);
        mCallback = callback;
    }

    /** Called by the controller once the frame is written, or failed to be. */
    public void onSent(boolean written, Throwable error) {
        if (mCallback == null) {
            return;
        }
        if (written) {
            mCallback.onResult(true);
        } else {
            mCallback.onError(error);
        }
    }

    /** A J1939 port byte followed by the PGN, 3 bytes little-endian. */
    protected static byte[] pgnPayload(byte port, long pgn) {
        return new byte[]{port, (byte) pgn, (byte) (pgn >> 8), (byte) (pgn >> 16)};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EldCommand && ((EldCommand) o).getId() == getId()
                && Arrays.equals(((EldCommand) o).getPayload(), getPayload());
    }

    @Override
    public int hashCode() {
        return 31 * getId() + Arrays.hashCode(getPayload());
    }
}
