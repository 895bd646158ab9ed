/*
 * Mutable bean holding one status entry: a dp id, a raw byte value and a type code.
 */
package com.lorrotor.homgar.bean;

import androidx.annotation.Keep;

@Keep
public final class BleDeviceStatus {
    private int dpId;
    private byte[] typeValue;
    /**
     * Starts at -1 until setTypeCode is called, while dpId starts at 0.
     */
    private int typeCode = -1;

    public final int getTypeCode() {
        return this.typeCode;
    }

    public final void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public final byte[] getTypeValue() {
        return this.typeValue;
    }

    public final void setTypeValue(byte[] typeValue) {
        // Keeps the caller's array itself, so later writes to it show through getTypeValue.
        this.typeValue = typeValue;
    }

    public final int getDpId() {
        return this.dpId;
    }

    public final void setDpId(int dpId) {
        this.dpId = dpId;
    }
}
