/*
 * Reads and writes files in the app's private storage through one Context. Objects are stored with
 * Java serialization under the given name, and bitmaps as PNG under the last path segment of the
 * given name. The stream fields are shared, and every synchronized read or write method ends with
 * closeStreams in a finally block. getInstance keeps the Context from its first call and ignores
 * the ones passed later. Failures give null or false instead of an exception.
 */
package com.quaberix.flexcoder2.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quaberix.flexcoder2.tools.ExceptionUtils;
import com.quaberix.flexcoder2.tools.Logger;
import com.quaberix.flexcoder2.tools.Utilities;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileStorage {

	private static FileStorage instance = null;

	public Context context;
	private FileOutputStream fileOut;
	private ObjectOutputStream objectOut;
	private FileInputStream  fileIn;
	private ObjectInputStream objectIn;
	private BufferedInputStream bufferedIn;
	
	
	private FileStorage(Context context){
		this.context=context;
	}
	
	
	public synchronized static FileStorage getInstance(Context context){
		
		if(Utilities.isNull(instance)){
			instance=new FileStorage(context);
		}
		return instance;
	}
	
	
	/**
	 * Only the last path segment is used: "img/logo.png" opens "logo.png". RGB_565 decodes with
	 * two bytes per pixel and no alpha. Returns null if the file is missing or cannot be decoded.
	 */
	public synchronized Bitmap readBitmap(String fileName){
		Logger.debug(FileStorage.class.getName(), "readBitmap", "fileName = "+fileName, 0);
		Bitmap rtn=null;
		String[] temp;
		try{
			temp = fileName.split("/");
			fileIn = context.openFileInput(temp[temp.length-1]);
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inPreferredConfig=Bitmap.Config.RGB_565;
			rtn = BitmapFactory.decodeStream(fileIn,null,options);
		} catch(Exception ex){
		}finally{
			closeStreams();
		}
		return rtn;
	}
	
	/**
	 * Each close has its own try, so a null or already-closed field does not stop the others from
	 * closing. The fields keep their references after being closed.
	 */
	public void closeStreams(){
		try{
			fileOut.close();
		}catch(Exception e){}
		
		try{
			objectOut.close();
		}catch(Exception e){}
		
		try{
			fileIn.close();
		}catch(Exception e){}
		
		try{
			objectIn.close();
		}catch(Exception e){}
		
		try{
			bufferedIn.close();
		}catch(Exception e){}
	
	}
	
	
	/**
	 * Any failure to open or serialize is swallowed, so the caller cannot tell whether the file
	 * was written.
	 */
	public synchronized void writeObject(String fileName,Object object){
		Logger.debug(FileStorage.class.getName(), "writeObject", "fileName = "+fileName, 0);
		
		try{
			fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			objectOut =  new ObjectOutputStream(fileOut);
			objectOut.writeObject(object);
		} catch (Exception e) {
		} finally{
			closeStreams();
		}
	}
	
	
	/**
	 * PNG is lossless, so the quality argument 90 has no effect. Returns the result of compress,
	 * or false on any exception.
	 */
	public synchronized boolean writeBitmap(String fileName, Bitmap bitmap) {
		Logger.debug(FileStorage.class.getName(), "writeBitmap", "fileName = "+fileName, 0);
		boolean rtn=false;
		String[] temp;
		
		try{
			temp = fileName.split("/");
			fileOut = context.openFileOutput(temp[temp.length-1], Context.MODE_PRIVATE);
			rtn=bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOut);
			System.out.println(fileName+" : "+rtn);
		} catch(Exception ex){
			rtn=false;
			System.out.println("file exception : "+fileName);
			Logger.debug(FileStorage.class.getName(), "writeBitmap", "exception = "+ExceptionUtils.convertToString(ex), 0);
		}finally{
			closeStreams();
		}
		return rtn;
		
	}

	/**
	 * Returns null for a missing file or failed deserialization; the caller must cast the result.
	 */
	public synchronized Object readObject(String fileName){
		Logger.debug(FileStorage.class.getName(), "readObject", "fileName = "+fileName, 0);
		Object rtn;
		
		try{
			fileIn = context.openFileInput(fileName);
			objectIn = new ObjectInputStream(fileIn);
			rtn=objectIn.readObject();
		} catch (Exception e) {
			rtn=null;
		} finally{
			closeStreams();
		}
		return rtn;
	}

	
	

}
