/*
 * Links an EldChannel to commands and message handlers. sendCommand writes a command's frame and
 * reports the result back to that command. The channel is given this controller in open and feeds
 * the bytes it receives to onData, where an EldMessage.Reader turns them into messages that are
 * logged and offered to each registered handler.
 */
package com.syrabex.hodinv.eldlib;

import com.syrabex.hodinv.eldlib.channel.EldChannel;
import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldMessage;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Writes commands to a channel and hands every message it reads to the handlers it is for. */
public class EldController {
    private final EldChannel mChannel;
    /**
     * CopyOnWriteArrayList lets addHandler run while onData is iterating on another thread; a loop
     * already running keeps seeing the list as it was when it began.
     */
    private final List<EldHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final EldMessage.Reader mReader = new EldMessage.Reader();
    private volatile EldLogger mLogger;

    public EldController(EldChannel channel) {
        mChannel = channel;
    }

    public void setReconnectRate(long reconnectRate) {
        mChannel.setReconnectRate(reconnectRate);
    }

    public void setLogger(EldLogger logger) {
        mLogger = logger;
    }

    public void open() {
        mChannel.open(this);
    }

    public void close() {
        mChannel.close();
    }

    public void addHandler(EldHandler handler) {
        mHandlers.add(handler);
    }

    public void sendCommand(EldCommand command) {
        byte[] frame = command.toFrame();
        try {
            mChannel.write(frame);
        } catch (IOException e) {
            // A failed write reports onSent(false, e) and returns before logging, so the logger
            // only sees frames the channel accepted.
            command.onSent(false, e);
            return;
        }
        if (mLogger != null) {
            mLogger.onFrame(false, frame);
        }
        command.onSent(true, null);
    }

    /** Bytes the channel received. */
    public void onData(byte[] data, int length) {
        for (EldMessage message : mReader.feed(data, length)) {
            if (mLogger != null) {
                mLogger.onFrame(true, message.toFrame());
            }
            for (EldHandler handler : mHandlers) {
                if (handler.isMessageForHandler(message)) {
                    handler.handleMessage(message);
                }
            }
        }
    }
}
