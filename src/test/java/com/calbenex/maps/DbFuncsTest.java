/*
 * Checks the tile store that AppFunc reaches per zoom level (Tiles5, Tiles7, Tiles8), with offsets
 * returned as strings and in-memory indexes in DbFuncs.KeyMap and DbFuncs.LoadZoom. Deletions are
 * appended to the header as lines with -9, and reading the header again, also after restart(),
 * must keep them deleted. When a tiles database is absent or cannot be opened, tiles are read from
 * and written to files under TilesN_files instead.
 */
package com.calbenex.maps;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DbFuncsTest extends AppHost {
    /**
     * Long enough for the file fallback, which gives '' for the five-letter content 'short'.
     */
    static final String TILE = "tile-data-of-more-than-thirty-characters:";

    @Test
    public void tilesAreStoredReadRefusedTwiceDeletedAndRemoved() {
        startWithBaseDir();
        assertEquals("0", appFunc.AddTileDatabase(5, "17/11", TILE + 1));
        String second = appFunc.AddTileDatabase(5, "17/12", TILE + 2);
        // A key already stored is refused, and the answer names the offset it already has.
        assertEquals("error exist : 0", appFunc.AddTileDatabase(5, "17/11", TILE + 3));
        assertEquals("17/11.|." + TILE + 1, appFunc.ReadDatabaseKey(5, "17/11"));
        assertEquals(second, appFunc.GetDatabaseKey(5, "17/12"));
        assertEquals("17/12.|." + TILE + 2, appFunc.ReadDatabase("Tiles5", Long.parseLong(second)));

        // Deleting answers '-9||-9'; a key that is not stored answers '-1' with the KeyMap key
        // zoom/key, here 5/17/99, and null.
        assertEquals("-9||-9", appFunc.TilesDbDeleteKey(5, "17/11"));
        assertEquals("-1|5/17/99|null", appFunc.TilesDbDeleteKey(5, "17/99"));
        // The delete adds a third line instead of changing the first; a zoom level never written
        // has no header at all.
        String header = "0,,17/11,," + second + "\n" + second + ",,17/12,," + second + "\n-9,,17/11,,0\n";
        assertEquals(header, appFunc.ReadDatabaseHeader("Tiles5"));
        assertEquals("", appFunc.ReadDatabaseHeader("Tiles6"));

        // the header read again, in this run and after a restart, leaves the tile deleted
        for (int run = 0; run < 2; run++) {
            if (run == 1) { restart(); }
            assertEquals("", appFunc.ReadHeader(5));
            assertEquals("-9", appFunc.GetDatabaseKey(5, "17/11"));
            assertEquals("", appFunc.ReadDatabaseKey(5, "17/11"));
            assertEquals("17/12.|." + TILE + 2, appFunc.ReadDatabaseKey(5, "17/12"));
        }
        String again = appFunc.AddTileDatabase(5, "17/11", TILE + 4);
        assertEquals("17/11.|." + TILE + 4, appFunc.ReadDatabaseKey(5, "17/11"));

        // RemoveTileDatabase drops zoom 5 only from the in-memory indexes; the file stays, so the
        // next lookup reloads it, and the header now also holds the line written for again.
        assertEquals("", appFunc.RemoveTileDatabase(5));
        assertFalse(DbFuncs.KeyMap.containsKey("5/17/11") || DbFuncs.KeyMap.containsKey("5/17/12"));
        assertFalse(DbFuncs.LoadZoom[5]);
        assertEquals(again, appFunc.GetDatabaseKey(5, "17/11"));
        assertEquals(header + again + ",,17/11,," + second + "\n", appFunc.ReadDatabaseHeader("Tiles5"));
        // Zoom 9 never got a database, and ReadHeader answers 'error 4'.
        assertEquals("error 4", appFunc.ReadHeader(9));
    }

    @Test
    public void tilesFallBackToFilesUnderTilesFiles() {
        startWithBaseDir();
        String files = base + "/calbenex-db/Tiles7_files";
        FileFuncs.WriteFile(files + "/17", "11.mwd", TILE + "a");
        FileFuncs.WriteFile(files, "17_12.mwd", TILE + "b");
        FileFuncs.WriteFile(files + "/17", "13.mwd", "short");
        // Both layouts are read, 17/11.mwd and 17_12.mwd, and the content comes back after the key
        // and '.|.' with a newline added.
        assertEquals("17/11.|." + TILE + "a\n", appFunc.ReadDatabaseKey(7, "17/11"));
        assertEquals("17/12.|." + TILE + "b\n", appFunc.ReadDatabaseKey(7, "17/12"));
        assertEquals("", appFunc.ReadDatabaseKey(7, "17/13"));
        assertEquals("", appFunc.ReadDatabaseKey(7, "17/14"));

        // a tiles database that cannot be opened: the tile goes to a file
        assertTrue(new File(base, "calbenex-db/Tiles8").mkdirs());
        assertEquals("", appFunc.AddTileDatabase(8, "17/11", TILE + "c"));
        assertEquals(TILE + "c\n", appFunc.ReadFromFile1(base + "/calbenex-db/Tiles8_files/17", "11.mwd"));
        assertEquals("17/11.|." + TILE + "c\n", appFunc.ReadDatabaseKey(8, "17/11"));
    }
}
