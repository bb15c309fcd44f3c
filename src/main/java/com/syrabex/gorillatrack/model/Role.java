/*
 * Names the two kinds of user: driver and mechanic.
 */
package com.syrabex.gorillatrack.model;

public enum Role {
    Driver,
    Mechanic
}
