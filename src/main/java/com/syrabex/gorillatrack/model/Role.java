package com.syrabex.gorillatrack.model;

public enum Role {
    Mechanic
}
