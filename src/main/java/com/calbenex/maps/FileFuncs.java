/*
 * Wraps file system work as static helpers that return status strings instead of throwing. Most
 * methods first pass the directory through ChangePath, which maps device-storage paths under
 * BaseDIR; GetFileDatum, RenameFile and FileCopy use their paths as given. Interface must run
 * before the mapped calls, since ChangePath reads BaseDIR, and it clears the log file there. Text
 * uses the platform default charset, or ISO-8859-1 in ReadIso and WriteIso.
 */
package com.calbenex.maps;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;

public class FileFuncs {

    public static Context fContext;
    public static String BaseDIR = "";

    public static String CR = "\n";

    /**
     * BaseDIR is set before DeleteFile because DeleteFile's ChangePath call may prefix the path
     * with BaseDIR; the delete result is ignored, so a missing logg.txt does no harm.
     */
    public static void Interface( Context Con , String Pfad  )
    {
        fContext = Con;
        BaseDIR = Pfad;
        DeleteFile( Pfad, "logg.txt" );
    }

    public static void Interface1(  )
    {
        Service.Slogg("-----> [FileFuncs] "+BaseDIR,0);
    }

    //------------------------------------------------------------------------------
    public static String ChangePath( String Pfad )
    {
        // A path containing "/Android/" counts as already mapped and skips every step below,
        // including the BaseDIR prefix.
        if ( Pfad.indexOf( "/Android/" ) > -1 ) { return Pfad; }
        Service.Slogg("FF:ChangePath.1="+Pfad,5);
        // Trace: "/storage/emulated/0/Download/x" becomes "/Download/x", then "/privat/x", and
        // since it has no ".maps" the result is BaseDIR+"//privat/x".
        Pfad = Pfad.replace( "/storage/emulated/0/", "/" );
        Pfad = Pfad.replace( "/sdcard/", "/" );
        Pfad = Pfad.replace("/!/","/");
        Pfad = Pfad.replace( "/Download",  "/privat" );
        Service.Slogg("FF:ChangePath.2="+Pfad,5);
        if ( Pfad.indexOf(".maps") == -1) Pfad = BaseDIR+"/"+Pfad;
        Service.Slogg("FF:ChangePath.3="+Pfad,5);
        return Pfad;
    }

    /**
     * Creates missing directories, then overwrites Datei completely; returns "" on success or
     * "FEHLER::" followed by the path.
     */
    public static String WriteFile( String Pfad, String Datei, String Eintrag )
    {
        Pfad =  ChangePath( Pfad );
        Service.Slogg("FF:WriteFile="+Pfad+":"+Datei,1);
        new File(Pfad).mkdirs();
        String filePath = Pfad + "/" + Datei;
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));
            writer.write(Eintrag);
            writer.flush();
            writer.close();

        } catch (Exception e) { return "FEHLER::"+filePath; }

        return "";
    }

    //------------------------------------------------------------------------------
    public static String ReadFromFile( String Pfad, String Datei ) {
        // Joins lines with "\n", so line endings come out as "\n" and a final newline is added
        // even if the file lacked one; any IOException, including a missing file, returns what was
        // read so far, often "".
        Pfad = ChangePath(Pfad);
        Service.Slogg("FF:ReadFromFile=" + Pfad + ":" + Datei, 1);
        StringBuilder text = new StringBuilder();

        try {

            BufferedReader br = new BufferedReader(new FileReader( Pfad + "/"+ Datei));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) { }
        return text.toString();
    }

    //------------------------------------------------------------------------------
    public static String ReadIso( String Pfad, String Datei ) {

        // Works like ReadFromFile but decodes as ISO-8859-1, where each byte maps to exactly one
        // char, so every byte value survives the read.
        Pfad = ChangePath( Pfad );
        Service.Slogg("FF:ReadIso="+Pfad+":"+Datei,1);
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br;
            br = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream( Pfad + "/" + Datei ),"ISO-8859-1"));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) { }
        return text.toString();
    }

    //------------------------------------------------------------------------------
    public static String WriteIso( String Pfad, String Datei, String Eintrag )
    {
        // Encodes as ISO-8859-1 and overwrites the file; returns "writeIso ok" or the exception's
        // message.
        Pfad = ChangePath( Pfad );
        Service.Slogg("FF:WriteIso="+Pfad+":"+Datei,1);
        new File(Pfad).mkdirs();
        try {
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(Pfad+"/"+Datei),"ISO-8859-1" ));

            writer.write(Eintrag);
            writer.flush();
            writer.close();
            return "writeIso ok";

        } catch (Exception e) {
            return e.getMessage();
        }
    }

    public static  String DirectoryListe( String Pfad )
    {
        // Returns "Liste vom Ordner:" with the unmapped Pfad, then "|", the absolute paths of
        // subdirectories each ending in ";", then "|" and the files the same way; a missing
        // directory gives empty lists because listFiles returns null.
        File directory = new File( ChangePath( Pfad) );
        File[] files = directory.listFiles();
        String message = "";
        String dirs = "";

        if (files != null) {

            for (int i = 0; i < files.length; i++) {
                String file = files[i].getAbsolutePath();

                if ( files[i].isDirectory() ) dirs += file +";";
                else message += file+";";
            }
        }
        return "Liste vom Ordner:"+Pfad+"|"+dirs+"|"+message;
    }

