/*
 * Parses record frames and the batch's end frame, calling onParsedRecord for each record and
 * onComplete for the end. Every field is read in turn from a little-endian buffer. The time is
 * formatted twice in UTC, once as a date and once as a time of day.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Unidentified-driving records, one per frame: latitude, longitude (1e-7 degree), UTC time
 * (seconds), odometer, engine speed (2 bytes), engine hours, road speed (1 byte), all
 * little-endian; the end of a batch is a frame of its own.
 */
public abstract class EldHandlerBatchRecord implements EldHandler {

    public abstract void onParsedRecord(double latitude, double longitude, String date, String time, int odometer,
                                        int engineSpeed, int engineHours, int vehicleSpeed);

    public abstract void onComplete();

    @Override
    public void handleMessage(EldMessage message) {
        // The end frame carries nothing to parse, so it never reaches the buffer reads below.
        if (message.getId() == EldMessage.RECORDS_END) {
            onComplete();
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(message.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
        // Signed, so southern and western positions come out negative: 407128000 gives 40.7128.
        double lat = b.getInt() / 1e7;
        double lon = b.getInt() / 1e7;
        // The seconds are read unsigned and multiplied by 1000 for the milliseconds that Date
        // expects.
        Date time = new Date((b.getInt() & 0xFFFFFFFFL) * 1000);
        // Java evaluates arguments left to right, so the reads follow the layout: 4 bytes
        // odometer, 2 engine speed, 4 engine hours, 1 road speed. With the 12 bytes above that
        // makes 23.
        onParsedRecord(lat, lon, format("MM-dd-yyyy", time), format("HH:mm:ss", time), b.getInt(),
                b.getShort() & 0xFFFF, b.getInt(), b.get() & 0xFF);
    }

    private static String format(String pattern, Date date) {
        // A new formatter each call, because SimpleDateFormat is not thread-safe and must not be
        // shared.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        // End frames match with any payload; records need the full 23 bytes, so shorter ones are
        // skipped.
        return message.getId() == EldMessage.RECORDS_END
                || (message.getId() == EldMessage.RECORD && message.getPayload().length >= 23);
    }
}
