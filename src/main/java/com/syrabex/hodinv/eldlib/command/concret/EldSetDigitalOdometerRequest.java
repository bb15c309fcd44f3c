/*
 * Sends an odometer value to the device. A subclass learns of a successful write through
 * onDatagramSend.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

/** Sets the device's own odometer (miles, sent in 0.1 mi) that it then counts on from. */
public abstract class EldSetDigitalOdometerRequest extends EldCommand {
    public EldSetDigitalOdometerRequest(double odometer) {
        super(EldMessage.SET_DIGITAL_ODOMETER, payload(odometer), null);
    }

    private static byte[] payload(double odometer) {
        byte[] p = new byte[4];
        // Tenths are rounded to a whole number: 12345.67 mi becomes 123457, written into 4 bytes.
        EldMessageUtils.writeLE(p, 0, 4, Math.round(odometer * 10));
        return p;
    }

    public abstract void onDatagramSend();

    @Override
    public void onSent(boolean written, Throwable error) {
        // Replaces the base behaviour, which this class cannot use since it passes no callback; a
        // failed write ends here unreported.
        if (written) {
            onDatagramSend();
        }
    }
}
