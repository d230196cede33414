/*
 * Holds process-wide registries of topic subscribers and delivers messages to them. Synchronous
 * subscribers sit in a Vector per topic and are called in-line by publish. Asynchronous
 * subscribers sit in an ArrayList per topic, which AsyncMessageListener reads. A per-topic
 * TopicConfiguration, fetched lazily from a Hashtable bound in JNDI as "TopicConfiguration",
 * decides whether listeners get clones and what a listener's exception does. Selectors are tested
 * with JBoss MQ's Selector, and "ALL" skips that test.
 */
package com.adventnet.notification.util;

import com.adventnet.notification.SyncTopicSubscriber;
import com.adventnet.notification.TopicConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;

import org.jboss.mq.SpyMessage;
import org.jboss.mq.selectors.Selector;

public class JMSUtil{
    
	/**
	 * Topic name to Vector of TopicSubscriber. Removals put a changed copy into the map instead of
	 * editing the Vector, so a publish already looping keeps its own snapshot.
	 */
	static HashMap syncListeners = new HashMap(); 
	/**
	 * Null until init's JNDI lookup succeeds.
	 */
	static Hashtable topicConfs = null;
	/**
	 * Topic name to ArrayList of subscribers; unlike the sync map, adds and removes change the
	 * list in place.
	 */
	static HashMap aSyncSubscribers = new HashMap();
	private static Logger logger = Logger.getLogger("com.adventnet.notification.util.JMSUtil");
        
    JMSUtil(){}

	//this method is used by user to get the sync Subscriber object	
	public static TopicSubscriber getSyncTopicSubscriber(Topic topic, 
					String msgSelector,
					boolean noLocal) {
		return new SyncTopicSubscriber(topic, msgSelector, noLocal);
	}
	
	/**
	 * Appends to the existing Vector in place; registering the same subscriber twice makes publish
	 * call it twice.
	 */
	public static void registerListener(String topic, TopicSubscriber sub)
	{
		if(syncListeners.get(topic) == null)
		{
			Vector vec = new Vector();
			vec.add(sub);
			syncListeners.put(topic,vec);
		}
		else
		{
			Vector temp = (Vector)syncListeners.get(topic);
			temp.add(sub);
			syncListeners.put(topic,temp);
		}
	}

	public static void removeSyncListener(String topic, TopicSubscriber sub)
	{
		if(syncListeners.get(topic) != null)
		{
			Vector temp = (Vector)syncListeners.get(topic);
            temp = (Vector)temp.clone();
            temp.removeElement(sub);
            try{
                // Clearing the listener makes a publish that still walks the old Vector skip this
                // subscriber, since it sees a null listener.
                sub.setMessageListener(null);
            }catch(Exception ex){
                logger.log(Level.INFO,"Exception occured while setting the message listener to null for {0} ", sub);
            }
            syncListeners.put(topic,temp);
		}
	}

	public static boolean isSync(String str)
	{
            if(str == null)
            	return false;
            
            // Case-sensitive: "SYNC;x" is true, "sync;x" is false.
            if(str.startsWith("SYNC;"))
                return true;
            return false;
	}
	
	private static void init()
	{
		try{
			InitialContext ic = new InitialContext();
			// If the lookup fails, topicConfs keeps its old value. When that is null,
			// getConfiguration returns null, so callers use the default configuration.
			topicConfs = (Hashtable) ic.lookup("TopicConfiguration");
		}catch(Throwable exp)
		{
			exp.printStackTrace();
		}
	}
	
	/**
	 * On a miss for a name, JNDI is read once more, so configurations bound after the first lookup
	 * are still found; if the name is still absent, the result is null.
	 */
	public static TopicConfiguration getConfiguration(String name) throws Exception
	{
		if(topicConfs == null)
			init();
		if(topicConfs == null)
			return null;
		
		if(topicConfs.get(name)!=null)
		{
			return (TopicConfiguration) topicConfs.get(name);
		}
		else
		{
			init();
			return (TopicConfiguration) topicConfs.get(name);
		}
	}
	
