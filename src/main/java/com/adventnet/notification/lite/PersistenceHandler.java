/*
 * Spills batches of JMS messages to numbered files under one directory per topic and listener, and
 * reads them back in the order they were written. store writes batch number writeCounter through
 * PersistenceService and then advances it. load reads batch readCounter, deletes its file, flags
 * each message and appends the batch to the caller's list. The two counters act as a FIFO, and
 * isPersisted is true while a stored batch has not yet been loaded.
 */
package com.adventnet.notification.lite;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;

public class PersistenceHandler {
    private final String DIR_NAME;
    private long readCounter, writeCounter;
    private static Logger logger = Logger.getLogger(PersistenceHandler.class.getName());
    
    PersistenceHandler(String topicName, String listenerName) throws Exception{
        String str = System.getProperty("jboss.server.home.dir");
        // If jboss.server.home.dir is unset, the path starts with "null" and becomes relative.
        DIR_NAME = str + "/tmp/" + topicName + "/" + listenerName + "/";
        File file = new File(DIR_NAME);    									
        if(file.exists())
        {
            // Counters start at 0, so leftover files from an earlier run must go, or 0.ser would
            // be read as a new batch; deleteAll also removes the directory itself, hence mkdirs
            // next.
            deleteAll();
        }
        file.mkdirs();
    }
    
    public void store(List messages) throws Exception{
        String fileName = getFileName(writeCounter);
        PersistenceService.store(fileName, messages);
        writeCounter += 1;
    }
    
    /**
     * Call only while isPersisted is true, because reading a number that was never stored fails
     * when the file is opened.
     */
    public void load(List list) throws Exception{
        String fileName = getFileName(readCounter);
        List object = (List)PersistenceService.load(fileName, true);
        
        Iterator it = object.iterator();
        while(it.hasNext())
        {
            Message message = (Message)it.next();
            message.setBooleanProperty(QueueUtil.MESSAGE_SELECTED, true);
            message.setBooleanProperty(QueueUtil.MESSAGE_CLONED, true);
        }
        list.addAll(object);
        
        readCounter += 1;
    }
    

    public void deleteAll() throws Exception{
        logger.log(Level.INFO,"Deleting all files in {0}",DIR_NAME);
        File file = new File(DIR_NAME);
        File files[] = file.listFiles();
        for(int i=0; i<files.length; i++)
        {
            File serFile = files[i];
            serFile.delete();
        }
        file.delete();
    }
    
    public boolean isPersisted()
    {
        // After three stores and two loads, 3 != 2, so one batch still waits on disk.
        return readCounter != writeCounter;
    }
    
    private String getFileName(long number)
    {
        // DIR_NAME already ends in "/", so a name looks like ".../listener//0.ser", which File
        // paths accept.
        return DIR_NAME + "/" + number + ".ser";
    }
}
