/*
 * Loads content into memory: a file into a byte array sized from its length, echoing each byte as
 * a char to standard output, or a stream into a String decoded as UTF-8. On an exception, both
 * print the stack trace and return what was gathered.
 */
package com.ixvibex.virtual_keyboard.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class FileUtil {

    public static byte[] readContentIntoByteArray(File file) {
    	
        FileInputStream fileInputStream = null;
        // The size comes from the file length cast to int. If opening or reading throws, this
        // array is still returned.
        byte[] bFile = new byte[(int) file.length()];
        try {
            // convert file into array of bytes
        	fileInputStream = new FileInputStream(file);
        	fileInputStream.read(bFile);
        	fileInputStream.close();
            for (int i = 0; i < bFile.length; i++) {
            	System.out.print((char)bFile[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bFile;
    }
    
	public static String readInputStreamToString(InputStream stream) {
		StringBuilder textBuilder = new StringBuilder();
		try (Reader reader = new BufferedReader(new InputStreamReader(stream,"UTF-8"))) {
			int c = 0;
			// Reads one char at a time until -1 marks the end; try-with-resources closes the
			// reader and, with it, the stream.
			while ((c = reader.read()) != -1) {
				textBuilder.append((char) c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return textBuilder.toString();
	}
    

}
