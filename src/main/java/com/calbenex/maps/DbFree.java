package com.calbenex.maps;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * einige Kommandos um eine (fast) freie Datenbank verwalten
 */

// Dateiorganisation:
// Dateiname.p		Jede Zeile hat einen Record: PositionImFile,,Key,,Länge,,Zeit
//					Keys ohne Wert sind Löschdatensätze nach Löschen des Datenbereichs



public class DbFree {
	//Allgemeine:
	public static Context fContext;
	public static String baseDir = "";  // Das Verzeichnis für die Daten-Dateien
	public static int SetDbLogg = 1; //fill DbLogg
	public static Long Counter = 0L;
	
	//Verwaltung der Datei/Datenbank:
	public static RandomAccessFile DbRaf; // In dieser Datei werden die Daten verwaltet 
	public static String CR = "\n";
	public static Map <String,Long> DbKey = new HashMap<String,Long>(); //Schlüssel,Datenbereich-Position
	public static Map <Long,String> DbStart = new HashMap<Long,String>(); //Datenbereich-Position,Schlüssel
	public static Map <Long,String> DbDate = new HashMap<Long,String>();  //Datenbereich-Position,Zeit
	public static Map <Long,Long> DbLeng = new HashMap<Long,Long>();	  //der Datenbereich; dies ist die Max-Länge; Die Daten kann auch kürzer sein
	public static String DbName = ""; //voller Pfad der Datenbank
	public static String DbPath = "";
	public static String DbLogg = ""; //nur wenn SetDbLogg == 1
	
	// Alle gelöschten  Datenbereiche werden in HashDel gespeichert
	public static Long RecStart;
	public static String HeaderList = ""; // die seit dem Einlesen angehängten Header-Zeilen
	/**
	 * Index 0 is not used; each list holds positions, each followed by ";", e.g. "120;2048;".
	 */
	public static String[] HashDel = {"","","","","","",""}; //Löschungen: 1=<=500, 2=<=1000, 3=<=5000, 4=<=10000, 5=<=64000, 6=>64000
	
    public static void Interface(Context ipContext, String ipbaseDir) {
    	fContext = ipContext;
    	baseDir = ipbaseDir;
    	Service.Slogg("-----> [DBFree] "+baseDir,0);
    }

	public static void xDbLogg(String ipLogg) {
		if (SetDbLogg == 1) {
			DbLogg=DbLogg + ipLogg + "|";
		}
	}
	
	public static void DbInfo(String ipLogg) {
		// fContext must have been set through Interface before this is called.
		Toast.makeText(fContext, ipLogg, Toast.LENGTH_LONG).show();
	}
	
	public static int DbReadHeader() { //Alle Header-Satz in Optimierungs-Objekte laden 
		String PointerName = DbName + ".p";
		Service.Slogg("HeaderLoad:" + PointerName,3 );
		
		Long NewPStart;
		String NewPKey = "";
		Long NewPLeng;
		String Line;
		
		// All is built anew from the pointer file, so no entry of an earlier database stays.
		DbKey.clear(); DbStart.clear(); DbLeng.clear(); DbDate.clear();
		HeaderList = ";";
		HashDel[6] = "";
		HashDel[5] = "";
		HashDel[4] = "";
		HashDel[3] = "";
		HashDel[2] = "";
		HashDel[1] = "";

		  try {
			BufferedReader reader = new BufferedReader(new FileReader(PointerName));
			while( ( Line = reader.readLine() ) != null ) {
				// Fields are separated by ",,", so keys must not contain ",," or a line break. A
				// line with fewer than three fields or non-numeric numbers throws an unchecked
				// exception that is not caught here.
				String[] arr = Line.split(",,");
				NewPStart = Long.parseLong(arr[0]);
				NewPLeng   = Long.parseLong(arr[2]);
				NewPKey   = arr[1];
				DbDate.put(NewPStart, arr.length > 3 ? arr[3] : "");
				Long PoLe = DbLeng.get(NewPStart);
				// Lines are replayed in file order, so the last line for a position decides
				// whether it holds a key or is free. An empty key marks a freed area, which is
				// sorted into a free list by its length.
				if (PoLe != null) { // Den Eintrag gibt es schon; DbKey und DbStart je nach Inhalt anpassen:
					DbKey.remove(DbStart.get(NewPStart)); // der Schlüssel, der die Position bisher hatte
					DbStart.remove(NewPStart);
					DbStart.put(NewPStart,NewPKey );
					
					Service.Slogg("modify " + NewPKey + ":" + NewPLeng,3);
					if (NewPKey.length() > 0) { // Update 
						DbKey.put(NewPKey, NewPStart);
						DbDelFree(NewPStart); // wieder belegt, nicht mehr frei
					} else {                   // Lösch-Eintrag; der Schlüssel ist leer
						if (NewPLeng > 64000 ) {HashDel[6] = HashDel[6] + NewPStart + ";";
						} else {
							if (NewPLeng > 10000 ) {HashDel[5] = HashDel[5] + NewPStart + ";";
							} else {
								if (NewPLeng > 5000 ) {HashDel[4] = HashDel[4] + NewPStart + ";";
								} else {
									if (NewPLeng > 1000 ) {HashDel[3] = HashDel[3] + NewPStart + ";";
									} else {
										if (NewPLeng > 500 ) {HashDel[2] = HashDel[2] + NewPStart + ";";
										} else {
											HashDel[1] = HashDel[1] + NewPStart + ";";
										}
									}
								}
							}
						}
					}
					Service.Slogg("HeaderLoad:A:=exist:" + Line,4);
				} else {                    // Es gibt noch keinen Eintrag; neu eintragen:
					DbKey.put(NewPKey, NewPStart); 
					DbLeng.put(NewPStart, NewPLeng);
					DbStart.put(NewPStart,NewPKey );
					Service.Slogg("HeaderLoad:A:=new:" + Line,4);
				}
			}
			reader.close();
		  } catch (IOException e) {
			 //die Datenbank ist leer
			 Service.Slogg("HeaderLoad:1=Datenbank ist leer",4);
			 // A missing pointer file (FileNotFoundException is an IOException) ends the load with
			 // -1, treated as an empty database.
			 return -1;
		  }
		Service.Slogg("HeaderLoad:1" + CR + HeaderList,3);
		return 0;
	}

