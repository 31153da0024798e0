package com.veltavik.numarasorgulama.callblocker.db;

import android.content.ContentValues;

import java.util.Objects;

/** A row of the "numbers" table. Two rows with the same number are the same entry. */
public class BlockedNumber {

    public String number;
    public String name;
    /** 0 ends the call; any other type is only counted. */
    public Integer type;
    public int timesCalled;
    public Long lastCall;

    public static BlockedNumber fromValues(ContentValues values) {
        BlockedNumber blocked = new BlockedNumber();
        blocked.number = values.getAsString("number");
        blocked.name = values.getAsString("name");
        blocked.type = values.getAsInteger("type");
        Integer timesCalled = values.getAsInteger("timesCalled");
        blocked.timesCalled = timesCalled == null ? 0 : timesCalled;
        blocked.lastCall = values.getAsLong("lastCall");
        return blocked;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockedNumber && Objects.equals(number, ((BlockedNumber) o).number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(number);
    }
}
