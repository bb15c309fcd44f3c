package com.syrabex.hodinv.eldlib.consts;

/** Scale of the J1939 values: km per bit for the distances, km/h per bit for the speed. */
public class Resolution {
    public static final double DistancePerBitLow = 0.125;
    public static final double DistancePerBitHigh = 0.005;
    public static final double VelocityPerBit = 1.0 / 256;
}
