/*
 * File helpers that write a string to a file, test whether a path exists, read a text file into
 * one string, and give the time since a file was last modified. The write and read methods close
 * their handles through closeQuetly in a finally block, so the handle is released even when the
 * operation fails.
 */
package no.quanevan.server.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import no.quanevan.server.exception.BIDException;

public class FileUtil {

    /**
     * Creates or truncates the file and writes data in FileWriter's default encoding. A write
     * failure still propagates as IOException after the writer is closed.
     */
    public void storeFile(String file, String data) throws IOException
    {
        FileWriter out = null;
        try
        {
            out = new FileWriter(file);
            out.write(data);
        }
        finally
        {
            closeQuetly(out);
        }
     }

    public  boolean fileExists(String filepath){
        File file = new File(filepath);
        if(file.exists()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Each line, the last one included, is followed by one "\n", so a file holding a and b
     * separated by CRLF returns "a\nb\n". An empty file gives "".
     */
    public String readFileNewLine(String fileName) throws BIDException {
        BufferedReader in = null;
        try{
            StringBuilder read = new StringBuilder(400);
            in  = new BufferedReader(new FileReader(fileName));
            String line = null;
            while ((line = in.readLine()) != null) {
                read.append(line).append("\n");
            }
            return read.toString();
        }catch (FileNotFoundException fnfe){
            throw new BIDException(7000,"Failed to read from file (%1). Reason: (%2).",Arrays.asList(fileName,"File not found"));
        }catch (IOException ioe){
            throw new BIDException(7000,"Failed to read from file (%1). Reason: (%2).",Arrays.asList(fileName,"IOException: "+ioe.getMessage()));
        }catch (Exception e){
            throw new BIDException(7000,"Failed to read from file (%1). Reason: (%2).",Arrays.asList(fileName,"Exception: "+e.getMessage()));
        }finally{
            closeQuetly(in);
        }
    }


    /**
     * File.lastModified returns 0 for a missing file, so the result is then the current epoch time
     * in milliseconds.
     */
    public long getFileAge(String fileName) {
        File file = new File(fileName);
        long lastModified = file.lastModified();
        return System.currentTimeMillis()-lastModified;
    }

    /*******************************************************************
     *  Quetly close the filehandle passed as parameter                *
     *******************************************************************/
    public static void closeQuetly(Closeable closeable) {
        // Accepts null so that a handle which was never assigned can be passed. Any IOException
        // from close is swallowed.
        if(closeable != null){
            try{
                closeable.close();
            }catch(IOException ignored){}
        }
    }

}
