/*
 * Checks the key-value store that AppFunc's Db* calls reach, in a base folder prepared by
 * SetBaseDir(''). Each case writes through the bridge, then checks both the bridge's answers and
 * DbFree's static tables (DbKey offsets, HashDel free lists). That is why AppHost.restart() must
 * empty that shared state to stand for a new process. Reopening with DbOpen, with and without a
 * restart, must rebuild the same view from the files alone.
 */
package com.calbenex.maps;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DbFreeTest extends AppHost {

    @Test
    public void valuesAreStoredReadDatedFoundDeletedAndKeptOverARestart() {
        startWithBaseDir();
        // An empty string is the success answer of DbWrite and DbDelete.
        assertEquals("", appFunc.DbWrite("tour/a", "alpha", "2026-12-17"));
        assertEquals("", appFunc.DbWrite("tour/ab", "beta", "2026-12-18"));
        assertEquals("", appFunc.DbWrite("note", "gamma", "2026-12-19"));
        // Writing tour/a again replaces its value and its date, so the reads below expect 'alpha
        // two' and 2026-12-20.
        assertEquals("", appFunc.DbWrite("tour/a", "alpha two", "2026-12-20"));
        assertEquals("", appFunc.DbDelete("tour/ab"));
        // A second delete of the same key answers 'not found' instead of ''.
        assertEquals("not found", appFunc.DbDelete("tour/ab"));
        // The header keeps a line per change: the last two are the rewritten tour/a with its new
        // date and the deleted tour/ab, whose key is blanked while its date stays.
        assertTrue(appFunc.DbHeader("").endsWith("\n32,,tour/a,,15,,2026-12-20\n11,,,,10,,2026-12-18\n"));
        assertTrue(appFunc.HashList().contains("tour/a=" + DbFree.DbKey.get("tour/a") + " [2026-12-20]\n"));

        // Run 0 reads the tables built while writing, run 1 rebuilds them with DbOpen, and run 2
        // first empties all static state; all three must give the same answers. DbSearch matches
        // by key prefix, so 'tour/' finds only tour/a once tour/ab is gone, and '' lists note
        // before tour/a although tour/a was written first.
        for (int run = 0; run < 3; run++) {
            if (run == 1) { assertEquals("ok", appFunc.DbOpen()); }
            if (run == 2) { restart(); assertEquals("ok", appFunc.DbOpen()); }
            assertEquals("alpha two", appFunc.DbRead("tour/a"));
            assertEquals("gamma", appFunc.DbRead("note"));
            assertEquals("", appFunc.DbRead("tour/ab"));
            assertEquals("2026-12-20", appFunc.DbGetDate("tour/a"));
            assertEquals("2026-12-19", appFunc.DbGetDate("note"));
            assertEquals("tour/a\n", appFunc.DbSearch("tour/"));
            assertEquals("note\ntour/a\n", appFunc.DbSearch(""));
            assertEquals("", appFunc.DbSearch("x"));
        }
        assertTrue(appFunc.DbReadHeader().startsWith(";"));
        // 360001 one-byte letters exceed the 300000-byte limit, so nothing is stored and the read
        // gives ''.
        assertEquals("error 2 : to big, >300000 byte", appFunc.DbWrite("big", "x".repeat(360001), ""));
        assertEquals("", appFunc.DbRead("big"));
    }

    @Test
    public void freedRoomIsReusedBySizeInBytesAndStaysTakenAfterAReopen() {
        startWithBaseDir();
        // records: a at 0 (686 bytes), q at 686 (14), c at 700 (936); the file ends at 1636
        appFunc.DbWrite("a", "a".repeat(680), "");
        appFunc.DbWrite("q", "quiet va", "");
        appFunc.DbWrite("c", "c".repeat(930), "");
        assertEquals(700L, (long) DbFree.DbKey.get("c"));
        appFunc.DbDelete("a");
        appFunc.DbDelete("c");
        // HashDel[2] holds the offsets of the two freed records, each followed by ';'.
        assertEquals("0;700;", DbFree.HashDel[2]);

        // 600 letters of two bytes each need 1210: no freed area is that large
        appFunc.DbWrite("u", "\u00e4".repeat(600), "");
        // u goes to the old end of the file, and q, which lies between the freed areas, stays
        // readable.
        assertEquals(1636L, (long) DbFree.DbKey.get("u"));
        assertEquals("quiet va", appFunc.DbRead("q"));

        // 610 wanted: the smallest area that is larger, then the other one
        appFunc.DbWrite("z", "z".repeat(600), "");
        // The area at 0 (686 bytes) is chosen over the one at 700 (936 bytes) and leaves the list;
        // w then takes 700 and the list is empty.
        assertEquals(0L, (long) DbFree.DbKey.get("z"));
        assertEquals("700;", DbFree.HashDel[2]);
        appFunc.DbWrite("w", "w".repeat(600), "");
        assertEquals(700L, (long) DbFree.DbKey.get("w"));
        assertEquals("", DbFree.HashDel[2]);

        // Neither DbOpen alone nor a restart followed by DbOpen puts the reused areas back into
        // the free list, so v must go past 1636 instead of overwriting z or w.
        appFunc.DbOpen();
        assertEquals("", DbFree.HashDel[2]);
        restart();
        appFunc.DbOpen();
        assertEquals("", DbFree.HashDel[2]);
        appFunc.DbWrite("v", "v".repeat(600), "");
        assertTrue(DbFree.DbKey.get("v") > 1636L);
        assertEquals("z".repeat(600), appFunc.DbRead("z"));
        assertEquals("w".repeat(600), appFunc.DbRead("w"));
        assertEquals("\u00e4".repeat(600), appFunc.DbRead("u"));
        assertEquals("quiet va", appFunc.DbRead("q"));
    }

    @Test
    public void wideValuesFitAnotherFolderStartsEmptyAndAFailedHeaderIsReported() {
        startWithBaseDir();
        appFunc.DbWrite("wide", "old", "");
        // 70000 letters of two bytes and 30000 of three make 140000 + 90000 = 230000 bytes, under
        // the limit that 360001 one-byte letters broke in the first case.
        String wide = "\u00e4".repeat(70000) + "\u4e2d".repeat(30000);
        assertEquals("", appFunc.DbWrite("wide", wide, ""));
        assertEquals(wide, appFunc.DbRead("wide"));

        // Another base folder means another database, so the value written under the old one is
        // not found.
        appFunc.SetBaseDir(base + "/other");
        assertEquals("", appFunc.DbRead("wide"));
        // A folder at DbPath + '.p' makes the write fail: it answers 'error lost' and stores
        // nothing.
        assertTrue(new File(DbFree.DbPath + ".p").mkdirs());
        assertEquals("error lost", appFunc.DbWrite("lost", "x", ""));
        assertEquals("", appFunc.DbRead("lost"));
    }
}
