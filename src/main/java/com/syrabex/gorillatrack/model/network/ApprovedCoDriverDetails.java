package com.syrabex.gorillatrack.model.network;

import java.io.Serializable;

public class ApprovedCoDriverDetails implements Serializable {
}
