/*
 * Reads a whole file into memory by copying it through a 1024-byte buffer into a
 * ByteArrayOutputStream. It returns the bytes, or null when the path does not exist or reading
 * throws.
 */
package com.zalvelio.sportwatch.ble.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class FileUtil {
	public static boolean existPathFile(String path){
		File file = new File(path);
		return file.exists();
	}
	
	public static byte[] readDataFromSDCard(String fileFullName){
		byte[] data = null;
		if(existPathFile(fileFullName)){
			try {   
	            FileInputStream fis = new FileInputStream(fileFullName);   
	            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);   
	            byte[] buffer = new byte[1024];   
	            int len;  
	            // read returns -1 at end of file. Each write copies only the len bytes actually
	            // read, so a short final read adds no leftover buffer bytes.
	            while( (len = fis.read(buffer)) != -1){   
	                bos.write(buffer, 0, len);  
	            }   
	            bos.flush();
	            data = bos.toByteArray();   
	            bos.close();   
	            fis.close();   
	        }   
	        catch (Exception e){   
	        	e.printStackTrace();
	        }
		}
		return data;
	}
}
