package com.syrabex.hodinv.eldlib.application;

import com.syrabex.hodinv.eldlib.EldController;
import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldMessage;

import java.util.LinkedList;

/**
 * Sends queued commands one at a time: the head stays in flight until the device acknowledges
 * its id, and is sent again when no acknowledgement came within ACK_TIMEOUT.
 */
public class EldApplicationReliableQueue {
    private static final long ACK_TIMEOUT = 3000;

    public interface MessagesProcessing {
        void onMessageSend(EldCommand message);
    }

    private final EldController mController;
    private final MessagesProcessing mProcessing;
    private final LinkedList<EldCommand> mMessages = new LinkedList<>();
    private EldCommand mInFlight;
    private long mSentTime;

    public EldApplicationReliableQueue(EldController controller, MessagesProcessing processing) {
        mController = controller;
        mProcessing = processing;
        controller.addHandler(new EldHandler() {
            @Override
            public void handleMessage(EldMessage message) {
                onAck(message.getPayload()[0]);
            }

            @Override
            public boolean isMessageForHandler(EldMessage message) {
                return message.getId() == EldMessage.ACK && message.getPayload().length > 0;
            }
        });
    }

    private void onAck(byte id) {
        EldCommand done;
        synchronized (this) {
            if (mInFlight == null || mInFlight.getId() != id) {
                return;
            }
            done = mInFlight;
            mMessages.remove(done);
            mInFlight = null;
        }
        if (mProcessing != null) {
            mProcessing.onMessageSend(done);
        }
        send();
    }

    public void addMessage(EldCommand message) {
        synchronized (this) {
            if (!mMessages.contains(message)) {
                mMessages.add(message);
            }
        }
        sendIfIdle();
    }

    public synchronized void removeMessage(EldCommand message) {
        mMessages.remove(message);
        if (message.equals(mInFlight)) {
            mInFlight = null;
        }
    }

    public synchronized boolean isExist(EldCommand message) {
        return mMessages.contains(message);
    }

    /** Drops the waiting commands; the one in flight still completes. */
    public synchronized void clear() {
        mMessages.clear();
        if (mInFlight != null) {
            mMessages.add(mInFlight);
        }
    }

    /** Drops every command, the one in flight too. */
    public synchronized void hardClear() {
        mMessages.clear();
        mInFlight = null;
    }

    /** Sends the head of the queue now. */
    public void send() {
        EldCommand head;
        synchronized (this) {
            head = mMessages.peek();
            mInFlight = head;
            mSentTime = System.currentTimeMillis();
        }
        if (head != null) {
            mController.sendCommand(head);
        }
    }

    /** Sends the head unless a command is waiting for its acknowledgement. */
    public void sendIfIdle() {
        synchronized (this) {
            if (mInFlight != null && System.currentTimeMillis() - mSentTime < ACK_TIMEOUT) {
                return;
            }
        }
        send();
    }
}
