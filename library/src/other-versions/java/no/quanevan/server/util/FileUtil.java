/*
 * Small file helpers that write a string to a file, test whether a path exists, read a text file
 * back with its lines joined by newlines, and compute how long ago a file changed. readFileNewLine
 * is the only one that converts errors, to BIDException code 7000; storeFile lets IOException
 * through.
 */
package no.quanevan.server.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import no.quanevan.server.exception.BIDException;

public class FileUtil {

	public void storeFile(String file, String data) throws IOException {

		// FileWriter truncates any existing file and writes in the platform default charset.
		BufferedWriter out = new BufferedWriter(new FileWriter(file.toString()));

		try {
			out.write(data);

			out.flush();
		} finally {
			out.close();
		}
	}

	public boolean fileExists(String filepath) {
		File file = new File(filepath);
		if (file.exists()){
			return true;
		}
		return false;
	}

	public String readFileNewLine(String fileName) throws BIDException {

		try {
			BufferedReader in = null;
			StringBuffer read = new StringBuffer(400);

			in = new BufferedReader(new FileReader(fileName));
			try {
				String line = null;

				while((line = in.readLine()) != null) {
					// Every line, including the last, gets a "\n", so "a\r\nb" reads back as
					// "a\nb\n" and an empty file as "".
					read.append(line + "\n");
				}
			} finally {
				if(in!=null){
					try{
						in.close();
					} catch(IOException ioe){}
				}
			}

			return read.toString();

		} catch (FileNotFoundException fnfe) {

			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(fileName);
			errParams.add("File not found");

			throw new BIDException (7000, "Failed to read from file (%1). Reason: (%2).", errParams);

		} catch (IOException ioe) {

			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(fileName);
			errParams.add("IOException: " + ioe.getMessage());

			throw new BIDException (7000, "Failed to read from file (%1). Reason: (%2).", errParams);

		} catch (Exception e){

			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add(fileName);
			errParams.add("Exception: " + e.getMessage());

			throw new BIDException (7000, "Failed to read from file (%1). Reason: (%2).", errParams);

		}
	}

	public long getFileAge(String fileName){

		File file = new File(fileName);

		// lastModified returns 0 for a missing or unreadable file, so the age then equals the
		// current epoch time in milliseconds.
		long lastModified = file.lastModified();

		return System.currentTimeMillis() - lastModified;
	}
}
