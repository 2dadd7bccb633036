/*
 * Checks how scan records are parsed and how WinkDevice reads them: AdRecordUtils splits the raw
 * bytes into AdRecords, and WinkDevice uses those records to decide pairing mode and to find its
 * service record. The last test checks that a WinkDevice keeps its name and address through a
 * Parcel round trip.
 */
package com.sytenia.wink.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sytenia.wink.api.utils.AdRecord;
import com.sytenia.wink.api.utils.AdRecordUtils;
import com.sytenia.wink.api.utils.ByteUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {

    private final AdRecordUtils mAdRecordUtils = new AdRecordUtils(new ByteUtils());
    /** WINK_SERVICE as a 128-bit service UUID record, least significant byte first */
    private static final int[] WINK_SERVICE = {17, 7, 0x1B, 0xC5, 0xD5, 0xA5, 0x02, 0x00, 0x6A, 0x9C, 0xE5, 0x11, 0xFB, 0x1B, 0x60, 0xBC, 0x03, 0xEB};

    /**
     * Joins the given int lists end to end into one scan record, in argument order, and narrows
     * each int to a byte so tests can write 0xFF without casts.
     */
    private List<AdRecord> records(int[]... parts) {
        int length = 0;
        for (int[] part : parts) {
            length += part.length;
        }
        byte[] record = new byte[length];
        int at = 0;
        for (int[] part : parts) {
            for (int b : part) {
                record[at++] = (byte) b;
            }
        }
        return mAdRecordUtils.parseScanRecordAsList(record);
    }

    @Test
    public void recordsEndAtAZeroLengthOrARecordPastTheEndAndZeroTypesAreSkipped() {
        // Each record is a length byte, a type byte and then length minus one data bytes. Here
        // {2,1,6} gives type 1, {2,0,9} has type 0 and is skipped, {3,0xFF,1,2} gives type 0xFF
        // with data 1,2, and the zero length that follows ends parsing before the last record.
        List<AdRecord> records = records(new int[]{2, 1, 6, 2, 0, 9, 3, 0xFF, 1, 2, 0, 2, 9, 0x41});
        assertEquals(2, records.size());
        assertEquals(1, records.get(0).getType());
        assertEquals(0xFF, records.get(1).getType());
        assertEquals(2, records.get(1).getData()[1]);
        // The second record claims 5 bytes where only 1 follows, so only the first record is kept.
        assertEquals(1, records(new int[]{2, 1, 6, 5, 9, 0x41}).size());
    }

    @Test
    public void aWinkIsInPairingModeByItsFirstManufacturerRecordAndKnownByItsServiceRecord() {
        // The first 0xFF record holds 1, so pairing mode is on even though a later one holds 0;
        // the paired device reverses the two values and has no service record.
        WinkDevice unpaired = new WinkDevice("Wink", "C0:FF:EE:00:00:01", -50, records(new int[]{2, 0xFF, 1, 2, 0xFF, 0}, WINK_SERVICE));
        assertTrue(unpaired.isInPairingMode());
        assertNotNull(unpaired.getServiceRecord());
        WinkDevice paired = new WinkDevice("Wink", "C0:FF:EE:00:00:01", -50, records(new int[]{2, 0xFF, 0, 2, 0xFF, 1}));
        assertFalse(paired.isInPairingMode());
        assertNull(paired.getServiceRecord());
        // Changing a single byte of the service UUID is enough for the record not to be
        // recognised.
        int[] otherService = WINK_SERVICE.clone();
        otherService[2] = 0x1C;
        assertNull(new WinkDevice("Wink", "C0:FF:EE:00:00:01", -50, records(otherService)).getServiceRecord());
    }

    @Test
    public void aParcelledWinkDeviceKeepsItsAddressAndName() {
        Parcel parcel = Parcel.obtain();
        new WinkDevice("Wink", "C0:FF:EE:00:00:01", -50, null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WinkDevice device = WinkDevice.CREATOR.createFromParcel(parcel);
        assertEquals("C0:FF:EE:00:00:01", device.getAddress());
        assertEquals("Wink", device.getName());
    }
}
