package com.syrabex.gorillatrack.model.eld;

import com.syrabex.gorillatrack.model.network.ViolationType;

/**
 * ELD malfunction and data diagnostic codes, each with the violation type it is reported as.
 */
public enum EldMalfunctionCode {
    POSITIONING_COMPLIANCE_MALFUNCTION(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION),
    MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC(ViolationType.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC);

    private final ViolationType mViolationType;

    EldMalfunctionCode(ViolationType violationType) {
        mViolationType = violationType;
    }

    public ViolationType getDataDiagnosticViolationType() {
        return mViolationType;
    }
}
