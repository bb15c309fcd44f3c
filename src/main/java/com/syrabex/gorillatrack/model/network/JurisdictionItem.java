/*
 * An empty model with no fields or methods.
 */
package com.syrabex.gorillatrack.model.network;

public class JurisdictionItem {
}
