package com.adventnet.notification.lite;

import com.adventnet.notification.util.JMSUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;

/**
 * Implemented to provide utility methods.
 */
class QueueUtil {
    private static Logger logger = Logger.getLogger(QueueUtil.class.getName());
    
    private static final long MB    = 1024*1024;  //in bytes
    //64MB correction subtracted from maxMemory, set only for some Java versions.
    private static long MB_64;
    
    static{
        try{
            String version = System.getProperty("java.version");
            
            // For a version string like "1.4.1", index 4 is '1', which turns the correction on. A
            // string shorter than five characters throws, the exception is logged below, and MB_64
            // stays 0.
            char ch = version.charAt(4);
            if( ch == '1' ){
                MB_64 = 64 * MB;
            }
            logger.log(Level.INFO,"Running in {0}. Setting maxMemory correction as {1}", new Object[]{version, new Long(MB_64)});
        } catch (Exception excp){
            logger.log(Level.INFO,"",excp);
        }
    }

    
    static int MIN_QUEUE_SIZE = 10, MAX_QUEUE_SIZE = 200;
    static final byte IGNORE = 1;
    static final byte PERSIST_INQUEUE = 2;
    static final byte MOVE_TO_OUTQUEUE = 3;
    
    /**
     *  Message Selector key.
     */
    static final String MESSAGE_SELECTED = "MESSAGE_SELECTED";
    
    /**
     * Whether Cloned or not.
     */
    static final String MESSAGE_CLONED = "MESSAGE_CLONED";
    
    /**
     * Does nothing except preventing instantiation.
     */
    private QueueUtil(){}
    
    /**
     * Wraps the synchronized on the notifier with wait(). 
     * 			If some exception rises it will be logged.
     * @param notifier - we will wait on this
     * @param time - time in milliseconds the thread waits
     */
    static void waitFor(Object notifier, long time){
        try{
            synchronized( notifier ){
                // Can also return before the timeout on notify or a spurious wakeup. An
                // InterruptedException is only logged, not rethrown.
                notifier.wait(time);
            }
        } catch ( Exception excp ) {
            logger.log(Level.INFO,"QueueUtil.waitfor()",excp);
        }
    }
    
    /**
     * Filters the message which are of importance.
     * @param list - list of messages
     * @param selector - message selector for filtering out messages
     * @throws Exception when error is found during filtering    
     */
    static void applyMessageSelector(List list, String selector)
    											throws Exception{
        Iterator it = list.iterator();
        while(it.hasNext()){
            Message message = (Message)it.next();
            if(!isSelected(message, selector)){
                // Removes in place through the iterator, so the caller's list must support
                // removal.
                it.remove();
            }
        }
    }

    static boolean isSelected(Message msg, String criteria)
    {
        // A null or "ALL" (any case) selector accepts every message without parsing it.
        return (criteria == null) || (criteria.equalsIgnoreCase("ALL")) || JMSUtil.isSelected(msg,criteria);
    }
    
    /**
     * It is used to evaluate the queue size.
     * @param queueSize - the queue size which is to be checked
     * @return the modified queue size
     */
    static int evaluateQueueSize(int queueSize){
        int finalQueueSize = queueSize;
        Runtime runtime = Runtime.getRuntime();
		// Example: a 256 MB max less the 64 MB correction gives 192 MB. With 100 MB allocated and
		// 20 MB of it free, 112 MB remain available.
		long maxMemory = runtime.maxMemory() - MB_64;
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
        
		//total available memory for the application
		long totalAvailableMemory = maxMemory - totalMemory + freeMemory;
		
		// Above 10 MB the size grows by 5 per call, capped at MAX_QUEUE_SIZE. Below 512 KB it
		// drops straight to MIN_QUEUE_SIZE. In between it is returned unchanged.
		if(totalAvailableMemory > (10 * MB)){
			finalQueueSize = queueSize + 5;
			//check for max size
			if(finalQueueSize > MAX_QUEUE_SIZE){
				finalQueueSize = MAX_QUEUE_SIZE;
			}
		} else if(totalAvailableMemory < (512 * 1024)){
			finalQueueSize = MIN_QUEUE_SIZE;
		}
		
		return finalQueueSize;
    }
    
    /**
     * Used to get the action based on the state of the queues. 
     * @param isInQueueFull - whether the in queue holds more than the limit
     * @param isPersisted - whether batches are waiting on disk
     * @param isOutQueueFull - whether the out queue holds more than the limit
     * @return the type of action to be performed
     */
    static byte getAction(boolean isInQueueFull, boolean isPersisted, boolean isOutQueueFull) throws Exception{
        byte action = -1;
        // Non-short-circuit & and | behave the same as && and || on booleans here. While batches
        // wait on disk or the out queue is full, the result is IGNORE, or PERSIST_INQUEUE when the
        // in queue is full. Otherwise it is MOVE_TO_OUTQUEUE, whatever isInQueueFull says.
        if(!isInQueueFull  & (isPersisted | isOutQueueFull)){
            action = IGNORE;
        } else if(isInQueueFull  & (isPersisted | isOutQueueFull)){
            action = PERSIST_INQUEUE;
        } else if(!isPersisted & !isOutQueueFull){
            action = MOVE_TO_OUTQUEUE;
        } else {
            throw new Exception();
        }
        
        return action;
    }
}
