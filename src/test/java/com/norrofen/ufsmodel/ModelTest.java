/*
 * Plain unit tests, with no Robolectric, for Model's string and list helpers. They cover key-value
 * parsing of dump output, picking the UFS model from that output or from sysfs output, extracting
 * mdns ports, parsing device lists and pairing replies, judging pairing output, and choosing a
 * serial. Each assertion feeds a small raw text and checks the exact result.
 */
package com.norrofen.ufsmodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ModelTest {

    @Test
    public void kvNormalisesKeysKeepsTheFirstAndSplitsAtTheEarliestSeparator() {
        // "Vendor_Name " is normalised to "vendorname", so the later "vendorname=Y" is ignored and
        // the quotes around X are stripped. "a:b=c" splits at the colon because it comes first.
        // The line without a separator and the one with an empty key are dropped, leaving two
        // entries.
        Map<String, String> kv = Model.kv("Vendor_Name : \"X\"\nno separator\nvendorname=Y\na:b=c\n=v\n");
        assertEquals("X", kv.get("vendorname"));
        assertEquals("b=c", kv.get("a"));
        assertEquals(2, kv.size());
        assertTrue(Model.kv(null).isEmpty());
    }

    @Test
    public void ufsModelTakesTheFirstNonEmptyValueUnderAnySpelling() {
        // The empty "UFS_Model=" is passed over and the quoted value under "ufs model" wins over
        // the later "ufsModel=OTHER". A bare "model" key is not accepted at all.
        assertEquals("KLUEG8UHDC", Model.ufsModel("ufsid=1\nUFS_Model=\nufs model: \"KLUEG8UHDC\"\nufsModel=OTHER"));
        assertNull(Model.ufsModel("ufsid=1\nmodel=X"));
        assertNull(Model.ufsModel(null));
    }

    @Test
    public void sysfsModelSkipsPathsAndMissingFiles() {
        // A cat error line and a bare path line both give null. In the last case the blank first
        // line is skipped and the next line is taken with its quotes and trailing space removed.
        assertNull(Model.sysfsModel("cat: /sys/block/sda/device/model: No such file or directory\n"));
        assertNull(Model.sysfsModel("/sys/block/sda\n\n"));
        assertEquals("H9HQ16AECMMDAR", Model.sysfsModel("\n\"H9HQ16AECMMDAR \"\nsecond"));
    }

    @Test
    public void mdnsPortsKeepsTheMarkedServicesPortsOnceInOrder() {
        // The repeated adb-1 connect entry and the line without a host:port are dropped. Connect
        // and pairing entries are kept apart by the service type passed in.
        String raw = "List of discovered mdns services\n"
                + "adb-1\t_adb-tls-connect._tcp\t127.0.0.1:40001\n"
                + "adb-1\t_adb-tls-pairing._tcp\t127.0.0.1:37123\n"
                + "adb-2\t_adb-tls-connect._tcp\t127.0.0.1:40002\n"
                + "adb-1\t_adb-tls-connect._tcp\t127.0.0.1:40001\n"
                + "broken _adb-tls-connect._tcp noport\n";
        assertEquals(Arrays.asList("40001", "40002"), Model.mdnsPorts(raw, Adb.SERVICE_CONNECT));
        assertEquals(Arrays.asList("37123"), Model.mdnsPorts(raw, Adb.SERVICE_PAIRING));
    }

    @Test
    public void devicesSkipsHeadersAndDaemonLines() {
        // The daemon banner, the list header and the line with no tab-separated state are skipped,
        // leaving serial and state pairs in input order.
        List<String[]> d = Model.devices("* daemon started successfully\nList of devices attached\n"
                + "localhost:40001\tdevice\nlonely\nemulator-5554\tunauthorized\n");
        assertEquals(2, d.size());
        assertArrayEquals(new String[] {"localhost:40001", "device"}, d.get(0));
        assertArrayEquals(new String[] {"emulator-5554", "unauthorized"}, d.get(1));
    }

    @Test
    public void parsePairReplyTellsPortsFromCodes() {
        // A lone code takes the fallback port. "37999 / 482913" yields both values. In "482913
        // 37999" the trailing number is not taken as the port, so 37123 stays. A port with no code
        // leaves the code null, and blank input with no fallback gives two nulls.
        assertArrayEquals(new String[] {"37123", "482913"}, Model.parsePairReply("482913", "37123"));
        assertArrayEquals(new String[] {"37999", "482913"}, Model.parsePairReply("37999 / 482913", "37123"));
        assertArrayEquals(new String[] {"37123", "482913"}, Model.parsePairReply("482913 37999", "37123"));
        assertArrayEquals(new String[] {"37999", null}, Model.parsePairReply("port 37999", "37123"));
        assertArrayEquals(new String[] {null, null}, Model.parsePairReply("  ", null));
    }

    @Test
    public void pairSucceededReadsTheOutputBeforeTheExitCode() {
        // The output outranks the exit code: a success message passes even with exit 1, and a
        // failure or error message fails even with exit 0. Empty output falls back to exit 0, and
        // null output with exit 1 fails.
        assertTrue(Model.pairSucceeded(1, "Successfully paired to localhost:37123 [guid=adb-x]"));
        assertFalse(Model.pairSucceeded(0, "Failed: Wrong password or connection was dropped."));
        assertFalse(Model.pairSucceeded(0, "error: protocol fault"));
        assertTrue(Model.pairSucceeded(0, ""));
        assertFalse(Model.pairSucceeded(1, null));
    }

    @Test
    public void pickSerialPrefersAnAuthorisedLocalhostDevice() {
        List<String[]> d = Arrays.asList(new String[] {"emulator-5554", "device"},
                new String[] {"localhost:40001", "unauthorized"},
                new String[] {"localhost:40002", "device"});
        // An authorised localhost entry beats the emulator. Without one, the authorised
        // emulator-5554 is picked. A list with only unauthorised entries, and null, both give
        // null.
        assertEquals("localhost:40002", Model.pickSerial(d));
        assertEquals("emulator-5554", Model.pickSerial(d.subList(0, 2)));
        assertNull(Model.pickSerial(d.subList(1, 2)));
        assertNull(Model.pickSerial(null));
    }
}
