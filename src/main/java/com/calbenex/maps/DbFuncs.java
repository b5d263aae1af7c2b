/*
 * Stores map tile records per zoom level in append-only files under a calbenex-db directory, with
 * an in-memory index KeyMap from "zoom/key" to byte offset. A write appends the record to TilesN
 * through the single shared RandomAccessFile, then appends a "pos,,key,,len" line to TilesN.p and
 * updates KeyMap. A read looks the key up and seeks to that offset. Each zoom's index file is
 * loaded on first use, tracked by LoadZoom. A delete only appends a -9 tombstone line and a
 * TilesN_delete entry, so the record bytes stay in place. When the database route fails, tiles
 * fall back to single .mwd files under TilesN_files, with the zoom-based entry points building
 * every path from the baseDir that Interface sets.
 */
package com.calbenex.maps;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class DbFuncs {

    public static Context fContext;
    public static String Message = "";

    //------------------------------------------------------
    public static RandomAccessFile raf;
    /**
     * Path of the file raf currently has open; each request compares its own path against it, so
     * the handle is reopened only when the database changes, and it is reset to empty when opening
     * fails.
     */
    public static String AktDbName = "";

    //------------------------------------------------------
    public static Long Counter = 0L;
    public static String CR = "\n";

    //------------------------------------------------------
    public static Map<String, Long> DbKeys = new HashMap<String, Long>();
    /**
     * Index shared by all zoom levels; keys carry the zoom as a prefix, such as "12/R2017/116017",
     * so levels don't collide, and values are record offsets or the tombstone -9.
     */
    public static Map<String, Long>  KeyMap = new HashMap<String, Long>();
    public static Map<String, Long>  HeaderMap1 = new HashMap<String, Long>();
    public static Map<String, Long>  HeaderMap2 = new HashMap<String, Long>();
    public static Map<String, Long>  HeaderMap3 = new HashMap<String, Long>();

    /**
     * Indexed by zoom, so zoom values must lie in 0..19; true means TilesN.p has been merged into
     * KeyMap, which ReadDatabaseKey and AddTileDatabase do on first use.
     */
    public static boolean LoadZoom[] = new boolean[20];  // Status des loads ( false = nicht geladen )
    public static Long RecStart;

    public static String Db1Name = "";
    public static String Db2Name = "";
    public static String Db3Name = "";

    public static RandomAccessFile raf1;
    public static RandomAccessFile raf2;
    public static RandomAccessFile raf3;

    public static String baseDir= "";

    public static String SendLogg = "";
    public static int SetLogg = 1;
    /**
     * Appends to the in-memory SendLogg buffer, separated by "|", only while SetLogg is 1; nothing
     * is written to disk here.
     */
    public static void Logg( String logg )
    {
        if (SetLogg == 1) SendLogg += logg + "|";
    }

    /**
     * Stores the context and the base directory on which ReadDatabaseKey, AddTileDatabase and
     * AppendDatabase build all their paths.
     */
    public static void Interface( Context con, String dir)
    {
        fContext = con;
        baseDir = dir;
        Service.Slogg("-----> [DbFuncs] "+baseDir, 0);
    }

    /**
     * Merges TilesN.p into KeyMap, reading each line as pos,,key,,len and storing pos under
     * zoom/key. Lines apply in file order, so a later line for the same key wins, and a -9
     * tombstone appended by a delete hides the earlier offset. LoadZoom is set before the read, so
     * a missing file still counts as loaded and is not retried; the result is "" or "error 4".
     */
    public static String TilesReadHeader( String Pfad, int zoom )
    {
        Service.Slogg("TilesReadHeader: "+zoom,2);
        LoadZoom[zoom] = true;
        String filePath = Pfad + "/calbenex-db/Tiles" + zoom + ".p";
        Logg( zoom + ":HeaderLoad:" + filePath );
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filePath));
            String  line = null;
            while ((line = reader.readLine()) != null) {
                //Zeile 2,,R2017/116017,,1960
                String[] sline = line.split( ",," );

                // A line with fewer than two ",," fields or a non-numeric pos throws an unchecked
                // exception, which the IOException handler below does not catch.
                Long key = Long.parseLong( sline[0] );
                KeyMap.put( zoom+"/"+sline[1], key );
            }
            reader.close();
        } catch (IOException e1) {
            Service.Slogg("TilesReadHeader: "+zoom+" error",2);
            return "error 4";
        }
        Service.Slogg("TilesReadHeader: "+zoom+" ok",2);
        return "";

    } // End TilesReadHeader

    /**
     * Unloads one zoom level by removing from KeyMap every key listed in TilesN.p and clearing
     * LoadZoom, so the next ReadDatabaseKey or AddTileDatabase for that zoom reads the file again.
     */
    public static String TilesDeleteHeader( String Pfad, int zoom )
    {
        Service.Slogg("TilesDeleteHeader: "+zoom,2);
        LoadZoom[zoom] = false;
        String filePath = Pfad + "/calbenex-db/Tiles" + zoom + ".p";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filePath));
            String  line = null;
            while ((line = reader.readLine()) != null) {
                //Zeile 2,,R2017/116017,,1960
                String[] sline = line.split( ",," );
                KeyMap.remove( zoom+"/"+sline[1]);
            }
            reader.close();
        } catch (IOException e1) {
            Service.Slogg("TilesDeleteHeader: "+zoom+" error 4",2);
            return "error 4 : " +filePath; }

        LoadZoom[zoom] = false;
        return "";

    } // End TilesDeleteHeader

    //------------------------------------------------------------
    public static String AppendTilesHeader( String Pfad, String filename, String key, long pos, long len ) {

        // Index file for the database, for example Pfad/calbenex-db/Tiles12.p.
        String filePath = Pfad + "/calbenex-db/" + filename+".p";
        // The line stores the key without its zoom prefix, because TilesReadHeader adds the prefix
        // back when loading; that is why it is built before key is rewritten below.
        String Eintrag = pos+",,"+key+",,"+len+CR;
        // For a Tiles file the map key gets the zoom prefix: filename "Tiles12" and key "R1/7"
        // become "12/R1/7", the form TilesReadHeader and ReadDatabaseKey use.
        if ( filename.indexOf("Tiles") > -1 )
        {
            key = filename.replace( "Tiles", "")+"/"+key;
        }
        // KeyMap is updated before the file write, so if the write fails the entry exists in
        // memory only and disappears when the zoom is reloaded.
        KeyMap.put( key, pos );
        //-------------------------------------------
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(filePath,true));
            writer.write(Eintrag);
            writer.flush();
            writer.close();
            // Success returns the offset as text, which callers pass on as their own result;
            // failure returns a string containing "error", which AppendDatabase tests for.
            return ""+pos;
        }
        catch (Exception e) { }

        return "error 2:"+ Pfad+"/calbenex-db/" + filename+".p";

    }


    //------------------------------------------------------------
    public static String AppendTilesDelete( String Pfad, String filename, String key, long pos )
    {
        // Appends "zoom/key=pos;" to TilesN_delete, keeping the offset of each deleted record.
        String filePath = Pfad + "/calbenex-db/" + filename+"_delete";
        String eintrag = key+"="+pos+";"+CR;

        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(filePath,true));
            writer.write(eintrag);
            writer.flush();
            writer.close();
            return "";
        }
        catch (Exception e) { }
        return "error 2:"+ Pfad+"/calbenex-db/" + filename+"_delete";
    }

    //------------------------------------------------------

    // returns true on error
    public static boolean OpenTilesDatabase( String Pfad)
    {

        Service.Slogg("OpenTilesDatabase: "+Pfad+" ["+AktDbName+"]",2);
        try {
            // Only one database file is open at a time: the old handle is closed before the new
            // one replaces it, and mode "rw" creates the file if it does not exist.
            if  (raf != null ) raf.close();
            Logg( "RandomAccessFile: "+ Pfad);
            raf = new RandomAccessFile(Pfad, "rw");
            AktDbName = Pfad;
        } catch (IOException e) {
            e.printStackTrace();
            Service.Slogg("OpenTilesDatabase: "+Pfad+" error",2);
            // Clearing AktDbName makes the next call try the open again instead of using the old
            // handle.
            AktDbName = "";
            return true;
        }
        return false;

    }

    /**
     * Appends one record to the end of Pfad/calbenex-db/dbName and indexes it; the stored text is
     * key+".|."+rec, so a later read returns the key along with the data.
     */
    public static String TilesDbAppend( String Pfad, String dbName, String key, String rec )
    {
        String record = key+".|."+rec;

        // Open Database
        String db = Pfad+"/calbenex-db/"+dbName;

        // Reopens only if a different database is active; afterwards the shared raf points at db.
        if ( !AktDbName.equals( db ) )
        {
            if ( OpenTilesDatabase( db )) return "error-open";
        }

        // writeUTF can encode at most 65535 bytes per string, so the record is cut into up to six
        // pieces of 60000 chars. For example, 150000 chars give 60000, 60000 and 30000 with
        // subsets 3, and everything past 300000 chars goes into the sixth piece.
        String[] re = {"","","","","",""};
        int subsets = 1;
        re[0] = record;

        if ( record.length() > 60000 )
        {
           re[0] = record.substring(0,60000);
           re[1] = record.substring( 60000 );
           subsets = 2;
           if ( re[1].length() > 60000 )
           {
               re[2] = re[1].substring( 60000 );
               re[1] = re[1].substring(0,60000);
               subsets = 3;
               if ( re[2].length() > 60000 )
               {
                   re[3] = re[2].substring( 60000 );
                   re[2] = re[2].substring(0,60000);
                   subsets = 4;
                   if ( re[3].length() > 60000 )
                   {
                       re[4] = re[3].substring( 60000 );
                       re[3] = re[3].substring(0,60000);
                       subsets = 5;
                       if ( re[4].length() > 60000 )
                       {
                           re[5] = re[4].substring( 60000 );
                           re[4] = re[4].substring(0,60000);
                           subsets = 6;
                       }
                   }
               }
           }
        }

        long pos = 0;
        try {
            // Appending at the current length makes pos the record's offset; the layout is an int
            // count followed by that many writeUTF strings, each with its own 2-byte length
            // prefix.
            pos = raf.length();           //  größe der Datei ermitteln
            raf.seek( pos );
            raf.writeInt( subsets );        //  anzahl der stringsets
            //---------------------------------------------------------
            for ( int i=0; i<subsets; i++ ) raf.writeUTF(re[i]);           //  schreibe den string zu UTF
            //---------------------------------------------------------

            long len = ( raf.length()-pos );
            Logg( "WriteKey="+key+":"+re[0].length()+":"+re[2].length()+":"+re[2].length() );
            // len spans the count and all the pieces; the index line and KeyMap entry are written
            // only after the record bytes, so a failed record write leaves no index entry.
            return  AppendTilesHeader( Pfad, dbName, key, pos, len );

        } catch (IOException e) {
            e.printStackTrace();
            return "error 1";
        }

    }


    /**
     * Reads the record at pos written by TilesDbAppend by reading the piece count and
     * concatenating that many UTF strings; any IOException, such as an offset past the end,
     * returns "" rather than an error string.
     */
    public static String TilesDbRead( String Pfad, String dbName, long pos){

        // Open Database
        String db = Pfad+"/calbenex-db/"+dbName;
        if ( !AktDbName.equals( db ) )
        {
            if ( OpenTilesDatabase( db )) return "error-open";
        }

        String dstRe = "";
        try {
            raf.seek(pos);
            int subsets = raf.readInt();
            Logg( "ReadKey="+pos+":"+subsets );
            for (int i = 0; i < subsets; i++) {
                dstRe += raf.readUTF();
            }
        } catch (IOException e) { e.printStackTrace(); return "";}

        Service.Slogg("TilesDbRead: "+dbName+"|"+pos+"="+dstRe.length(),2);

        return dstRe;
    }

    /**
     * Returns null for keys never loaded or added; callers treat null and some negative markers as
     * absent.
     */
    public static Long TilesDbReadDbKey( String key  )
    {
        return KeyMap.get( key  );
    }

    /**
     * Marks fSet deleted at zoom by appending a -9 tombstone line to the index and the old offset
     * to the _delete file, while the record bytes stay in the database. dbName must be
     * "Tiles"+zoom for the tombstone key to match. Trace: "Tiles5", fSet "R1/2" at offset 800
     * gives key "5/R1/2", r1 "-9", r2 "" and r3 -9, so the result is "-9||-9".
     */
    public static String TilesDbDeleteKey( String Pfad, String dbName, int zoom, String fSet )
    {
        // Open Database
        String dbNam = Pfad+"/calbenex-db/"+dbName;
        if ( !AktDbName.equals( dbNam ) )
        {
            if ( OpenTilesDatabase( dbNam )) return "error-open";
        }

        String key = zoom+"/"+fSet;
        Long pos = KeyMap.get( key );
        // An absent key, or one already at -1, returns "-1|key|pos" without writing anything.
        if (( pos == null ) || ( pos == -1 )) return "-1|"+key+"|"+pos;
        // AppendTilesHeader puts the key straight back with -9, and r3 reads that value as a
        // check.
        KeyMap.remove( key );

        String r1 = AppendTilesHeader( Pfad, dbName, fSet, -9L, 0L );    // Append an Header
        String r2 = AppendTilesDelete( Pfad, dbName, key, pos );
        Long r3 = KeyMap.get(key);                                  //  Kontrolle
        Service.Slogg("TilesDbDeleteKey: "+dbName+"|"+zoom+"|"+fSet,2);
        return r1+"|"+r2+"|"+r3;
    }