	public static String DbOpen(String ipbaseDir, String ipDbName) {
		String Filepath = ipbaseDir + "/calbenex-db/" + ipDbName;
		DbPath = Filepath;
		Service.Slogg("OpenDatabase:" + Filepath,1);
		
		try {
			if (DbRaf != null) {
				DbRaf.close();
			}
			Service.Slogg("RandomAccessFile: " + Filepath,1);
			// Mode "rw" creates the data file if it does not exist; the previous file is closed
			// above so only one database is open.
			DbRaf = new RandomAccessFile(Filepath,"rw");
			// Set before DbReadHeader, which builds the pointer file name from it.
			DbName = Filepath; // zentrale Verwaltung des Namens für die DB
			DbReadHeader();
			return "ok";
		} catch (IOException e) {
			e.printStackTrace();
			Service.Slogg("RandomAccessFile: ERROR",1);
			return "error";
		}
	}
	
	/* Sucht in der Löschgruppe den freien Datenbereich, der am wenigsten grösser als ipLeng ist;
	 * dieser wird aus der Liste entfernt. Liefert -1, wenn keiner passt.
	 * */
	public static long DbGetSvPoint(int ipHashGr, Long ipLeng) { // ipHashGr=HashDel[1..6]; Eine Liste mit Löschbereichen
		Service.Slogg("DbGetSvPoint:A:"+ ipLeng + ":in:" + HashDel[ipHashGr],3);
		String[] tmpDel = (";" + HashDel[ipHashGr]).split(";"); // tmpDel[0] bleibt leer
		Long tmp;
		Long ff = 9999L;
		Long fp = -1L;
		for (int i=1; i<tmpDel.length;i++) {
			Long tmpPos = Long.parseLong(tmpDel[i]);
			Long tmpLe = DbLeng.get(tmpPos);
			Service.Slogg("DbGetSvPoint:B:" + ipLeng + ":in:" + tmpDel[i] +":" + tmpPos + ":"+ tmpLe,5);
			// Only areas strictly larger than the request count, and only if they exceed it by
			// less than 9999 (the start value of ff). Example: request 610 with free areas of 700
			// and 950 picks 700 (difference 90).
			if (ipLeng < tmpLe) {
				tmp = tmpLe - ipLeng;
				if (tmp < ff) {
					Service.Slogg("DbGetSvPoint:C:"+ i + "=" + tmpDel[i] + ":" + tmpPos + ":" + tmp,5);
					ff=tmp;
					fp = tmpPos;
				}
			}
		}
		// The chosen position is removed from the list so a later write cannot get the same area;
		// its length stays in DbLeng.
		if (fp > -1) {
			Service.Slogg("DbGetSvPoint:D:gefunden:" + fp,4);
			DbDelFree(fp);
		}
		Service.Slogg("DbGetSvPoint:gefunden:" + fp,3);
		return fp;
	}
	  
