package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.common.definitions.BackupException;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * 
 * This class is an xml filter reader at a XPath level. The xpath exposed here is the one which
 * can provide unique for the xml under consideration. This is built on the JAVA StAX API.
 * 
 *
 */
public class XMLFilteredStreamReader {

	private XMLStreamReader  baseReader;
	private XMLInputFactory  inputFactory;
	
	
	public XMLFilteredStreamReader(final InputStream xmlFile) throws BackupException{
		
		inputFactory = XMLInputFactory.newInstance();
		// External entity references are left unresolved, so parsing does not pull in content from
		// outside the given stream.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
			baseReader = inputFactory.createXMLStreamReader(xmlFile);
		} catch (Exception e) {
		   throw new BackupException(e,BackupServer.ReturnCode.ERROR_FORMING_COMMAND_DEFINITIONS.getErrorCode());
		}
	}
	
	/**
	 * 
	 * The xpath should match to an element rather than to some text alloted inside the element. 
	 * That indicates that one must abstract any detail inside the last leaf element at the xpath
	 * 
	 * COnver the xpath to a Queue of QNames by dividing the xpath by the "/" character
	 * 
	 * @param xPath The select criteria on which the filter object has to be generated out of base xml stream reader
	 * @return
	 */
	private  Queue<QName> convert(String  xPath) 
	{
		
		// The path is relative: "backupserver/commands/global" becomes the queue backupserver,
		// commands, global.
		String [] splitted = xPath.split(Pattern.quote("/"));
		Queue<QName> queue = new LinkedList<QName>();
		for (String split : splitted)
			queue.add(new QName(split));
		
		return queue;
	}
	
	/**
	 * 
	 * @param xPath
	 * @return
	 * @throws XMLStreamException
	 */
	public XMLStreamReader  filter(String  xPath) throws XMLStreamException{
		
		// Matching consumes the queue, so each returned reader selects a single subtree: the first
		// full match.
		final Queue<QName> nameQueue = convert(xPath);
		
		
		
        // Every reader returned by filter shares baseReader, so events consumed through one reader
        // are no longer available to the next.
        return  inputFactory.createFilteredReader(baseReader,new StreamFilter() {
			
        	private boolean process = false;
        	private int currentPos = -1;
        	private QName  leafQname = null;
			
        	
			public boolean accept(XMLStreamReader comereader) {
				
				
				
				Location location = comereader.getLocation();
				int position = location.getCharacterOffset();
				QName qName   =  null;
				// Events at an offset already seen leave the state unchanged, so repeated calls
				// for one event poll the queue only once.
				if (position != currentPos){
					currentPos = position;
					switch(comereader.getEventType()){
					
	      			   case XMLStreamConstants.START_ELEMENT:
	    			       // Steps are matched in order, each by the next start element that
	    			       // carries the step's name.
	    			       if ((comereader.getName()).equals(nameQueue.peek())){
	    			        	qName = nameQueue.poll();
	    			        	// Acceptance begins with the leaf's own start element.
	    			        	if (nameQueue.isEmpty()){
	    			        		process  = true;
	    			        		leafQname = qName;
	    			        	}
	    			        } 
					       break;
					    case XMLStreamConstants.END_ELEMENT:
					    	// The leaf's end element itself is rejected, because process turns
					    	// false before the return; after that the empty queue never matches
					    	// again.
					    	if ( comereader.getName().equals( leafQname ) ) process = false;
					    	break;
					    default:	
					}
					
					
					
				}
	
				return process;
			}
		});
         
	}
	
    /**
     * Verify all is well with the filter response
     * 
     * @param args
     * @throws BackupException
     * @throws XMLStreamException
     */
	public static void main (String [] args) throws BackupException, XMLStreamException{
		
		XMLFilteredStreamReader stReader = new XMLFilteredStreamReader(XMLFilteredStreamReader.class.getResourceAsStream("/com/ralnoro/svcs/backup/client/commandContext.xml"));
		
		XMLStreamReader xmlPortion = stReader.filter("backupserver/commands/global");
		int eventType =-1;
		stReader.inputFactory.getEventAllocator();
		while (xmlPortion.hasNext())
		{
			eventType = xmlPortion.next();
		}
	}
}
