package com.syrabex.hodinv.eldlib.application;

/** The vehicle values whose freshness the link watches. */
public enum ParamType {
    ODOMETER,
    ENGINE,
    SPEED,
    ENGINE_HOURS
}
