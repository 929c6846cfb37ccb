/*
 * Lets the user pick several CSV profile files and writes per-trace statistics for all of them to
 * statsOut.csv in the chooser's current directory. A first pass counts each file's lines and
 * parses its header, where each trace takes three comma-terminated columns. A second pass reads
 * the numeric rows and feeds the first two values of each trace to its AnalyzeTraceData2 object.
 * That object then analyzes the trace and writes rows to the shared output. Traces are numbered
 * contiguously in file order, and traceCount gives each file its index range.
 */
import ij.IJ;
import ij.plugin.PlugIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JFileChooser;

// takes a list of fret profile files
// writes an editable  "statsOut.csv" file

public class Z_analyzeFretProfiles5 implements PlugIn  {

    /**
     * Index i matches the names at slots 3*i to 3*i+2 of traceNames.
     */
    AnalyzeTraceData2[] traces; //one object per trace

    public void run(String arg) {

        //Select traces
	    JFileChooser fc = new JFileChooser(); 
	    fc.setMultiSelectionEnabled(true);

	    String dir;
        
	    if (fc.showOpenDialog (null)!=JFileChooser.APPROVE_OPTION)
            return;

        dir = fc.getCurrentDirectory().getAbsolutePath();

	    int maxLines = 0;
        
        // Gives 256 name slots per selected file; each trace uses three, and getAndTestFirstLine
        // rejects a header that would overflow the shared array.
        final int maxNumOfTracesPerFile = 256;
        String[] traceNames = new String[fc.getSelectedFiles().length * maxNumOfTracesPerFile];
            
	    int nAllTraces;

	    PrintWriter out = null;
        
        String outputFile = dir + "/statsOut.csv";

	    try {
	        out = new PrintWriter(new FileWriter(outputFile));
	    
	        out.println("fileName, eventId, startFrame, endFrame, donorAv, donorStdev, acceptorAv, acceptorStdev, FretVal");

	    	File[] selectedFiles = fc.getSelectedFiles();
            
		    int[] traceCount = new int[selectedFiles.length];


	        nAllTraces = 0;
		
		    // establish trace names and count traces found in all files
            
		    for (int fileId = 0; fileId<selectedFiles.length; fileId++) {

		    	String filePath = selectedFiles[fileId].getAbsolutePath();

		        int numOfLinesInThisFile = getNumOfLinesInFile(filePath);
	            
		        // The longest file, header included, sets the capacity of every trace and the line
		        // limit used by readDataFromFile.
		        if (maxLines < numOfLinesInThisFile) maxLines = numOfLinesInThisFile;
	            
		        // A trace's names start at slot 3*traceIndex, so this file's names begin after the
		        // 3*nAllTraces slots already used.
		        traceCount[fileId] = getAndTestFirstLine(filePath, traceNames, 3*nAllTraces);

		        nAllTraces += traceCount[fileId];
		    }
	        
	        // The finally block still closes the writer here, leaving statsOut.csv with only its
	        // header line.
	        if (nAllTraces<1) {
			    IJ.showMessage(" no traces ");
			    return;
	        }
	        
	    	traces = new AnalyzeTraceData2[nAllTraces];    //traces is declared at top, accessible throughout
            
	    	// initialize all traces
            
	    	for (int i = 0; i < nAllTraces; i++) {
	    		traces[i] = new AnalyzeTraceData2(maxLines);
	    		// Only the first two of each trace's three names are passed on.
	    		traces[i].setDANames(traceNames[3*i], traceNames[3*i+1]);
	    	}
	        
	        // load data, calculate, write out
	        
	      	int traceStart, traceEnd;
	      	traceStart = 0;
	      	traceEnd = 0;
	        

		    for (int fileId = 0; fileId<selectedFiles.length; fileId++) {

	    	    // After this line, traces traceStart up to traceEnd-1 belong to the current file.
	    	    traceEnd += traceCount[fileId];

		        String filePath = selectedFiles[fileId].getAbsolutePath();

		        readDataFromFile(filePath, traces, traceStart, traceEnd, maxLines);

		        for (int traceId = traceStart; traceId < traceEnd; traceId++) {
		        	traces[traceId].analyzeTrace(filePath);
		        	traces[traceId].writeStats(out, filePath);
		        }
			    
		    	traceStart += traceCount[fileId];
		    }
	        
        }
        
	    catch (IOException e) {
			IJ.showMessage
		        ("Can't write file " + outputFile);
			return;
        }

	    finally { if (out != null) out.close(); }
    
	}
    