	// Nimmt die Position ipStart als ganzen Eintrag aus den Löschlisten
	public static void DbDelFree(Long ipStart) {
		for (int i=1; i<HashDel.length; i++) {
			HashDel[i] = (";" + HashDel[i]).replace(";" + ipStart + ";", ";").substring(1);
		}
	}

	// Bytes, die writeUTF für das Zeichen c schreibt
	public static int DbUtfLen(char c) {
		return (c > 0 && c < 0x80) ? 1 : (c < 0x800 ? 2 : 3);
	}

	// Zeichen, die als ein Stück passen: höchstens 60000 Bytes in writeUTF (Grenze 65535)
	public static int DbCut(String ipStr) {
		long tmpBytes = 0;
		for (int i=0; i<ipStr.length(); i++) {
			tmpBytes += DbUtfLen(ipStr.charAt(i));
			if (tmpBytes > 60000) { return i; }
		}
		return ipStr.length();
	}

	/*
	 * Wenn in der Liste kein Platz ist, so wird am Ende der Datei geschrieben
	 * HashDel = 1=<=500, 2=<=1000, 3=<=5000, 4=<=10000, 5=<=64000, 6=>64000
     */
	public static long DbSavePoint(long ipLength) {
		Service.Slogg("DbSavePoint:A:" + ipLength, 5);
		long tmpFP = -1;
		if (ipLength > 64000) {tmpFP=DbGetSvPoint(6, ipLength);
		} else {
			if (ipLength > 10000) {tmpFP=DbGetSvPoint(5, ipLength);
			} else {
				if (ipLength > 5000) {tmpFP=DbGetSvPoint(4, ipLength);
				} else {
					if (ipLength > 1000) {tmpFP=DbGetSvPoint(3, ipLength);
					} else {
						if (ipLength > 500) {tmpFP=DbGetSvPoint(2, ipLength);
						} else {
							tmpFP=DbGetSvPoint(1, ipLength);
						}
					}
				}
			}
		}
		try {
			// No fitting free area: the record goes to the current end of the file. -1 comes back
			// only if the length cannot be read.
			if (tmpFP == -1) { tmpFP = DbRaf.length();}
			Service.Slogg("DbSavePoint:" + ipLength + "=" + tmpFP,6);
			return tmpFP;
		} catch (IOException e) {
			e.printStackTrace();
			Service.Slogg("DbSavePoint:"+ ipLength+":FEHLER",6);
			return -1;
		}
	}
	
