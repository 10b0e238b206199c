/*
 * Reads a whole text file line by line and adds a newline after each line, so any non-empty result
 * ends in a newline. An IOException is printed, and the text read so far is returned.
 */
package org.fenvatro.android.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ReadTextFile {
	
	public String ReadFile(String source){
		
		final File txtfile=new File(source);
		StringBuilder txt=new StringBuilder();
		try 
        {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(txtfile));
            String aline = "";
            
            while ((aline = bufferedReader.readLine()) != null)
            {
            	txt.append(aline);
            	txt.append('\n');
            }
            bufferedReader.close();
        }
        catch (IOException io) 
        {
        	io.printStackTrace();
        }
		
		return txt.toString();		
	}

}
