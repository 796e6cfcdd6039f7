package com.ibm.ddw.java.util.cicsds;

import com.ibm.cics.server.Channel;
import com.ibm.cics.server.CicsConditionException;
import com.ibm.cics.server.Container;
import com.ibm.cics.server.ItemHolder;
import com.ibm.cics.server.TDQ;
import com.ibm.cics.server.TSQ;
import com.ibm.cics.server.Task;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * <code>DDWCicsDSAppStartStopStatus</code> is a java program to start, stop and determine the status
 * of a CICS DS application.
 *
 */
public class DDWCicsDSAppStartStopStatus {

	private static final String tdQueue = "CSMT";
	private static final String appId = "DDWZEROJ:";
	private static final String DDWKornShellCommand = "DDWZeroCommand.sh";
	
	private String myTaskNumber = "";
	private Task myTask = null;
	private Channel theCurrentChannel = null;
	private boolean doDebug = false;

	/**
	 * The main
	 * @param args
	 */
	public static void main(String[] args) {
		new DDWCicsDSAppStartStopStatus();
	}

	/**
	 * The default ctor; processes the request identified by the current channel.
	 */
	public DDWCicsDSAppStartStopStatus() {
		// get my task info
		myTask = Task.getTask();
		
		// check if do we do debugging? It is controlled
		// by the presence of a "DDWZMSGS" temporary 
		// storage queue.
		try {
			TSQ myTSQ = new TSQ();
			myTSQ.setName("DDWZMSGS");
			ItemHolder myItemHolder = new ItemHolder();
			myTSQ.readItem(1, myItemHolder);
			doDebug = true;
		} catch (CicsConditionException e) {
			doDebug = false;
		}

		if ( doDebug ) {
			myTaskNumber = "-Task:"+myTask.getTaskNumber()+"-";
		} else {
			myTaskNumber = " =>";
		}
		
		// Program start
		if ( doDebug ) writeToTdQueue(myTaskNumber+"-Java Program Start----------------------------------");
		
		// Get our current channel which identifies the request
		theCurrentChannel = myTask.getCurrentChannel();
		if (theCurrentChannel == null ) {
			writeToTdQueue(myTaskNumber+"- No current channel - Abending");
			myTask.abend("DDW1");
		}
		if ( doDebug ) writeToTdQueue(myTaskNumber+"-The request (channel name) was: "+theCurrentChannel.getName());

		// Determine the type of request
		try {
			if ( theCurrentChannel.getName().equals("checkAppStatus  ") ) {
				getCicsSDSJvmServerId();
			} else if ( theCurrentChannel.getName().equals("invokeUSSCommand") ) {
				invokeUSSCommand();
			} else if ( theCurrentChannel.getName().equals("translateText   ") ) {
				translateText();
			} else if ( theCurrentChannel.getName().equals("printInHex      ") ) {
							printInHex();
			} else if ( theCurrentChannel.getName().equals("getPathContents ") ) {
				getPathContents();
			} else {
				writeToTdQueue(myTaskNumber+"-Program invoked with an invalide request (channel name) - abending with 'DDW2' abend.");
				myTask.abend("DDW2");
			}
		} catch (Exception e) {
			try { 
				Container errorContainer = theCurrentChannel.createContainer("ERROR");
				errorContainer.put(e.getMessage().getBytes(), "037");
			} catch ( CicsConditionException putError ) {
				writeToTdQueue(myTaskNumber+"-Unable to PUT an ERROR container on the channel - abending with 'DDW3' abend.");
				myTask.abend("DDW3");				
			}
		}
	}
	
	
	/**
	 * Take the "text" container, decode it as UTF-8, then put
	 * the text into the "converted" container with CCSID 037. 
	 * @throws Exception 
	 */
	public void translateText() throws Exception {
		String aString = null;
		String theContainerName = "text";
		
		if ( doDebug ) {
			writeToTdQueue(myTaskNumber+"- Translating Text...");
		}

		try {
			Container theContainer = theCurrentChannel.getContainer(theContainerName);
			byte[] theBytes = theContainer.get();
			aString = new String(theBytes, "UTF-8");
			if ( doDebug ) writeToTdQueue(myTaskNumber+"-Converted text: "+aString);
		} catch ( CicsConditionException e ) {
			// unexpected exception
			writeToTdQueue(myTaskNumber+" -Unexpected Exception while trying read from container \""+theContainerName+"\":"+e.getMessage()+", resp2="+e.getRESP2());
			throw new Exception("Error trying to get container contents: "+theContainerName);
		}
		
		Container convertedContainer = theCurrentChannel.createContainer("converted");
		convertedContainer.put(aString.getBytes(), "037");
	}
	
	
	/**
	 * Take the "text" container and print it out in hex, then put the hex
	 * text into the "converted" container. Used for debugging character set issues.
	 * @throws Exception 
	 */
	public void printInHex() throws Exception {
		String aString = null;
		String theContainerName = "text";
		
		if ( doDebug ) {
			writeToTdQueue(myTaskNumber+"- printing Hex equivalent...");
		}

		try {
			Container theContainer = theCurrentChannel.getContainer(theContainerName);
			byte[] theBytes = theContainer.get();
			aString = byteArrayToHexStringWithSpace(theBytes);
			writeToTdQueue(myTaskNumber+"-Hex of text:"+aString);
		} catch ( CicsConditionException e ) {
			// unexpected exception
			writeToTdQueue(myTaskNumber+" -Unexpected Exception while trying read from container \""+theContainerName+"\":"+e.getMessage()+", resp2="+e.getRESP2());
			throw new Exception("Error trying to get container contents: "+theContainerName);
		}
		
		Container convertedContainer = theCurrentChannel.createContainer("converted");
		convertedContainer.put(aString.getBytes(), "037");
	}

	
	/**
	 * Takes a byte array and returns a string containing the hex 
	 * representation of that data with space separators, ie.  00 B6 1E ...
	 * @param b the byte array to be converted
	 * @return a string containing the hex representation of the data (with byte
	 * 		separators)
	 */
	public static String byteArrayToHexStringWithSpace( byte[] b ) {
		StringBuffer sbTemp = new StringBuffer();
		for ( int index=0; index < b.length; index++ ) {
			sbTemp.append(byteToStringOfHexCharacters(b[index]));
			sbTemp.append(" ");
		}
		return sbTemp.toString();
	}

	
	/**
	 * Returns a representation of a byte as a string of printable characters
	 * representing the byte in hex.  For example, will return "B0" for b0 where
	 * b0 is a byte in hex having a value of x'B0'.
	 */
	public static String byteToStringOfHexCharacters( byte b ) {
		String retString = "";
		int iTemp = b>>>4 & 0x0f;
		if ( iTemp < 10 ) retString += Integer.toString(iTemp);
		else if ( iTemp == 10 ) retString += "A";
		else if ( iTemp == 11 ) retString += "B";
		else if ( iTemp == 12 ) retString += "C";
		else if ( iTemp == 13 ) retString += "D";
		else if ( iTemp == 14 ) retString += "E";
		else if ( iTemp == 15 ) retString += "F";
		else retString += "?";
		iTemp = b&0x0f;
		if ( iTemp < 10 ) retString += Integer.toString(iTemp);
		else if ( iTemp == 10 ) retString += "A";
		else if ( iTemp == 11 ) retString += "B";
		else if ( iTemp == 12 ) retString += "C";
		else if ( iTemp == 13 ) retString += "D";
		else if ( iTemp == 14 ) retString += "E";
		else if ( iTemp == 15 ) retString += "F";
		return retString;
	}
	
	
	/**
	 * Reads the file named by path= in the bundle manifest, validates its
	 * APP_HOME= and SETENV= entries, and puts the NETNAME, APP_HOME and
	 * SETENV values into the "netname", "apphome" and "setenv" containers.
	 */
	private void getPathContents() throws Exception {
		String theBundleRoot = null;
		String theContainerName = null;
		String theResourceName = null;
		
		if ( doDebug ) {
			writeToTdQueue(myTaskNumber+"- Getting contents of file specified in the path of the manifest...");
		}
		
		// Get information from containers
		try {
			theContainerName = "bundleRoot";
			Container bundleRootContainer = theCurrentChannel.getContainer(theContainerName);
			theBundleRoot = new String(bundleRootContainer.get());
			if ( doDebug ) writeToTdQueue(myTaskNumber+"-ZeroApplicationRoot: "+theBundleRoot);
			
			theContainerName = "resourceName";
			Container resourceNameContainer = theCurrentChannel.getContainer(theContainerName);
			theResourceName = new String(resourceNameContainer.get());
			if ( doDebug ) writeToTdQueue(myTaskNumber+"-ResourceName: "+theResourceName);
		} catch ( CicsConditionException e ) {
			writeToTdQueue(myTaskNumber+" -Unexpected Exception while trying read from container \""+theContainerName+"\":"+e.getMessage()+", resp2="+e.getRESP2());
			throw new Exception("Error trying to get container contents: "+theContainerName);
		}
		
		// Parse the manifest, return a container with information
		// necessary to verify that the bundle is ready to be started.
		

		// First, verify the bundle root exists and we can read it
		String errorMessage;
		if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": Verifying the bundle root:"+theBundleRoot);
		File fileBundleRoot = new File(theBundleRoot);
		if(!fileBundleRoot.exists()) {
    		errorMessage = theResourceName+": Bundle root does not exist:"+theBundleRoot;
    		throw new Exception(errorMessage);
		}
		if ( !fileBundleRoot.isDirectory() ) {
    		errorMessage = theResourceName+": Bundle root is not a directory:"+theBundleRoot;
    		throw new Exception(errorMessage);			
		}
		if ( !fileBundleRoot.canRead() ) {
    		errorMessage = theResourceName+": Bundle root is not readable (permissions):"+theBundleRoot;
    		throw new Exception(errorMessage);			
		}
		if ( !fileBundleRoot.canExecute() ) {
    		errorMessage = theResourceName+": Bundle root is not traversable (permissions):"+theBundleRoot;
    		throw new Exception(errorMessage);			
		}
		if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": Bundle root verified");
		
		// Now check that the CICS manifest is there and that we can read it.
		String cicsManifest = theBundleRoot+"META-INF/cics.xml";
		if ( doDebug ) writeToTdQueue(myTaskNumber+"-Verifying bundle mainifest exists:"+cicsManifest);
		File fileManifest = new File(cicsManifest);
		if ( !fileManifest.exists() ) {
    		errorMessage = theResourceName+": CICS BUNDLE manifest does not exist:"+cicsManifest;
    		throw new Exception(errorMessage);
		}
		if ( !fileManifest.isFile() ) {
    		errorMessage = theResourceName+": CICS BUNDLE manifest is not a file:"+cicsManifest;
    		throw new Exception(errorMessage);			
		}
		if ( !fileManifest.canRead() ) {
    		errorMessage = theResourceName+": CICS BUNDLE manifest is not readable (permissions):"+cicsManifest;
    		throw new Exception(errorMessage);			
		}
		if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": CICS Manifest file exists and is readable");
		
		// Read the manifest to get the contents of the file specified by the path in the element
		FileInputStream fis = new FileInputStream(fileManifest);
		int fileLength = (int)(fileManifest.length());
		byte fileBytes[] = new byte[fileLength];
		
		int offset = 0;
		int numRead = 0;
		for( ; offset < fileBytes.length
				&& ( numRead = fis.read(fileBytes, offset, (fileBytes.length - offset))) 
				>= 0; offset += numRead 
			);
		
		// Be sure we got all of the file contents
		if ( offset < fileBytes.length ) {
    		errorMessage = theResourceName+": Could not completely read file "+fileManifest.getName();
    		throw new Exception(errorMessage);
		}
		
		//Close the stream
		fis.close();
		
		//convert the file contents to a string
		String fileContents = new String(fileBytes, "UTF-8");
		if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": File contents:"+fileContents);
		
		//extract the value of "path" from the contetents
		int pathIndex = fileContents.indexOf("path=");
		if ( pathIndex < 0 ) {
    		errorMessage = theResourceName+": The bundle manifest has no path:"+fileManifest.getName();
    		throw new Exception(errorMessage);
		}
		String pathValue = fileContents.substring(pathIndex+6);
		pathValue = pathValue.substring(0, pathValue.indexOf("\""));
		if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": path value: "+pathValue);

		//Check that we can read the path file
		String pathFileName = theBundleRoot+pathValue;
		if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": Verifying path file exists:"+pathFileName);
		File filePath = new File(pathFileName);
		if ( !filePath.exists() ) {
    		errorMessage = theResourceName+": The path file does not exist:"+pathFileName;
    		throw new Exception(errorMessage);
		}
		if ( !filePath.isFile() ) {
    		errorMessage = theResourceName+": The path file is not a file:"+pathFileName;
    		throw new Exception(errorMessage);			
		}
		if ( !filePath.canRead() ) {
    		errorMessage = theResourceName+": The path file is not readable (permissions):"+pathFileName;
    		throw new Exception(errorMessage);			
		}
		if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": The path file exists and is readable");

		// Read the path file
		FileInputStream pfis = new FileInputStream(filePath);
		int pathFileLength = (int)(filePath.length());
		byte pathFileBytes[] = new byte[pathFileLength];
		
		int pathOffset = 0;
		int pathNumRead = 0;
		for( ; pathOffset < pathFileBytes.length
				&& ( pathNumRead = pfis.read(pathFileBytes, pathOffset, (pathFileBytes.length - pathOffset))) 
				>= 0; pathOffset += pathNumRead 
		);
		
		// Be sure we got all of the path value file contents
		if ( pathOffset < pathFileBytes.length ) {
	    	errorMessage = theResourceName+": Could not completely read file "+filePath.getName();
	   		throw new Exception(errorMessage);
		}
		
		//Close the stream
		pfis.close();
		
		//convert the file contents to a string
		String pathFileContents = new String(pathFileBytes, "UTF-8");
		if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": Path file contents:"+pathFileContents);
		boolean foundAppHome = false;
		boolean foundSetenv = false;
		String apphomeString = null;
		String setenvString = null;
		
		//Parse the path file contents to obtain APP_HOME and SETENV
		int newLineIndex = 0;
		String strLine = null;
		boolean parseNotDone = true;
		
		while(parseNotDone) {
			newLineIndex = pathFileContents.indexOf("\n");
			// check to see if that was just the last line...no \n at the end
			if ( newLineIndex < 0 ) {
				strLine = pathFileContents;
				parseNotDone = false;
			} else {
				strLine = pathFileContents.substring(0, newLineIndex);
			}
			if ( strLine.length() > 9 && strLine.startsWith("APP_HOME=") ) {
				apphomeString = strLine.substring(9).trim();
				writeToTdQueue(myTaskNumber+theResourceName+": the value of APP_HOME:"+apphomeString);
				foundAppHome = true;
			}
			if ( strLine.length() > 7 && strLine.startsWith("SETENV=") ) {
				setenvString = strLine.substring(7).trim();
				writeToTdQueue(myTaskNumber+theResourceName+": the value of SETENV:"+setenvString);
				foundSetenv = true;
			}
			// advance the pathFileContents past the first \n it found
			if ( parseNotDone ) {
				pathFileContents = pathFileContents.substring(newLineIndex+1);
			}
		}
		
		if ( foundAppHome && foundSetenv ) {
			//Now verify that we can read and access the app home directory
			//and setenv file specified succesfully
			File appHomeDirectory = new File(apphomeString);
			if ( !appHomeDirectory.exists() ) {
	    		errorMessage = theResourceName+": The APP_HOME directory specified in the path= file does not exist:"+apphomeString;
	    		throw new Exception(errorMessage);
			}
			if ( ! appHomeDirectory.isDirectory() ) {
		   		errorMessage = theResourceName+": The directory specified in APP_HOME is not a directory:"+apphomeString;
		   		throw new Exception(errorMessage);				
			}
			if ( ! appHomeDirectory.canRead() ) {
				errorMessage = theResourceName+": The APP_HOME direcotry specified in the path= file is not readable (permissions):"+apphomeString;
				throw new Exception(errorMessage);
			}
			if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": The APP_HOME directory exists and is readable");
			
			File setenvFile = new File(setenvString);
			if ( !setenvFile.exists() ) {
				errorMessage = theResourceName+": The SETENV file specified in the path= file does not exist:"+setenvString;
				throw new Exception(errorMessage);				
			}
			if ( !setenvFile.isFile() ) {
				errorMessage = theResourceName+": The SETENV file specified in the path=file does not exist:"+setenvString;
				throw new Exception(errorMessage);				
			}
			if ( ! setenvFile.canRead() ) {
				errorMessage = theResourceName+": The SETENV file is not readable (permissions):"+setenvString;
				throw new Exception(errorMessage);							
			}
			if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": The file specified for SETENV= exists and is readable");
			
			// if there is no config/zerocics.config file in the app_home directory, then 
			// we need to find it in the Zero installation directory
			// and it will contain the zero NETNAME we need
			String zeroCicsConfigFileString = apphomeString + "/config/zerocics.config"; 
			File zeroCicsConfigFile = new File(zeroCicsConfigFileString);
			if ( !zeroCicsConfigFile.exists() ) {
				writeToTdQueue(myTaskNumber+theResourceName+": The specified application home doesn't contain a config/zerocics.config file. "
						+ "It is OK as long as we can fine a config/zerocics.config file in the zero installation directory.");

				// get the location of zero
				FileInputStream efis = new FileInputStream(setenvFile);
				int eFileLength = (int)(setenvFile.length());
				byte eFileBytes[] = new byte[eFileLength];
				
				int eOffset = 0;
				int eNumRead = 0;
				for( ; eOffset < eFileBytes.length
						&& ( eNumRead = efis.read(eFileBytes, eOffset, (eFileBytes.length - eOffset))) 
						>= 0; eOffset += eNumRead 
					);
				
				// Be sure we got all of the file contents
				if ( eOffset < eFileBytes.length ) {
		    		errorMessage = theResourceName+": Could not completely read file "+setenvFile.getName();
		    		throw new Exception(errorMessage);
				}
				
				//Close the stream
				efis.close();
				
				String zerohomeString = new String(eFileBytes);
				int zerohomeIndex = zerohomeString.indexOf("export ZERO_HOME=");
				if ( zerohomeIndex < 0 ) {
					errorMessage = theResourceName+": 'export ZERO_HOME=' must exist in the SETENV= file:"+setenvString;
					throw new Exception(errorMessage);									
				}
				// if found, chop everything up to and including the first equal sign
				zerohomeString = zerohomeString.substring(zerohomeIndex+17);
				zerohomeIndex = zerohomeString.indexOf("\n");
				if ( zerohomeIndex == 0 ) {
					errorMessage = theResourceName+": no value specified for the 'export ZERO_HOME=' in the SETENV= file.";
					throw new Exception(errorMessage);									
				}
				// there is an end of line character
				if ( zerohomeIndex > 0 ) {
					zerohomeString = zerohomeString.substring(0, zerohomeIndex);
				}
				zerohomeString = zerohomeString.trim();

				//now find out if that's an okay directory
				File zerohomeDirectory = new File(zerohomeString);
				if ( ! zerohomeDirectory.exists() ) {
					errorMessage = theResourceName+": the ZERO_HOME= directory does not exist: "+zerohomeString;
					throw new Exception(errorMessage);																		
				}
				if ( !zerohomeDirectory.isDirectory() ) {
					errorMessage = theResourceName+": the ZERO_HOME= is not a directory: "+zerohomeString;
					throw new Exception(errorMessage);																		
				}
				if ( ! zerohomeDirectory.canRead() ) {
					errorMessage = theResourceName+": the ZERO_HOME= directory is not readable (permissions): "+zerohomeString;
					throw new Exception(errorMessage);																		
				}
				
				//now get the zerocics.config file for the zero installation directory
				zeroCicsConfigFileString = zerohomeString+"/config/zerocics.config";
				zeroCicsConfigFile = new File(zeroCicsConfigFileString);
				if ( !zeroCicsConfigFile.exists() ) {
					errorMessage = theResourceName+": the Zero installation directory"
							+ " doesn't contain a config/zerocics.config file: "+zeroCicsConfigFileString;
					throw new Exception(errorMessage);											
				}
				if ( !zeroCicsConfigFile.isFile() ) {
					errorMessage = theResourceName+": the Zero installation config/zerocics.config is not a file: "
							+zeroCicsConfigFileString;
					throw new Exception(errorMessage);											
				}
				if ( !zeroCicsConfigFile.canRead() ) {
					errorMessage = theResourceName+": the Zero installation directory"
							+ " doesn't contain a config/zerocics.config file: "+zeroCicsConfigFileString;
					throw new Exception(errorMessage);											
				}
				
			}
			
			// Read the file and get the NETNAME line
			FileInputStream cfis = new FileInputStream(zeroCicsConfigFile);
			int cFileLength = (int)(zeroCicsConfigFile.length());
			byte cFileBytes[] = new byte[cFileLength];
			
			int cOffset = 0;
			int cNumRead = 0;
			for( ; cOffset < cFileBytes.length
					&& ( cNumRead = cfis.read(cFileBytes, cOffset, (cFileBytes.length - cOffset))) 
					>= 0; cOffset += cNumRead 
				);
			
			// Be sure we got all of the file contents
			if ( cOffset < cFileBytes.length ) {
	    		errorMessage = theResourceName+": Could not completely read file "+zeroCicsConfigFile.getName();
	    		throw new Exception(errorMessage);
			}
			
			//Close the stream
			cfis.close();
			
			String zeroCicsNetname = new String(cFileBytes, "UTF-8");
			int zeroCicsNetnameIndex = zeroCicsNetname.indexOf("NETNAME=");
			if ( zeroCicsNetnameIndex < 0 ) {
				errorMessage = theResourceName+": 'NETNAME=' not found in the config/zerocics.config file:"+zeroCicsConfigFileString;
				throw new Exception(errorMessage);											
			}
			// if found, chop everything up to and including the first equal sign
			zeroCicsNetname = zeroCicsNetname.substring(zeroCicsNetnameIndex+8);
			// find the rest of the line
			zeroCicsNetnameIndex = zeroCicsNetname.indexOf("\n");
			if ( zeroCicsNetnameIndex == 0 ) {
				errorMessage = theResourceName+": no value specified for the 'NETNAME=' in the config/zerocics.config file: "+zeroCicsConfigFileString;
				throw new Exception(errorMessage);									
			}
			// there is an end of line character
			if ( zeroCicsNetnameIndex > 0 ) {
				zeroCicsNetname = zeroCicsNetname.substring(0, zeroCicsNetnameIndex);
			}
			zeroCicsNetname = zeroCicsNetname.trim();
			
			// write zero netname to tdq 
			writeToTdQueue(myTaskNumber+theResourceName+": The NETNAME= is : "+zeroCicsNetname);
			
			//write the appropriate results back to containers
			if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": PUTing to netname container:"+zeroCicsNetname);
			Container netnameContainer = theCurrentChannel.createContainer("netname");
			netnameContainer.put(zeroCicsNetname.getBytes(), "037");
			
			if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": PUTing to apphome container:"+apphomeString);
			Container apphomeContainer = theCurrentChannel.createContainer("apphome");
			apphomeContainer.put(apphomeString.getBytes(), "037");
			
			if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": PUTing to setenv contents:"+setenvString);
			Container setenvContainer = theCurrentChannel.createContainer("setenv");
			setenvContainer.put(setenvString.getBytes(), "037");
			
		} else {
			if ( !foundAppHome ) writeToTdQueue(myTaskNumber+theResourceName+": APP_HOME= not found in path= file specified in the manifest.");
			if ( !foundSetenv ) writeToTdQueue(myTaskNumber+theResourceName+": SETENV= not found in path= file specified in the manifest.");
			errorMessage = theResourceName+": File specified in path= in the BUNDLE manifest must contain both 'SETENV=' and 'APP_HOME='.";
    		throw new Exception(errorMessage);
		}
		
	}
	
	/**
	 * Retrieves the CICS SDS JVM Server Id for the Zero runtime
	 * located in the application root.
	 * <P>
	 * The JVMServerId is read from the first line of the
	 * .zero/private/cics/jvmserver_id file and put into the "JVMServerId" container.
	 * @throws Exception if this check can not be accomplished.
	 */
	private void getCicsSDSJvmServerId() throws Exception {
		String theZeroApplicationRoot = null;
		String theResourceName = null;
		String theContainerName = null;
		
		if ( doDebug ) {
			writeToTdQueue(myTaskNumber+"- Looking for CICS Dynamic Scripting App JVM ID using unsupported interface...");
		}
		
		// Get value from container application_root
		try {
			theContainerName = "resourceName";
			Container resourceNameContainer = theCurrentChannel.getContainer(theContainerName);
			theResourceName = new String(resourceNameContainer.get());
			
			theContainerName = "applicationRoot";
			Container applicationRootContainer = theCurrentChannel.getContainer(theContainerName);
			theZeroApplicationRoot = new String(applicationRootContainer.get());
			
			writeToTdQueue(myTaskNumber+theResourceName+": App home for status check: "+theZeroApplicationRoot);

		} catch ( CicsConditionException e ) {
			// unexpected exception
			writeToTdQueue(myTaskNumber+" -Unexpected Exception while trying read from container \""+theContainerName+"\":"+e.getMessage()+", resp2="+e.getRESP2());
			throw new Exception("Error trying to get container contents: "+theContainerName);
		}
		
		// first, verify the zero application root exists and we can read it
		String errorMessage;
		File fileApplicationRoot = new File(theZeroApplicationRoot);
		if(!fileApplicationRoot.exists()) {
    		errorMessage = theResourceName+": Application root does not exist:"+theZeroApplicationRoot;
    		throw new Exception(errorMessage);
		}
		if ( !fileApplicationRoot.isDirectory() ) {
    		errorMessage = theResourceName+": Application root is not a directory:"+theZeroApplicationRoot;
    		throw new Exception(errorMessage);			
		}
		if ( !fileApplicationRoot.canRead() ) {
    		errorMessage = theResourceName+": Application root is not readable (permissions):"+theZeroApplicationRoot;
    		throw new Exception(errorMessage);			
		}
		if ( !fileApplicationRoot.canExecute() ) {
    		errorMessage = theResourceName+": Application root is not traversable (permissions):"+theZeroApplicationRoot;
    		throw new Exception(errorMessage);			
		}
		
		// Now check that the private cics dir exists
		String privateCICSDir = theZeroApplicationRoot + "/.zero/private/cics";
		File filePrivateCICSDir = new File(privateCICSDir);
		if ( !filePrivateCICSDir.exists() ) {
    		errorMessage = theResourceName+": Private CICS dir does not exist:"+privateCICSDir;
    		throw new Exception(errorMessage);
		}
		if ( !filePrivateCICSDir.isDirectory() ) {
    		errorMessage = theResourceName+": Private CICS dir is not a directory:"+privateCICSDir;
    		throw new Exception(errorMessage);			
		}
		if ( !filePrivateCICSDir.canRead() ) {
    		errorMessage = theResourceName+": Private CICS dir is not readable (permissions):"+privateCICSDir;
    		throw new Exception(errorMessage);			
		}
		if ( !filePrivateCICSDir.canExecute() ) {
    		errorMessage = theResourceName+": Private CICS dir is not traversable (permissions):"+privateCICSDir;
    		throw new Exception(errorMessage);			
		}
		
		// Now check that the jvmserver_id file exists and is a file
		
		String privateCicsJvmIdFile = privateCICSDir+"/jvmserver_id";
		
		File fileJvmserver_id = new File(privateCicsJvmIdFile);
		if ( ! fileJvmserver_id.exists() ) {
			// no jvmserver_id file: return a placeholder JVM Server ID
			String fakeJvmServerId = "A1stThru";
			Container jvmserveridContainer = theCurrentChannel.createContainer("JVMServerId");
			jvmserveridContainer.put(fakeJvmServerId.getBytes(), "037");
		} else {
			if ( !fileJvmserver_id.isFile() ) {
				errorMessage = theResourceName+": The jvmserver_id is not a file:"+privateCicsJvmIdFile; 
	    		throw new Exception(errorMessage);
			}
			if ( !fileJvmserver_id.canRead() ) {
				errorMessage = theResourceName+": The jvmserver_id is not readable (permissions):"+privateCicsJvmIdFile;
	    		throw new Exception(errorMessage);
			}
			if ( fileJvmserver_id.length() < 8 ) {
				errorMessage = theResourceName+": The jvmserver_id is less than 8 characters:"+privateCicsJvmIdFile;
	    		throw new Exception(errorMessage);
			}
			if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": Attempting to read the jvmserver_id contents:"+privateCicsJvmIdFile);
			
			//Now we will read the first line of the file
			FileInputStream fis = new FileInputStream(fileJvmserver_id);		
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader fileContents = new BufferedReader(isr);
			String strLine = fileContents.readLine();
			try {
				fileContents.close();
				isr.close();
				fis.close();
			} catch (Exception e) {/* ignore close errors */}
			
			if ( strLine == null ) {
				errorMessage = theResourceName+": The jvmserver_id contains no lines:"+privateCicsJvmIdFile;
				throw new Exception(errorMessage);									
			}
			if ( strLine.length() < 8 ) {
				errorMessage = theResourceName+": The jvmserver_id contains less than 8 characters:"+privateCicsJvmIdFile;
				throw new Exception(errorMessage);									
			}
			String jvmServerId = strLine.substring(0,8);
			Container jvmserveridContainer = theCurrentChannel.createContainer("JVMServerId");
			jvmserveridContainer.put(jvmServerId.getBytes(), "037");
		}
		


	}
	
	
	/**
	 * Uses the applicationRoot, setenvScript and bundleRoot containers to call 
	 * the setenv script and then do a zero start or stop for that
	 * application. 
	 * @throws Exception - if something goes wrong
	 */
	private void invokeUSSCommand() throws Exception {
		String theSetenvScript = null;
		String theApplicationRoot = null;
		String theCmdAction = null;
		String theBundleRoot = null;
		String theResourceName = null;
		String theContainerName = null;
		
		// Get information from containers
		try {
			theContainerName = "resourceName";
			Container resourceNameContainer = theCurrentChannel.getContainer(theContainerName);
			theResourceName = new String(resourceNameContainer.get());
			if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": ResourceName: "+theResourceName);

			theContainerName = "action";
			Container cmdActionContainer = theCurrentChannel.getContainer(theContainerName);
			theCmdAction = new String(cmdActionContainer.get());
			// map "STRT" to "start"
			if ( theCmdAction.equalsIgnoreCase("STRT") ) {
				theCmdAction = "start";
			}
			theCmdAction = theCmdAction.toLowerCase();
			if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": Requested action: "+theCmdAction);
			
			theContainerName = "applicationRoot";
			Container applicationRootContainer = theCurrentChannel.getContainer(theContainerName);
			theApplicationRoot = new String(applicationRootContainer.get());
			if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": ApplicationRoot: "+theApplicationRoot);

			theContainerName = "setenvScript";
			Container setenvScriptContainer = theCurrentChannel.getContainer(theContainerName);
			theSetenvScript = new String(setenvScriptContainer.get());
			if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": Setenv Script: "+theSetenvScript);

			theContainerName = "bundleRoot";
			Container bundleRootContainer = theCurrentChannel.getContainer(theContainerName);
			theBundleRoot = new String(bundleRootContainer.get());
			if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": Bundle Root: "+theBundleRoot);

		} catch ( CicsConditionException e ) {
			// unexpected exception
			writeToTdQueue(myTaskNumber+theResourceName+": Unexpected Exception while trying read from container \""+theContainerName+"\": "+e.getMessage()+", resp2="+e.getRESP2());
			throw new Exception("Error trying to get container contents: "+theContainerName);
		}
		
		String errorMessage;

		// verify the bundle root exists and we can write to it
		File fileBundleRoot = new File(theBundleRoot);
		if(!fileBundleRoot.exists()) {
    		errorMessage = theResourceName+": Bundle root dir does not exist:"+theBundleRoot;
    		throw new Exception(errorMessage);
		}
		if ( !fileBundleRoot.isDirectory() ) {
    		errorMessage = theResourceName+": Bundle root is not a directory:"+theBundleRoot;
    		throw new Exception(errorMessage);			
		}
		if ( !fileBundleRoot.canRead() ) {
    		errorMessage = theResourceName+": Bundle root is not readable (permissions):"+theBundleRoot;
    		throw new Exception(errorMessage);			
		}
		if ( !fileBundleRoot.canWrite() ) {
			errorMessage = theResourceName+": Bundle root is not writable (permissions):"+theBundleRoot;
    		throw new Exception(errorMessage);						
		}
		if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": Bundle root validated");
		
		// write the korn shell script if it is not already there
		File fileKornShellScript = new File(theBundleRoot+DDWKornShellCommand);
		if ( fileKornShellScript.exists() ) {
    		if ( !(fileKornShellScript.isFile()) ) {
    			errorMessage = theResourceName+": "+DDWKornShellCommand+" exists, but is not a file:"+theBundleRoot+DDWKornShellCommand;
        		throw new Exception(errorMessage);    			
    		}
    		if ( !(fileKornShellScript.canRead()) ) {
    			errorMessage = theResourceName+": "+DDWKornShellCommand+" exists, but is not readable (permissions):"+theBundleRoot+DDWKornShellCommand;
        		throw new Exception(errorMessage);    			    			
    		}
		} else {
			BufferedWriter bufferedWriter = null;
			boolean writeFileError = false;
	        try {
				bufferedWriter = new BufferedWriter(new FileWriter(theBundleRoot+DDWKornShellCommand));
		        bufferedWriter.write("#!/bin/ksh");
		        bufferedWriter.newLine();
		        if ( doDebug ) {
			        bufferedWriter.write("set -x");
			        bufferedWriter.newLine();
		        }
		        bufferedWriter.write("cd \"$1\"");
		        bufferedWriter.newLine();
		        bufferedWriter.write(". \"$2\"");
		        bufferedWriter.newLine();
		        bufferedWriter.write("zero \"$3\"");
		        bufferedWriter.newLine();		        	        
		        // no need to close--we are closing in the finally block
			} catch ( IOException e ) {
        		writeToTdQueue(myTaskNumber+theResourceName+": Error writing Korn shell script:"+DDWKornShellCommand);
        		writeFileError = true;
			} finally {
				try { 
					if ( bufferedWriter != null	) {
						bufferedWriter.flush();
		        		bufferedWriter.close();
					}
				} catch ( IOException closeError ) {
					writeToTdQueue(myTaskNumber+theResourceName+": Error while attempting close of Korn shell script file after write.");
	        		writeFileError = true;
				}
				// if we got an IO error, then we need to throw a real exception
				if ( writeFileError ) {
					throw new Exception(theResourceName+": Error while writing Korn shell script:"+DDWKornShellCommand);					
				}
			}
		}

		// verify the zero application root exists and we can read it
		File fileApplicationRoot = new File(theApplicationRoot);
		if(!fileApplicationRoot.exists()) {
    		errorMessage = theResourceName+": Application root does not exist:"+theApplicationRoot;
    		throw new Exception(errorMessage);
		}
		if ( !fileApplicationRoot.isDirectory() ) {
    		errorMessage = theResourceName+": Application root is not a directory:"+theApplicationRoot;
    		throw new Exception(errorMessage);			
		}
		if ( !fileApplicationRoot.canRead() ) {
    		errorMessage = theResourceName+": Application root is not readable (permissions):"+theApplicationRoot;
    		throw new Exception(errorMessage);			
		}
		if ( !fileApplicationRoot.canExecute() ) {
    		errorMessage = theResourceName+": Application root is not traversable (permissions):"+theApplicationRoot;
    		throw new Exception(errorMessage);			
		}
		if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": Application root validated");

		// Now check that the setenv script is there and that we can read it.
		File fileSetenvScript = new File(theSetenvScript);
		if ( !fileSetenvScript.exists() ) {
    		errorMessage = theResourceName+": Setenv script does not exist:"+theSetenvScript;
    		throw new Exception(errorMessage);
		}
		if ( !fileSetenvScript.isFile() ) {
    		errorMessage = theResourceName+": Setenv script is not a file:"+theSetenvScript;
    		throw new Exception(errorMessage);			
		}
		if ( !fileSetenvScript.canRead() ) {
    		errorMessage = theResourceName+": Setenv script is not readable (permissions):"+theSetenvScript;
    		throw new Exception(errorMessage);			
		}
		
		//Now read through the setenv script to be sure
		//that four environment variables are in the script.  If they 
		//are not we will return an error and not let the user try
		//to start the app
		/*
		 * The four environment variables are:
		 * ZERO_HOME - home of the zero environment
		 * PATH - path
		 * STEPLIB - steplib
		 * JAVA_HOME - java_home
		 */
		boolean foundZeroHome = false;
		boolean foundPath = false;
		boolean foundSteplib = false;
		boolean foundJavaHome = false;
		
		FileInputStream fis = new FileInputStream(fileSetenvScript);		
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader envFileContents = new BufferedReader(isr);
		String strLine = null;
		while((strLine = envFileContents.readLine()) != null) {
			if ( strLine.length() > 17 && strLine.startsWith("export ZERO_HOME=") ) {
				foundZeroHome = true;
				if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": ZERO_HOME: "+strLine);
			}
			if ( strLine.length() > 12 && strLine.startsWith("export PATH=") ) {
				foundPath = true;
				if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": PATH: "+strLine);
			}
			if ( strLine.length() > 15 && strLine.startsWith("export STEPLIB=") ) {
				foundSteplib = true;
				if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": STEPLIB: "+strLine);
			}
			if ( strLine.length() > 17 && strLine.startsWith("export JAVA_HOME=") ) {
				foundJavaHome = true;
				if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": JAVA_HOME: "+strLine);
			}
		}
		try {
			// Close the input stream
			envFileContents.close();
			isr.close();
			fis.close();
		} catch (Exception e) {/* ignore close errors */}
		
		// If we found all of the environment variables then we are in business!
		if ( foundZeroHome && foundPath && foundSteplib && foundJavaHome ) {
			if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": setenv script validated");
		} else {
			// No, we didn't find all the needed environment variables
			writeToTdQueue(myTaskNumber+theResourceName+": ** ERROR **: Needed environment variables not set in the setenv file.  "
				+ "This file should be in code page 1047 or 037, and should set the environment variables listed in the 'Installing "
				+ "the feature pack' article of the CICS Infocenter.  The setenv file may contain additional lines, but it must contain "
				+ "an export for the four environment variables listed in Step 4.");
			if ( !foundZeroHome ) {
				writeToTdQueue(myTaskNumber+theResourceName+": The setenv script specified in this resource's data file does not containe "
						+ "a line that starts with 'export ZERO_HOME=', it is required");		
			}
			if ( !foundPath ) {
				writeToTdQueue(myTaskNumber+theResourceName+": The setenv script specified in this resource's data file does not containe "
						+ "a line that starts with 'export PATH=', it is required");				
			}
			if ( !foundSteplib ) {
				writeToTdQueue(myTaskNumber+theResourceName+": The setenv script specified in this resource's data file does not containe "
						+ "a line that starts with 'export STEPLIB=', it is required");					
			}
			if ( !foundJavaHome ) {
				writeToTdQueue(myTaskNumber+theResourceName+": The setenv script specified in this resource's data file does not containe "
						+ "a line that starts with 'export JAVA_HOME=', it is required");					
			}
			// throw an exception so the command is not run
			throw new Exception(theResourceName 
					+ ": Environment variables missing from the setenv script specified in this resource's data file.");			
		}
		
		// Run the "zero start" or "zero stop" call through the korn shell script,
		// with the application root as the current directory
		String[] cmdArray = new String[] { "/bin/sh", theBundleRoot+DDWKornShellCommand, theApplicationRoot, theSetenvScript, theCmdAction };
		String cmdToBeExecuted = "/bin/sh "+theBundleRoot+DDWKornShellCommand+" "+theApplicationRoot+" "+theSetenvScript+" "+theCmdAction;
		if ( doDebug ) {
			writeToTdQueue(myTaskNumber+theResourceName+": Invoking:\""+cmdToBeExecuted+"\".");
		} else {
			writeToTdQueue(myTaskNumber+theResourceName+": App "+theCmdAction+" for "+theApplicationRoot);
		}
		String line = null;
		BufferedReader stdOut = null;
		BufferedReader stdErr = null;
		boolean applicationAlreadyStarted = false;
		try {
			// Call the command script
			Process p = Runtime.getRuntime().exec(cmdArray, null, fileApplicationRoot);
			// collect "stdErr" while "stdOut" is read, so that neither full pipe blocks the command
			ByteArrayOutputStream stdErrBytes = new ByteArrayOutputStream();
			Thread stdErrReader = new Thread(() -> { try { p.getErrorStream().transferTo(stdErrBytes); } catch (IOException e) {/* ends the output */} });
			stdErrReader.start();

			//Get "stdOut" output
	       	stdOut = new BufferedReader(new InputStreamReader(p.getInputStream()));
	       	while((line = stdOut.readLine()) != null) {
	       		if ( line.contains("CWPZC8005E") && line.contains("already started") ){
	       			applicationAlreadyStarted = true;
	       		}
	       		writeToTdQueue(myTaskNumber+theResourceName+": StdOut: "+line);
	       	}
	       	// close the stream
	       	stdOut.close();
	       	
			int exitValue = p.waitFor();
		    if ( doDebug ) writeToTdQueue(myTaskNumber+theResourceName+": The exit value for the invoked command was \""+exitValue+"\".");
	       	
	       	//Get "stdErr" output
	       	stdErrReader.join();
	       	stdErr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(stdErrBytes.toByteArray())));
	       	while((line = stdErr.readLine()) != null) {
	       		if ( line.contains("CWPZC8005E") && line.contains("already started") ){
	       			applicationAlreadyStarted = true;
	       		}
	       		writeToTdQueue(myTaskNumber+theResourceName+": stdErr: "+line);
	       	}
	       	// close the stream
	       	stdErr.close();	           
	       	
	       	// handle the exit code and throw an exception if not zero,
	       	// unless a start found the application already started
	       	if ( exitValue != 0 ) {
		       	if ( theCmdAction.equals("start") && applicationAlreadyStarted ){
		       		writeToTdQueue(myTaskNumber+theResourceName+": The application was already started.");
		       	} else {
		       		throw new Exception(theResourceName+": Non-zero return from command invocation.");
		       	}
	       	}
	       	
	       	// put the success indicator on the channel
			Container goodResults = theCurrentChannel.createContainer("success");
			goodResults.put("success".getBytes(), "037");
			
			//we finished this command correctly
	       	return;
		} catch ( Exception e ) {
			writeToTdQueue(myTaskNumber+theResourceName+": Exception received while trying to invoke command: "+e.getMessage());
			throw new Exception(e.getMessage());
		}
		
	}

	/**
	 * Writes the string to the CSMT transient data queue, prefixed with
	 * the application id, split at newlines and into lines of at most 100 characters.
	 * <p>
	 * {@code EXEC CICS WRITEQ TD QUEUE('CSMT')}
	 * @param theString the string to write.
	 */
	private void writeToTdQueue(String theString) {
		String str = "null";
		if ( theString != null ) str = theString;

		TDQ myTDQ = new TDQ();
		myTDQ.setName(tdQueue);
		
		int lineLen = 100;
		String tmp = null;
		int index1 = 0;
		int index2 = 0;
		boolean wasNewLine = false;
		
		try {
			while ( index1 < str.length() ) {
				wasNewLine = false;
				index2 = str.indexOf("\n", index1);
				if ( index2 < 0 ) index2 = str.length();
				if ( index2 - index1 > lineLen ) {
					index2 = index1 + lineLen;
				} else {
					wasNewLine = true;
				}
				// need to write out from index1 to index2
				tmp = appId + str.substring(index1, index2);
				// never start out at a newline
				index1 = index2;
				if ( wasNewLine ) {
					index1++;
				}
				myTDQ.writeData(tmp.getBytes());
			}
		} catch (Throwable ouch) {
			// catch everything on this one
		}
	}
}