	public static String DbAppendHeader(String ipKeyName, long ipStartOf, long ipLeng, String ipDate) {
		String tmp = ipStartOf + ",," + ipKeyName + ",,"+ ipLeng + ",," + ipDate + CR;
		Service.Slogg("DbAppendHeader:" + tmp,3);
		String Pointername = DbPath + ".p";
		HeaderList =  HeaderList + tmp;
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(Pointername,true));
			out.write(tmp);
			out.flush();
			out.close();
		}  catch (Exception e) {
		  Service.Slogg("DbAppendHeader:"+ tmp+":FEHLER",3);
		  return "error " + ipKeyName;
        }
		return "";    //OK
	}
	
	public static String DbDelete(String ipKeyName) {
		Service.Slogg("DbDeleteA"+ipKeyName,5);
		Long startPoint = DbKey.get(ipKeyName);
		if (startPoint == null) {
			return "not found";
		}
		
		long aLeng = DbLeng.get(startPoint);
		// The delete line keeps the date of the deleted value.
		String aDate = DbDate.get(startPoint);
		
		Service.Slogg("DbDeleteB"+ipKeyName+":"+startPoint+":"+ aLeng ,5);
		// The length stays in DbLeng so the freed area can be matched by size later.
		DbAppendHeader("",startPoint,aLeng,aDate); //logisch löschen
		DbKey.remove(ipKeyName);
		DbStart.put(startPoint,"");
		
							// bei einer Neuverwendung wird der Satz mit dem genügden Platz gesucht:
		if (aLeng > 64000 ) {HashDel[6] = HashDel[6] + startPoint + ";";
		} else {
			if (aLeng > 10000 ) {HashDel[5] = HashDel[5] + startPoint + ";";
			} else {
				if (aLeng > 5000 ) {HashDel[4] = HashDel[4] + startPoint + ";";
				} else {
					if (aLeng > 1000 ) {HashDel[3] = HashDel[3] + startPoint + ";";
					} else {
						if (aLeng > 500 ) {HashDel[2] = HashDel[2] + startPoint + ";";
						} else {
							HashDel[1] = HashDel[1] + startPoint + ";";
						}
					}
				}
			}
		}
		Long vv = DbKey.get(ipKeyName);
		Service.Slogg("DbDelete" + ipKeyName + ":" + startPoint + ":"+ vv + ":" + HashDel[1],1);
		
		return "";
	}
	
	public static String DbWrite(String ipKeyName,String ipValue, String ipDateTime) {
		Service.Slogg("DbWriteA: " + ipKeyName + "=" + ipValue.length() ,4);
		// An existing key is deleted first, so its old area joins the free list and DbSavePoint
		// below may hand it out again.
		Long tmp = DbKey.get(ipKeyName);
		if (tmp != null) { //schon vorhanden; durch Löschsatz markieren;
			DbDelete(ipKeyName);
		}

		Service.Slogg("DbWrite: " + ipKeyName + "=" + ipValue.length() ,1);
		// The request is the byte count that writeUTF writes (1 to 3 bytes a character) plus 10;
		// e.g. a 600-character ASCII value asks for 610 and is searched only in free list 2 (501..1000).
		long tmpBytes = 10;
		for (char c : ipValue.toCharArray()) { tmpBytes += DbUtfLen(c); }
		long tmpFP = DbSavePoint(tmpBytes);
		Service.Slogg("DbWrite:B: " + ipKeyName + "=" + tmpFP,1);
		
		String[] tmpStr = {"","","","","","","","","","",""};
		int tmpInt = 1;			
		Service.Slogg("DbWrite:C: " + ipKeyName + "=" + ipValue.length(),1);
		tmpStr[0] = ipValue;
		
		// in Stücke zu höchstens 60000 Bytes teilen (writeUTF-Grenze)
		if (ipValue.length() > DbCut(ipValue))  { 
			tmpStr[1] = ipValue.substring(DbCut(ipValue));
			tmpStr[0] = ipValue.substring(0,  DbCut(ipValue));
			tmpInt = tmpInt + 1; //=2
			if (tmpStr[1].length() > DbCut(tmpStr[1]))  { 
				tmpStr[2] = tmpStr[1].substring(DbCut(tmpStr[1]));
				tmpStr[1] = tmpStr[1].substring(0,  DbCut(tmpStr[1]));
				tmpInt = tmpInt + 1; //=3
				if (tmpStr[2].length() > DbCut(tmpStr[2]))  { 
					tmpStr[3] = tmpStr[2].substring(DbCut(tmpStr[2]));
					tmpStr[2] = tmpStr[2].substring(0,  DbCut(tmpStr[2]));
					tmpInt = tmpInt + 1; //=4
					if (tmpStr[3].length() > DbCut(tmpStr[3]))  { 
						tmpStr[4] = tmpStr[3].substring(DbCut(tmpStr[3]));
						tmpStr[3] = tmpStr[3].substring(0,  DbCut(tmpStr[3]));
						tmpInt = tmpInt + 1; //=5
						if (tmpStr[4].length() > DbCut(tmpStr[4]))  { 
							tmpStr[5] = tmpStr[4].substring(DbCut(tmpStr[4]));
							tmpStr[4] = tmpStr[4].substring(0,  DbCut(tmpStr[4]));
							if (tmpStr[5].length() > DbCut(tmpStr[5]))  { 
								Service.Slogg("DbWrite: " + ipKeyName + " : error 2 : to big, <300000 byte, Rest="+tmpStr[5].length() ,6);
								return "error 2 : to big, >300000 byte";
							}
							tmpInt = tmpInt + 1;
						}
					}
				}
			}
		}
		
		Service.Slogg("DbWrite:E: " + tmpInt,1);
		String LogInfo = "-write-1-" + tmpStr[0].length() + ":" + tmpStr[1].length() + "|" + tmpInt + "|";
		Service.Slogg(LogInfo,6);
		try {
			long aLeng = DbRaf.length();
			LogInfo = "-write-2-" + tmpFP + ":" + aLeng + "|" + tmpInt + "|";
			Service.Slogg(LogInfo,6);
			// If DbSavePoint returned -1, seek throws and the call ends with "error 1" without
			// changing the maps or the header file.
			DbRaf.seek(tmpFP);
			DbRaf.writeInt(tmpInt);
			for (int i=0;i<tmpInt;i++) {
				DbRaf.writeUTF(tmpStr[i]);
			}
			LogInfo = "-write-3-" + tmpFP + ":0|" + tmpInt + "|" + 0;
			Service.Slogg(LogInfo,6);

			// A position equal to the old file length means the record was appended, so its real
			// byte size becomes the area length. A reused area keeps its recorded length, which
			// stays the upper bound even when the new data is shorter.
			if (tmpFP == aLeng) {
				aLeng = (DbRaf.length() - tmpFP);
				DbLeng.put(tmpFP,aLeng);
				LogInfo = "-write-4a-" + tmpFP + ":" + aLeng + "|" + tmpInt + "|";
				Service.Slogg(LogInfo,6);
			} else {
				aLeng = DbLeng.get(tmpFP);
				LogInfo = "-write-4b-" + tmpFP + ":" + aLeng + "|" + tmpInt + "|";
				Service.Slogg(LogInfo,6);
			}
			
			// The header line is appended only after the data is written; if it cannot be
			// appended, its error text is returned and the maps below stay as they are.
			String tmpHead = DbAppendHeader(ipKeyName,tmpFP,aLeng,ipDateTime);
			LogInfo = "-write-5-" + tmpStr[0].length() + ":" + tmpStr[1].length() + "|" + tmpInt + "|" + tmpHead;
			Service.Slogg(LogInfo,6);
			if (tmpHead.length() > 0) { return tmpHead; }

			DbKey.put(ipKeyName,tmpFP);
			DbStart.put(tmpFP, ipKeyName);
			DbDate.put(tmpFP, ipDateTime);
		} catch (IOException e) {
			e.printStackTrace();
			return "error 1";
		}
		return "";    //OK
	}
	
	public static String DbRead(String ipKeyName) {
		String ReturnStr = "";
		Long tmpFP = DbKey.get(ipKeyName);
		// An unknown key and a stored empty value both return "".
		if (tmpFP == null) {
			return "";  // entspricht not found
		}

		Service.Slogg("DbRead: " + ipKeyName + "=Start bei " + tmpFP ,2);
		int tmpInt = 0;
		try {
			DbRaf.seek(tmpFP);
			tmpInt = DbRaf.readInt();
			for (int i=0;i<tmpInt;i++) {
				ReturnStr = ReturnStr + DbRaf.readUTF();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "ERROR";
		}
		
		Service.Slogg("DbRead: " + ipKeyName + ":" + tmpInt + "="  + ReturnStr.length() ,1);
		return ReturnStr;
	}
	
	public static String DbGetDate(String ipKeyName) {
		Long tmpFP = DbKey.get(ipKeyName);
		return DbDate.get(tmpFP);
	}
	
	
	public static String HashList() {
		// TreeMap orders the listing by file position.
		Map<Long,String> tmpDbStart = new TreeMap<Long,String>();
		tmpDbStart.putAll(DbStart);
		
		Iterator<Entry<Long,String>> entries = tmpDbStart.entrySet().iterator();
        String tempS = "";
        Long tmpPos ;
        String tmpKey;
        
		while (entries.hasNext())      {
			Entry<Long,String> pairs = entries.next();
			tmpKey = pairs.getValue();
			if (tmpKey == null)  { tmpKey = ""; }
			tmpPos = pairs.getKey();

			tempS = tempS + tmpPos + ",," + tmpKey + ",," +  DbLeng.get(tmpPos) + ",," + DbDate.get(tmpPos) + "\n";
        }
		tempS = tempS + "<hr>1=" + HashDel[1] + "<hr>2=" + HashDel[2] + "<hr>3=" + HashDel[3] + "<hr>4=" + HashDel[4] + "<hr>5=" + HashDel[5] + "<hr>6=" + HashDel[6] + "<hr>KeyListe:<br>";
		for (Entry<String, Long> entry : DbKey.entrySet()) {
			tmpPos = entry.getValue();
			tmpKey = entry.getKey();
			
			tempS = tempS + tmpKey + "=" + tmpPos + " [" + DbDate.get(tmpPos) + "]\n";
		}
        
        Service.Slogg("---------HashListe\n" + tempS + "\n",1);
		return tempS;
	} 
	
	public static String DbSearch(String ipGroup) { // die Schlüssel der Gruppe (Anfang ipGroup), sortiert
		String ReturnStr = "";
		for (String key : new TreeMap<String,Long>(DbKey).keySet()) {
			if (key.startsWith(ipGroup)) { ReturnStr = ReturnStr + key + CR; }
		}
		return ReturnStr;
	}
	
}
