package com.sytenia.wink.api.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AdRecordUtils {
    private final ByteUtils mByteUtils;

    public AdRecordUtils(ByteUtils byteUtils) {
        this.mByteUtils = byteUtils;
    }

    /**
     * Parses length-type-data structures, where length counts the type byte plus the data.
     * Example: 02 01 06 gives type 1 with data {06}. An empty input gives an empty list, and the
     * result is unmodifiable.
     */
    public List<AdRecord> parseScanRecordAsList(byte[] record) {
        List<AdRecord> records = new ArrayList<AdRecord>();

        int index = 0;
        while (index < record.length) {
            int length = mByteUtils.getUnsignedIntFromByte(record[index++]);
            //Zero value indicates that we are done with the record now
            if (length == 0)
                break;

            //A record running past the end of the data ends the parsing
            if (length > record.length - index)
                break;

            int type = mByteUtils.getUnsignedIntFromByte(record[index]);

            //A zero type carries no record and is skipped
            if (type != 0) {
                // Data excludes the type byte, so for length 3 it holds the two bytes after the
                // type.
                byte[] data = Arrays.copyOfRange(record, index + 1, index + length);

                records.add(new AdRecord(length, type, data));
            }
            //Advance
            index += length;
        }

        return Collections.unmodifiableList(records);
    }
}
