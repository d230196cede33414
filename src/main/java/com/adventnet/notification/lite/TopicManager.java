package com.adventnet.notification.lite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * This will maintain the topics and its listeners
 */
public class TopicManager {
    
    /**
     * maintain the topic map. maintains which topic and its listener like subscriber - which event should it handle
     */
    private static volatile HashMap topicMap = new HashMap();
    
    private static Logger logger = Logger.getLogger(TopicManager.class.getName());
    
    /**
     * 
     * 
     * @return  created a clone of the hashMap, so that it is not altered while it is used
     */
    private static HashMap cloneTopicMap()
    {
        // Writers are synchronized and never change a map or list that readers may hold. They
        // build a copy and swap the reference, so publish and replaceListener read without
        // locking.
        return (HashMap)topicMap.clone();
    }
    
    
    /**
     * we want the topic has to be present for this listener to listen for.<br>
     * this method will add the topic in the topicMap
     * <br>
     * if already exists throws an exception
     * <br>
     * a new array list will be added for maintaining the subscriber
     * 
     * @param topic - the topic to maintain is there.
     * @exception Exception <br>
     */
    public static synchronized void addTopic(String topic) throws Exception
    {
        if(topicMap.containsKey(topic)){
            // A duplicate add fails before the map is touched.
            throw new Exception(topic + " already exists.");
        }
        
        logger.log(Level.FINER, "TopicManager.addTopic() called for {0}", topic);
        
        HashMap map = cloneTopicMap();
        map.put(topic,new ArrayList());
        topicMap = map;
        
        
    }
    
    /**
     * removes the topic and its subscribers
     * <br>
     * throws exception if the topic does not exist
     *  
     * @see com.adventnet.notification.lite.TopicManager#removeListener(String topic, MessageListener listener)
     * @see com.adventnet.notification.lite.TopicManager#addTopic(String topic)
     * 
     * @param topic - the topic name to be removed
     * @exception Exception <br>
     */
    public static synchronized void removeTopic(String topic) throws Exception
    {
        if(!topicMap.containsKey(topic)){
            throw new Exception(topic + " does not exist.");
        }
        
        logger.log(Level.FINER, "TopicManager.removeTopic() called for {0}", topic);

        HashMap map = cloneTopicMap();
        // The old list is left as it was. Its queues are stopped only after the swap, so
        // publishers reading the new map no longer reach them.
        List list = (List)map.remove(topic);
        topicMap = map;
        
        int size = list.size();
		for(int i=0; i<size; i++){
			OptimizedQueue queue = (OptimizedQueue)list.get(i);
			queue.stop();
		}
		
    }
    
    /**
     * add the messageListener for this <code>topic</code>
     * <br>
     * the <code>topic</code> should be created else will throw an exception
     * <br>
     * this subscriber will be added to the topic thats present in the topic map
     *<br>
     * will lookup from the topic map and will add this subscriber to the topic
     * 
     *  
     * @param topic - the topic name
     * @param listener - the listener to listen to the event
     * @param selector - the criteria etc which will be checked
     * @exception Exception <br>
     */
    public static synchronized void addListener(String topic, 
                        						MessageListener listener,
                        						String selector) 
                        							throws Exception
    {
        HashMap map = cloneTopicMap();
        // The topic must already exist; otherwise get returns null and the clone throws
        // NullPointerException. The list is copied because publish may be iterating the old one.
        ArrayList al = (ArrayList)map.get(topic);
        al = (ArrayList)al.clone();
        // A listener added twice gets two separate queues.
        OptimizedQueue queue = new OptimizedQueue(topic, listener, selector);
        al.add(queue);
        map.put(topic,al);
        topicMap = map;
        
    }
    
    /**
     * removes the subscriber listener from the list of subscribers present in the topic
     * <br>
     * if no such listener present throws an exception
     * <br>
     * if the topic does not exists will throw an exception
     * 
     * @param topic - the topic name to be removed from
     * @param listener - the listener to be removed
     * @exception Exception <br>
     */
    public static synchronized void removeListener(String topic, MessageListener listener) 
												throws Exception
    {
        HashMap map = cloneTopicMap();
        ArrayList al = (ArrayList)map.get(topic);
        al = (ArrayList)al.clone();
        int size = al.size();
        OptimizedQueue queue = null;
        
        for(int i=0; i<size; i++){
			queue = (OptimizedQueue)al.get(i);
			// Compares by identity, not equals. Only the first matching queue is taken.
			if(queue.getMessageListener() == listener){
				break;
			}
			// Reset so that queue is null after the loop unless a match broke out of it.
			queue = null;
		}
		
		if(queue == null){
			throw new Exception("No such listener registered. " + listener);
		}
		
		al.remove(queue);
		map.put(topic, al);
		topicMap = map;
		
		//stop the removed queue immediately.
		queue.stop();
    }
    
    /**
     * Neither synchronized nor copy-on-write: it swaps the listener inside the existing queue, so
     * the topic's queue list stays unchanged.
     */
    public static void replaceListener(String topic, MessageListener listener, 
        									MessageListener oldListener) throws Exception{
        // An unknown topic throws NullPointerException here.
        List list = (List)topicMap.get(topic);
        
        int size = list.size();
        OptimizedQueue queue = null;
        
        for(int i=0; i<size; i++){
			queue = (OptimizedQueue)list.get(i);
			if(queue.getMessageListener() == oldListener){
				break;
			}
			queue = null;
		}
		
		if(queue == null){
			throw new Exception("No such listener registered. " + oldListener);
		}
		
		queue.setMessageListener(listener);
        
    }
    
    /**
     * will send the List of messages to the OptimizedQueue
     * 
     * @param topic the topic name to publish the messages to
     * @param messages the List of messages to be published
     */
    public static void publish(String topic, List messages){
        // Reads the current map without locking, and an unknown topic throws NullPointerException.
        // Every queue receives the same List instance.
        List list = (List)topicMap.get(topic);
        
        int size = list.size();
        for(int i=0; i<size; i++){
			OptimizedQueue queue = (OptimizedQueue)list.get(i);
			queue.enQueue(messages);
        }
    }
    
    /**
     * will send the message to the OptimizedQueue
     * 
     * @param topic - the topic name to be published
     * @param message - The message to be published
     */
    public static void publish(String topic, Message message){
        // Same lookup rules as the List overload; every queue receives the same Message instance.
        List list = (List)topicMap.get(topic);
        
        int size = list.size();
        for(int i=0; i<size; i++){
			OptimizedQueue queue = (OptimizedQueue)list.get(i);
			queue.enQueue(message);
        }
    }
}