	public static void publish(String topic, Message msg) throws Exception
	{
		MessageListener lis =null; 
		// A topic with no registered sync subscriber returns here, before any configuration
		// lookup.
		Vector vec = (Vector) syncListeners.get(topic);
		
		if (vec == null)
        {	
            return;   
        }
        
		
		TopicConfiguration nsConf = getConfiguration(topic);
		
		if(nsConf == null)
		{
			// With nothing bound for the topic, a configuration built from the topic name alone
			// supplies the clone and failure settings.
			nsConf = new TopicConfiguration(topic);
		}
		
		if(vec == null)
        {
            logger.fine("SyncListeners are Null");
            return;
        }

		for(int i = 0;i<vec.size() ; i++)
		{
			TopicSubscriber sub = (TopicSubscriber) vec.elementAt(i);
			lis = sub.getMessageListener();
            if(lis == null)
            {
                logger.fine("MessageListener is NULL");
                continue;
            }
			
            String criteria = sub.getMessageSelector();
            if(criteria.equalsIgnoreCase("ALL") || isSelected(msg,criteria))
            {
				try{
                    logger.log(Level.FINE,"CLONE STATUS IS {0}",new Boolean(nsConf.shouldSyncClone()));

					if(nsConf.shouldSyncClone())
                    {
                        lis.onMessage(((SpyMessage)msg).myClone());
                    }
					else
                    {
                        lis.onMessage(msg);
                    }
				}catch(Exception exp){
					// handleFailure may rethrow, which ends delivery to later subscribers and
					// propagates out of publish.
					handleFailure(topic,sub,nsConf,exp);
				}
            }
            else
            {
                logger.fine("Criteria Not Satisfied For Listener");
                continue;
            }
		} 
	}
	
	// IGNORE_FAILURE, like any code without a case, discards the failure.
	private static void handleFailure(String topic, 
						TopicSubscriber lis,  
						TopicConfiguration nsConf,
						Exception exp)throws Exception
	{
		int failureAction = nsConf.getFailureAction();
		logger.log(Level.INFO,"FailureAction is {0}", new Integer(failureAction));
		switch(failureAction)
		{
			case TopicConfiguration.ABORT_NOTIFICATION:
				throw exp;
			case TopicConfiguration.REMOVE_LISTENER:
				Vector vec = (Vector) syncListeners.get(topic);
				// Removes from a copy, so the publish loop walking the old Vector reaches every
				// later subscriber.
				vec = (Vector) vec.clone();
				vec.removeElement(lis);
				syncListeners.put(topic,vec);
				break;
			// Removes the subscriber the same way as REMOVE_LISTENER, then rethrows so publish
			// stops.
			case TopicConfiguration.REMOVE_LISTENER_AND_ABORT:
				vec = (Vector) syncListeners.get(topic);
				vec = (Vector) vec.clone();
				vec.removeElement(lis);
				syncListeners.put(topic,vec);
				throw exp;
			default:
				break;
		}
	}
	
	/**
	 * Stays false once a topic's first async subscriber is added, even after all are removed,
	 * because the emptied list stays mapped.
	 */
	public static boolean isFirstRegister(String topicName)
	{
		return !aSyncSubscribers.containsKey(topicName);
	}
	
	public static void addAsyncSubscriber(TopicSubscriber sub){
        logger.log(Level.FINE, "addAsyncSubscriber called for {0}", sub);
		try{
			// If getTopic throws a JMSException, the trace is printed and the subscriber is not
			// added.
			String name  = sub.getTopic().getTopicName();
            logger.log(Level.FINE,"addAsyncSubscriber called for Topic name is {0}", name);
			
			if(aSyncSubscribers.get(name)!=null){
                logger.fine("Subscriber vector is not null");
                ArrayList  list =(ArrayList) aSyncSubscribers.get(name);
                list.add(sub);
				aSyncSubscribers.put(name,list);
                logger.log(Level.FINE,"Subscribers are {0}", list);
			}else{
                logger.log(Level.FINE, "Subscribers list is EMPTY for Topic {0}", name);
				ArrayList list = new ArrayList();
				list.add(sub);
				aSyncSubscribers.put(name,list);
			}		
		}catch(JMSException exp){
			exp.printStackTrace();
		}
	}
	
	public static void removeAsyncSubscriber(String topicName, TopicSubscriber sub)
	{
        ArrayList list =(ArrayList) aSyncSubscribers.get(topicName);
        if(list == null)
             return;
        // Removes only the first equal occurrence, so a subscriber added twice stays once.
        list.remove(sub);
        aSyncSubscribers.put(topicName,list);
	}

    public static boolean isSelected(Message msg, String selector)
    {
        // Null becomes an empty selector, and any parse or test exception yields false rather than
        // reaching the caller.
        selector = (selector == null)?"":selector;
        try{
            return new Selector(selector).test((SpyMessage)msg);
        }catch(Exception e){
            return false;
        }
    }

}