//------------------------------------------------------------------------------------------------------------------

    public static String AppendDatabase( String table, String key, String file )
    {
        // Tries the TilesN database first. If the result contains "error", the data is written
        // instead as baseDir/calbenex-db/TilesN_files/<first key part>/<second key part>.mwd, so
        // that fallback needs key to contain a "/".
        String re = "";
        re = TilesDbAppend( baseDir, table, key, file );

        if ( re.indexOf("error") > -1 )
        {
            String[] sub =  key.split("/");
            String Pfad = baseDir+"/calbenex-db/"+table+"_files/"+sub[0];
            return FileFuncs.WriteFile( Pfad, sub[1]+".mwd", file );
        }
        return  re;
    }

    /**
     * Returns the tile text for zoom and indexName, shaped "key.|.data" in both cases: from the
     * database when KeyMap holds an offset, otherwise from a .mwd file; indexName must contain "/"
     * or index[1] throws.
     */
    public static String ReadDatabaseKey( int zoom, String indexName)
    {
        Service.Slogg("ReadDatabaseKey: |" +zoom+ "|"+indexName, 2);
        //----------------------------------------------------
        if ( !LoadZoom[zoom] )
        {
            Logg( zoom+":HeaderLoad" );
            TilesReadHeader( baseDir, zoom );
        }

        String table = "Tiles"+zoom;
        String index[] = indexName.split("/");

        String key = zoom+"/"+indexName;

        //----------------------------------------------------
        Long pos = TilesDbReadDbKey( key );

       // null, -1 and -2 count as missing and send the lookup to the files: for indexName "A/B",
       // first TilesN_files/A_B.mwd, then TilesN_files/A/B.mwd.
       if (( pos == null ) || ( pos == -1 ) || ( pos == -2 ))
       {
            //------------------------------------------------------------------
            String file = "";
            String Pfad = baseDir+"/calbenex-db/"+table+"_files";
            Service.Slogg("ReadDatabaseKey: |" +zoom+ "|"+Pfad, 2);

            file = FileFuncs.ReadFromFile( Pfad, index[0]+"_"+index[1]+".mwd");
            // A file of 30 chars or fewer counts as absent; ReadFromFile gives "" for a missing
            // file, which also fails this test.
            if ( file.length() > 30 )
            {   return index[0]+"/"+index[1]+".|."+file;  }
            //------------------------------------------------------------------
            String datei = index[1]+".mwd";
            file = FileFuncs.ReadFromFile( Pfad+"/"+index[0], datei );
            Logg( zoom+","+key+":file:"+file.length() );
            if ( file.length() > 30 ){
                Service.Slogg("ReadDatabaseKey: |" +zoom+ "|"+Pfad+"|"+file.length(), 2);
                return index[0]+"/"+index[1]+".|."+file;
            }

            Service.Slogg("ReadDatabaseKey: |" +zoom+ "|"+Pfad+"| NO", 2);

            // An empty string means the tile is in neither store.
            return "";
       }
       //-------------------------------------------------------------------------
        Logg( zoom+","+key+":Db" );
        // Otherwise pos is the record's offset in TilesN.
        return  TilesDbRead( baseDir, table, pos );

}//---------------------------- End ---------------------------------------------

    /**
     * Adds a tile only if zoom/Key is absent or deleted (-9), appending through AppendDatabase so
     * that a database failure falls back to a .mwd file; an existing key returns "error exist :
     * pos" and leaves the stored tile unchanged.
     */
    public static String AddTileDatabase( int zoom, String Key, String data )
    {
        Logg( Key + ":AddTile" );
        String dbNam = "Tiles"+zoom;

        //----------------------------------------------------
        if ( !LoadZoom[zoom] )
        {
            // The index must be loaded before the lookup, or an existing key would look absent and
            // be appended a second time.
            Logg( zoom+":HeaderLoad" );
            TilesReadHeader( baseDir, zoom );
        }
        //---------------------------------------------------

        String key = zoom +"/"+ Key;
        Long pos = TilesDbReadDbKey( key );
        Logg(key+":KeyMap"+pos );
        if ( pos == null || pos == -9L )
        {

            return AppendDatabase( dbNam, Key, data);
        }

        return  "error exist : " + pos;

    }

    /**
     * Returns "" without using pfad or zoom.
     */
    public static String RepairDatabase( String pfad, String zoom )
    {
        String re = "";

        return re;
    }

} //----------------- End of class --------------------------------------------------------------------------------------------------------
