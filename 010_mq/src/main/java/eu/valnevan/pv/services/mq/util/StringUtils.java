package eu.valnevan.pv.services.mq.util;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

public class StringUtils {

    private StringUtils(){}
	
	/**
	 * Text for logging. A null metadata yields fixed text instead of throwing.
	 */
	public static Object toString(ConnectionMetaData m) throws JMSException {
		if (m== null)
			return "empty JMSConnectionMetaData";
		
		return "JMSConnectionMetaData:" 
		     + "\n\tJMSProviderName = " + m.getJMSProviderName() + ","
		     + "\n\tJMSVersion = " +  m.getJMSVersion();
	}
}
