/*
 * Checks AppFunc's storage calls: choosing and probing the base folder, plain and ISO-8859-1 file
 * access, shared preferences and the in-memory key map. Paths are built from Robolectric's
 * external storage directory. Each case compares the bridge's string answers, including the German
 * messages and separators the page parses, with what those calls leave on disk. The file cases
 * begin with startWithBaseDir so the base folder is prepared as the page prepares it.
 */
package com.calbenex.maps;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FilesTest extends AppHost {

    @Test
    public void storageFolderIsTestedPreparedAndMeasured() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Before SetBaseDir, GetBaseDir('') gives the app's folder on external storage,
        // IntBaseDir(0) gives the storage root, and GetBaseDir appends its argument to that root.
        assertEquals(sd + "/Android/data/com.calbenex.maps", base);
        assertEquals(base, appFunc.IntBaseDir(1));
        assertEquals(sd, appFunc.IntBaseDir(0));
        assertEquals(sd + "/maps", appFunc.GetBaseDir("/maps"));

        // Accepting a folder writes calbenex-sos/WriteTest.dat, creates calbenex-db and logg.txt,
        // moves DbName into the folder and records it under the key baseDir; the answer joins its
        // Rückgabe, BasisOrdner and Message parts with '::'.
        String answer = appFunc.SetBaseDir("");
        assertEquals("R\u00fcckgabe=-----WriteTest-----\n []::BasisOrdner=" + base
                + "::Message=Ordner wurde als Speicherordner \u00fcbernommen", answer);
        assertTrue(new File(base, "calbenex-sos/WriteTest.dat").isFile());
        assertTrue(new File(base, "calbenex-db").isDirectory());
        assertTrue(new File(base, "logg.txt").isFile());
        assertEquals(base + "/calbenex-db/calbenex", DbFree.DbName);
        assertEquals(base, appFunc.ReadKey("baseDir"));
        assertEquals(sd + "<br>" + base + "<br>" + sd, appFunc.GetSystemData1());
        assertEquals("<write>", appFunc.CheckWrite(base));
        // MkDir also creates the missing parent, so tracks and tracks/2026 both appear.
        assertEquals("<dir>", appFunc.MkDir(base + "/tracks/2026"));
        assertTrue(new File(base, "tracks/2026").isDirectory());
        assertTrue(appFunc.getStorageDirs().startsWith(activity.getExternalFilesDirs(null)[0].getAbsolutePath() + "\n"));
        assertTrue(appFunc.GetDownload().endsWith("/" + Environment.DIRECTORY_DOWNLOADS));

        // ShadowStatFs takes total, free and available blocks; SDdata answers block size, free
        // blocks, available bytes and total bytes, each followed by ';'. So 40 stays a raw count
        // while 30 and 100 are multiplied by the block size.
        ShadowStatFs.registerStats(base, 100, 40, 30);
        assertEquals(ShadowStatFs.BLOCK_SIZE + ";40;" + 30L * ShadowStatFs.BLOCK_SIZE + ";" + 100L * ShadowStatFs.BLOCK_SIZE + ";",
                appFunc.SDdata(base));

        // a folder that cannot be written: the app stays on external storage
        assertTrue(new File(base, "plain").createNewFile());
        answer = appFunc.SetBaseDir(base + "/plain/sub");
        assertTrue(answer, answer.endsWith("::BasisOrdner=" + sd
                + "::Message=Ordner hat keine Schreibrechte es wird weiterhin Intern calbenex-sos und calbenex-db verwendet"));
        assertEquals(sd + "/calbenex-db/calbenex", DbFree.DbName);
        assertEquals("", appFunc.CheckWrite(base + "/plain/sub"));
    }

    @Test
    public void filesAreWrittenReadListedRenamedDatedCopiedAndDeleted() throws Exception {
        startWithBaseDir();
        assertEquals("", appFunc.WriteToFile("notes", "a.txt", "line 1\nline 2"));
        assertEquals("line 1\nline 2\n", appFunc.ReadFromFile("notes", "a.txt"));
        String dir = base + "/notes";
        assertEquals("", appFunc.WriteToFile1(dir, "b.txt", "bee"));
        assertEquals("bee\n", appFunc.ReadFromFile1(dir, "b.txt"));
        // Lists the descriptors this process holds open; none of them may point to b.txt after
        // ReadFromFile1.
        for (File fd : new File("/proc/self/fd").listFiles()) { // the file is closed again
            assertFalse(new File(dir, "b.txt").getCanonicalPath().equals(fd.getCanonicalPath()));
        }

        // GetFileDatum gives the last change as Date.toString() plus '|', RenameFile answers that
        // same text, and a missing file gives the epoch.
        String date = appFunc.GetFileDatum(dir, "a.txt");
        assertEquals(new java.util.Date(new File(dir, "a.txt").lastModified()) + "|", date);
        assertEquals(date, appFunc.RenameFile(dir, "a.txt", "c.txt"));
        assertFalse(new File(dir, "a.txt").exists());
        assertEquals("line 1\nline 2\n", appFunc.ReadFromFile1(dir, "c.txt"));
        // DirectoryContent lists the files in no fixed order, hence sortedListing.
        assertEquals("Liste vom Ordner:" + dir + "||" + dir + "/b.txt;" + dir + "/c.txt;",
                sortedListing(appFunc.DirectoryContent(dir)));

        // Each of äöü is the single byte 0xe4, 0xf6 or 0xfc in ISO-8859-1, where UTF-8 would take
        // two bytes each.
        assertEquals("writeIso ok", appFunc.WriteToIso(dir, "iso.txt", "\u00e4\u00f6\u00fc"));
        assertArrayEquals(new byte[] {(byte) 0xe4, (byte) 0xf6, (byte) 0xfc}, Files.readAllBytes(new File(dir, "iso.txt").toPath()));
        assertEquals("\u00e4\u00f6\u00fc\n", appFunc.ReadFromIso(dir, "iso.txt"));

        assertEquals("", appFunc.FileCopy(dir + "/c.txt", dir + "/d.txt"));
        assertEquals("line 1\nline 2\n", appFunc.ReadFromFile1(dir, "d.txt"));
        assertEquals("ok", appFunc.DeleteFile(dir, "d.txt"));
        // DeleteFile1 takes a folder relative to base, DeleteFile an absolute one.
        assertEquals("ok", appFunc.DeleteFile1("notes", "c.txt"));
        assertFalse(new File(dir, "c.txt").exists() || new File(dir, "d.txt").exists());
        assertTrue(appFunc.ReadFromAsset("index.htm").contains("AppFunc.SetBaseDir('')"));

        // missing files
        assertEquals("", appFunc.ReadFromFile("notes", "none.txt"));
        assertEquals("error:" + dir + "/none.txt", appFunc.DeleteFile(dir, "none.txt"));
        assertEquals(new java.util.Date(0) + "|", appFunc.GetFileDatum(dir, "none.txt"));
        // A missing source answers '' as a successful copy does and creates nothing, while a
        // target in a folder that does not exist answers 'error'.
        assertEquals("", appFunc.FileCopy(dir + "/none.txt", dir + "/e.txt"));
        assertFalse(new File(dir, "e.txt").exists());
        assertEquals("error", appFunc.FileCopy(dir + "/b.txt", dir + "/no/such/e.txt"));
        assertEquals("", appFunc.ReadFromAsset("none.htm"));
    }

    /**
     * Splits at '|' with limit -1 so the empty part between the two bars survives, sorts the
     * ';'-separated names and rejoins them with the trailing ';'. Example: 'Liste vom
     * Ordner:/d||/d/c;/d/b;' becomes 'Liste vom Ordner:/d||/d/b;/d/c;'.
     */
    private static String sortedListing(String listing) {
        String[] parts = listing.split("\\|", -1);
        String[] files = parts[2].split(";");
        java.util.Arrays.sort(files);
        return parts[0] + "|" + parts[1] + "|" + String.join(";", files) + ";";
    }

    @Test
    public void preferencesAreKeptAndListed() {
        start(new Intent(Intent.ACTION_MAIN));
        // SavePref stores under the key logapp8, as the listing shows, and the second SavePrefKey
        // replaces the first value.
        appFunc.SavePref("zoom=12");
        appFunc.SavePrefKey("track", "north");
        appFunc.SavePrefKey("track", "south");
        assertEquals("zoom=12", appFunc.GetPref());
        assertEquals("south", appFunc.GetPrefKey("track"));
        // A key never saved reads as '' here, while ReadKey on the in-memory map answers null.
        assertEquals("", appFunc.GetPrefKey("never"));
        // The values land in the preferences file MySharedPref, readable without the bridge.
        assertEquals("south", activity.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).getString("track", null));
        String list = appFunc.ListPrefKeys();
        assertTrue(list, list.contains("track<String> =  south<br>"));
        assertTrue(list, list.contains("logapp8<String> =  zoom=12<br>"));
    }

    @Test
    public void keysInMemoryAreKeptAndListedInKeyOrder() {
        start(new Intent(Intent.ACTION_MAIN));
        appFunc.WriteKey("b", "2");
        appFunc.WriteKey("a", "1");
        appFunc.WriteKey("a", "3");
        assertEquals("3", appFunc.ReadKey("a"));
        assertNull(appFunc.ReadKey("never"));
        String list = appFunc.KeyList();
        // The keys come in String order, capitals before lowercase, and both BackImage keys
        // already hold BackImageExif after start.
        assertTrue(list, list.startsWith("BackImageCamera==BackImageExif\nBackImageExif==BackImageExif\na==3\nb==2\nbaseDir=="));
    }
}