    private void buildTraceStats(int eventId) {
    }
	    
	    
 	private void readDataFromFile(
	    String filePath,
	    AnalyzeTraceData2[] traces,
	    int traceStart,
	    int traceEnd,
	    int maxLines
 	    ) {
 	    
	    BufferedReader bufRead = null;
	    try {
            bufRead = new BufferedReader ( new FileReader (filePath));
	    }
	    catch ( IOException e ) {
			IJ.showMessage
		        ("Can't open input file. " );
			return;
	    }
		    
	    String s="";

	    int tracesThisFile = traceEnd - traceStart;
		int dAndA = 3 * tracesThisFile;
	    double[] dataArray = new double[dAndA];

	    // Stops at maxLines or at end of file, whichever comes first.
	    for (int k = 0; k < maxLines; k++) {

	    	try { s = bufRead.readLine(); }
	    	catch (IOException e) {
				IJ.showMessage
	                ("Can't read data from " + filePath);
	    		IJ.showMessage("null line in input, lineId=" + k);
	    		break;
	    	}
	    	if (s == null) break;
	    
	    	// don't copy the header line
	    	if (k != 0) {

	    		// append to each trace
	    		int nRead = readDoubleValuesFromString(dataArray, s, dAndA);
	    		if (nRead != dAndA) {
	    			IJ.showMessage("Can't read " + dAndA + " values from line, lineId=" + k
	                		+ ", read only " + nRead);
	    			IJ.showMessage(s);
	    			break;
	    		}
			        
	    		for (int i = 0, traceId = traceStart; i < dAndA; i = i+3, traceId++) {
	    			double donor = dataArray[i];
	    			double acceptor = dataArray[i+1];
	    			traces[traceId].addPoint(donor, acceptor);
	    		}
	    	}
	    }

	    try { bufRead.close(); }
	    catch (IOException e) {
			IJ.showMessage ("Can't close file. " );
			return;
        }

	}
	
	
	/**
	 * Parses up to dAndA numbers and returns how many it stored. Leading whitespace and commas are
	 * skipped. Each number runs to the next whitespace or comma, and exactly one delimiter is
	 * consumed after it. For "1, 2" the second token is " 2", which Double.parseDouble accepts
	 * because it ignores leading whitespace.
	 */
	private int readDoubleValuesFromString(double[] dataArray, String s, int dAndA) {

	    int i = 0;
	    int strLength = s.length();
	    char c;

	    // skip white space and commas

	    for(; i < strLength && (Character.isWhitespace ( s.charAt(i) )
    		    || s.charAt(i) == ','); i++) {;}
	    
	    // read until dAndA number of numbers found
	    int j;
	    for (j = 0; j < dAndA && i < strLength; j++) {
	        
		    int k = i+1;  //at least one char
	        
		    // find the next delimiter
	        
		    for(; k<strLength; k++) {
		    	
		    	c = s.charAt(k);
		    	if (Character.isWhitespace ( c ) || s.charAt(k) == ',') break;  //k is a delimiter
		    	
	    	}
	        
		    // substring is number
	        
		    dataArray[j] = Double.parseDouble(s.substring(i, k));

		    i = k+1;
                    
	    }
	    return j;
	}	
	
