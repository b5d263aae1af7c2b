/*
 * Holds static logging and context state shared by the app's classes. Slogg buffers messages in
 * Prelogg until Interface1 sets LogStart, then appends messages at or below LogFlag to
 * BaseDir/logg.txt, so Interface must set BaseDir first.
 */
package com.calbenex.maps;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Service extends MainActivity {

    public static String SvLogg = "";

    public static int LogStart = 0;
    public static String Prelogg = "";

    public static String CR = "\n";
    public static Context fContext;

    public static String BaseDir = "";

    public static void Interface( Context Con , String Pfad  )
    {
        Service.fContext = Con;
        BaseDir = Pfad;
    }

    public static void Interface1(  )
    {
        // The first written entry carries all buffered messages, at level 0 so LogFlag never drops
        // it.
        LogStart = 1;
        Slogg("-----> [Service] "+BaseDir+CR+Prelogg,0);
    }
    //-------------------------------------------------------

    //-------------------------------------------------------
    public static void xSvInfo( String emsg )
    {
        Toast toast = Toast.makeText( fContext, emsg, Toast.LENGTH_LONG);
        toast.show();

    }

    public static int SetSvLogg = 1;
    public static int LogFlag = 2;

    public static void Slogg( String msg, int level )
    {
        // Collect messages until logging is started
        if ( LogStart == 0  )  {  Prelogg = Prelogg + msg + CR; return; }

        // With LogFlag 2, level-5 messages are dropped; write errors are ignored.
        if ( level > LogFlag ) return;

        String filePath = BaseDir+ "/logg.txt";

        try {
            BufferedWriter writer = new BufferedWriter( new FileWriter( filePath, true ));
            writer.write(msg+"/"+level+CR );
            writer.flush();
            writer.close();
        } catch (Exception e) { }
    }



}
