/*
 * Keeps one configuration descriptor in memory and saves it as UTF-8 JSON in an app-private file,
 * conf.cfg by default. It starts from a default descriptor. readBabelTenConfiguration replaces the
 * descriptor from the file, and writeBabelTenConfiguration replaces it and then saves it.
 */
package com.dradalor.babelten.storage;

import android.content.Context;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class BabelTenConfigurationManager 
{	
	private BabelTenConfigurationDescriptor confDescr = null;
	private String outputFileName = "conf.cfg";
	private Context context = null;
	
	public BabelTenConfigurationManager(Context context) {
		confDescr = new BabelTenConfigurationDescriptor();
		this.context = context;
	}
	
	/**
	 * Loads the stored JSON configuration; the current one is kept if the file holds none.
	 */
	public void readBabelTenConfiguration() throws FileNotFoundException, IOException
	{
		StringBuffer strContent = new StringBuffer("");
		
		// A file that does not exist in app storage throws FileNotFoundException here, before
		// anything is read.
		FileInputStream fis = context.openFileInput(outputFileName);
		// The file is UTF-8, as writeBabelTenConfiguration writes it.
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
	    
	    int ch;
	    // Reads one char at a time into the buffer until the reader returns -1.
	    while((ch = isr.read()) != -1)
	        strContent.append((char)ch);
	    isr.close();
	    
		Gson gson = new Gson();
		BabelTenConfigurationDescriptor confDescr = gson.fromJson(strContent.toString(), BabelTenConfigurationDescriptor.class);
		
		// Gson returns null for an empty file, hence the check. A file holding only {} gives a
		// descriptor with all defaults. Malformed JSON throws an unchecked JsonSyntaxException out
		// of this method.
		if (confDescr != null) {
			this.confDescr = confDescr;
		}
	}
	
	public void writeBabelTenConfiguration(BabelTenConfigurationDescriptor confDescr) throws FileNotFoundException, IOException
	{
		// The in-memory descriptor is replaced first, so it changes even if opening or writing the
		// file then fails.
		this.confDescr = confDescr;
		
		Gson gson = new Gson();
		String confJson = gson.toJson(confDescr, BabelTenConfigurationDescriptor.class);
		
		// MODE_PRIVATE overwrites an existing file instead of appending to it.
		FileOutputStream fos = context.openFileOutput(outputFileName, Context.MODE_PRIVATE);
		try {
			fos.write(confJson.getBytes("UTF-8"));
		} finally {
			fos.close();
		}
	}

	public BabelTenConfigurationDescriptor getConfDescr() {
		return confDescr;
	}

	public void setConfDescr(BabelTenConfigurationDescriptor confDescr) {
		this.confDescr = confDescr;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	/**
	 * A new name affects only later reads and writes; the file under the old name is left in
	 * place.
	 */
	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
}