	/**
	 * Counts commas, not fields: "a,b,c," gives 3 and "a,b,c" gives 2.
	 */
	int countFields(String fieldNames) {

		 int strLength = fieldNames.length();
		 int nColumns = 0; 	
		  
		 for (int i = 0; i < strLength; i++)
		  	 if (fieldNames.charAt(i) == ',') nColumns++;
		  
		 return nColumns; 
	}
	
	
	/**
	 * Counts every line including the header; returns -1 if the file cannot be read, which never
	 * raises maxLines.
	 */
	private int getNumOfLinesInFile(String fileName) {
	
	    int nLines = 0;

            try {
                BufferedReader bufRead = new BufferedReader ( new FileReader (fileName));
	        	while (bufRead.readLine() != null) {
                		nLines++;
		   	}
                	bufRead.close();
                	return nLines;
            }
            catch ( IOException e ) {
				IJ.showMessage
	                ("Can't open input file. " );
				return -1;
	    	}

    }

	
	
	
	/**
	 * Reads the header, checks it with testFields, and stores the text before each comma in
	 * traceNames from slot first on; text after the last comma is dropped. Returns the comma count
	 * divided by 3, or 0 on any failure. For example, "D1,A1,FRET1,D2,A2,FRET2," has 6 commas and
	 * 2 FRET matches, so it stores six names and returns 2.
	 */
	private int getAndTestFirstLine(
			String fileName, 
			String[] traceNames,
			int first
			) {
		
	    BufferedReader bufRead = null;
	
	    String s;
	    try {
	        bufRead = new BufferedReader(new FileReader(fileName));
	
	        s = bufRead.readLine();

	        if (s == null) { bufRead.close(); return 0; }  //an empty file, no fields
	        
        } catch (IOException e) {
	    		IJ.showMessage(
		    		"Can't read data from " + fileName
			    );
				return 0;
		}
        	
	    int nFields =  countFields(s);

	    try {
	    	bufRead.close();
	    } catch (IOException e) {
	    		IJ.showMessage("Can't close file. " );
                return 0;
	    }

	    if (!testFields(s, nFields)) {
	    		IJ.showMessage(" first line failed test, =" + s);
	    		return 0;
	    }
        	
	    if (first + nFields > traceNames.length) {IJ.showMessage("Error: tracenames overflow"); return 0;}		
					
	    // create trace names in array
        	
        int k = 0;
	    int strLength = s.length();
	    int i = 0;
	
	    for (int j = 0; j < strLength; j++) {
	    	
	    	if (s.charAt(j) == ',') {
		        traceNames[first+k] = s.substring(i, j);
		        i = j+1;
		        k++;
		    }
	        
	    }

	    return k/3;
	}

	/**
	 * Accepts the header only when three times the number of "FRET" matches equals the comma
	 * count. Each search resumes 6 characters after a match, passing "FRET" and the next two
	 * characters. "D1,A1,FRET1" has 2 commas against the 3 needed, so a header without a trailing
	 * comma fails.
	 */
	private boolean testFields(String fieldNames, int nColumns) {

		 int fretPos = 0;
		 int strLength = fieldNames.length();
		 int nDataSets = 0; 	
		  
		 for (int next = 0; next < strLength; next = fretPos + 4 + 1, next++ ) {

	   	     fretPos = fieldNames.indexOf("FRET", next);
	   	     // indexOf returns -1 once no match remains, which ends the search with the final
	   	     // comparison.
	   	     if (fretPos < next) {
	   	    	 if ( 3 * nDataSets == nColumns) {
	   	    	 return true;	
	   		     } else {
	 		        IJ.showMessage(" first line contains only " + nDataSets + " data sets, goodbye");
	   		        return false;	   	    		 
	   	    	 }
	       	 }
	    	 nDataSets++;
		 }

		 // Reached when next passes the end of the string before a search fails.
		 if (3 * nDataSets == nColumns) {
			 return true;
		 } else {
		     return false;		 
		 }
		    			
	}


}
