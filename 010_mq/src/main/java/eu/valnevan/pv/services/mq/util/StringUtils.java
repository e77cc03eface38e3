/*
 * Formats JMS connection metadata as multi-line text with the provider name and JMS version, or
 * returns a fixed placeholder when the metadata is null.
 */
package eu.valnevan.pv.services.mq.util;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

public class StringUtils {

    private StringUtils(){}
	
	public static Object toString(ConnectionMetaData metaData) throws JMSException {
		if (metaData== null)
			return "empty JMSConnectionMetaData";
		
		// Any JMSException from either getter propagates to the caller.
		return "JMSConnectionMetaData:" 
		     + "\n\tJMSProviderName = " + metaData.getJMSProviderName() + ","
		     + "\n\tJMSVersion = " +  metaData.getJMSVersion();
	}
}
