/*
 * Stores small text values in files by path. setdata overwrites, setdataappend appends, and
 * getdata returns only the first line. The writers return false on IOException instead of
 * throwing. getdata returns null when the file is missing, empty or unreadable.
 */
package org.apache.cordova.Boot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Storedata {
	public static boolean setdataappend(String file,String data){
		boolean iow=true;
		BufferedWriter bw=null;
		try{
			bw=new BufferedWriter(new FileWriter(file,true));
			bw.write(data);
			// Closing inside the try flushes the buffer, so a failed write shows up in the return
			// value. The close in finally is then a second close.
			bw.close();
		}catch(IOException e){
			e.printStackTrace();
			iow=false;
		}finally{
			closeIO(bw);
		}
		return iow;
	}
	public static boolean setdata(String file,String data){
		boolean iow=true;
		BufferedWriter bw=null;
		try{
			bw=new BufferedWriter(new FileWriter(file));
			bw.write(data);
			bw.close();
		}catch(IOException e){
			e.printStackTrace();
			iow=false;
		}finally{
			closeIO(bw);
		}
		return iow;
	}
	public static String getdata(String file){
		File file1 = new File(file);
		String line=null;
		BufferedReader br=null;
		try{
			if(file1.exists()){
				br=new BufferedReader(new FileReader(file));
				// readLine drops the line terminator and returns null for an empty file.
				line=br.readLine();
			}
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			closeIO(br);
		}
		return line;
	}
	/**
	 * Skips null entries and logs close failures instead of throwing, so one failure does not stop
	 * the rest from closing.
	 */
	public static void closeIO(Closeable...closeables){
		if(null==closeables||closeables.length==0)
		{
			return;
		}
		for(Closeable cb:closeables){
			try{
				if(null==cb){
					continue;
				}
				cb.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}

		}
	}