//------------------------------------------------------------------------------
    public static String DeleteFile( String Pfad, String Datei )
    {
        // Returns "ok" only if File.delete succeeded; a missing file or a non-empty directory
        // gives "error:" with the path.
        Pfad = ChangePath( Pfad);
        Service.Slogg("FF:DeleteFile:"+Pfad+":"+Datei, 2);
        File file = new File( Pfad+"/"+Datei);
        if ( !file.delete()) return "error:" +Pfad+"/"+Datei;

        return "ok";
    }

//------------------------------------------------------------------------------
    public static String GetFileDatum( String Pfad, String Datei )
    {
        // Pfad is used without ChangePath; a missing file has lastModified 0, which prints as the
        // epoch date.
        Service.Slogg("FF:GetFileDatum:"+Pfad+":"+Datei, 2);
        File file = new File( Pfad+"/"+Datei);

        return  new Date(file.lastModified()).toString()+"|";
    }

    //------------------------------------------------------------------------------
    public static String RenameFile( String Pfad, String fromFile, String toFile )
    {
        // Both names refer to the same unmapped directory, and the returned date is read from
        // toFile after the rename attempt.
        Service.Slogg("FF:RenameFile:"+Pfad+":"+fromFile+":"+toFile, 2);

        File from = new File( Pfad+"/"+fromFile);
        File to = new File( Pfad+"/"+toFile);
        from.renameTo(to);

        return  new Date(to.lastModified()).toString()+"|";
    }

    public static String MkDir ( String Pfad )
    {
        // Returns "<dir>" when the path is a directory after mkdirs, the length if a plain file is
        // there, and "" if nothing exists.
        Pfad = ChangePath( Pfad);
        Service.Slogg("FF:MkDir:"+Pfad, 2);

        File file = new File( Pfad);
        file.mkdirs();

        String ret = "";
        if ( file.exists() ) ret = file.length()+"";
        if ( file.isDirectory() ) ret = "<dir>";

        return  ret;
    }

    public static String CheckWrite ( String Pfad )
    {
        // Returns "<write>" if the mapped path is writable by this process, otherwise "".
        File file = new File( ChangePath(Pfad) );

        if ( file.canWrite() ) return "<write>";
        return  "";
    }


    /**
     * Copies bytes from fromPfad to toPfad in 1444-byte chunks, overwriting the target; a missing
     * source returns "" with nothing copied, and only an IOException returns "error".
     */
    public static String FileCopy( String fromPfad, String toPfad )
    {

        try {
            File oldFile = new File(fromPfad);
            if (oldFile.exists()) {
                Service.Slogg("ifExists : Old file exists! " , 2);
                //------------ Create an InputStream for the file that are stored in SDCard ------
                InputStream copyFrom = new FileInputStream(fromPfad);
                //------------ Creates an OutputStream for the file to be copied ------------------
                FileOutputStream copyTo = new FileOutputStream(toPfad);
                Service.Slogg("ifExists : copyFile: "+copyTo, 2);
                //------------ Reads the file from SDCard to buffer -------------------------------
                byte buffer[] = new byte[1444];
                int count;
                while ((count = copyFrom.read(buffer)) != -1) {
                    copyTo.write(buffer, 0, count);
                }
                //------------ Closing the input/output file streams ------------------------------
                copyFrom.close();
                copyTo.close();
                Service.Slogg("File has been created ",1);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "error";
        }
        return "";
    }



}
