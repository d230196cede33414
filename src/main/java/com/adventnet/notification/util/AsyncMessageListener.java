/*
 * Fans each incoming JMS message out to the asynchronous subscribers that JMSUtil holds for this
 * listener's topic. A subscriber is served when its selector is "ALL" or JMSUtil.isSelected
 * accepts the message. Its listener then gets either the message itself or a separate copy,
 * depending on whether the topic's configuration enables asynchronous cloning. A missing
 * configuration, or an error while fetching it, leaves cloning off. Subscribers without a listener
 * are skipped, and an exception from one listener is logged without stopping delivery to the
 * others.
 */
package com.adventnet.notification.util;

import com.adventnet.notification.ASyncTopicSubscriber;
import com.adventnet.notification.TopicConfiguration;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.jboss.mq.SpyMessage;

public class AsyncMessageListener implements MessageListener{
	String topicName = null;
    private Logger  logger;

	public AsyncMessageListener(String topicName){
		this.topicName = topicName;
        logger = Logger.getLogger(this.getClass().getName());
        logger.log(Level.INFO,"AsyncMessageListener: Listener created for Topic {0}", topicName);
	}

	public void onMessage(Message msg){
		boolean clone = false;
		
		try{
			TopicConfiguration conf = JMSUtil.getConfiguration(topicName);
			if(conf!=null)
				clone = conf.shouldAsyncClone();
		}catch(Exception exp){
			exp.printStackTrace();
		}

		// The list is fetched from the shared map on every message, so subscribers added or
		// removed through JMSUtil affect the next delivery.
		ArrayList list = (ArrayList) JMSUtil.aSyncSubscribers.get(topicName);
		if(list == null)
        {
            logger.fine("AsyncMessageListener: Subscribers is EMPTY ");
			return;
        }

	 	for(int i=0;i<list.size();i++){

			ASyncTopicSubscriber subs = (ASyncTopicSubscriber) list.get(i);
            String criteria = subs.getMessageSelector();

            logger.log(Level.FINE,"AsyncMessageListener: CRITERIA IS {0}", criteria);

            // JMSUtil.isSelected returns false on any selector error, so an unparsable selector
            // just skips this subscriber.
            if(criteria.equalsIgnoreCase("ALL") || JMSUtil.isSelected(msg,criteria)) 
            {
                MessageListener msgLis = subs.getMessageListener();
                if(msgLis != null)
                {
                    if(clone)
                    {
                        logger.fine("AsyncMessageListener: Inside Clone");
                        try{
                            // A fresh copy is made for each matching subscriber, so no two
                            // listeners share one cloned object; the cast requires a JBoss
                            // SpyMessage.
                            msgLis.onMessage(((SpyMessage)msg).myClone());
                        }catch(Exception exp)
                        {
                            logger.log(Level.INFO, "AsyncMessageListener: Exception while publishing the Message to Subscriber for Topic {0} {1}", new Object[]{topicName, exp});
                        }
                    }
                    else
                    {
                        // As with clones, a failure is logged and delivery moves on to the next
                        // subscriber.
                        try{
                            msgLis.onMessage(msg);
                        }catch(Exception exp)
                        {
                            logger.log(Level.INFO, "AsyncMessageListener: Exception while publishing the Message to Subscriber for Topic {0} {1}", new Object[]{topicName, exp});
                        }
                    }
                }
            }
		}
	}
}
