/*
 * Gives static helpers for string checks, JSONArray conversion and reverse DNS lookup. reverseDns
 * sends a PTR query through dnsjava and falls back to the input address whenever no name can be
 * found.
 */
package com.adventnet.passtrix.utils;

import java.util.ArrayList;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class HelperUtil {


	/**
	 * Trims before the emptiness check, so null, "" and "   " all test false.
	 */
	public static Predicate<String> isNonEmptyString = (stringValue) ->  null != stringValue && !stringValue.trim().isEmpty();
	
	/**
	 * Copies each element in order into a raw ArrayList; a null array throws a
	 * NullPointerException.
	 */
	public static ArrayList getArrayList(JSONArray jsonArray) {
		ArrayList list = new ArrayList<>();
		jsonArray.forEach(value ->list.add(value));
		return list;
	}
	
	public static String reverseDns(String hostIp) 
	{
		try {
				Resolver res = new ExtendedResolver();
				Name name = ReverseMap.fromAddress(hostIp);
				org.xbill.DNS.Record rec = org.xbill.DNS.Record.newRecord(name, Type.PTR, DClass.IN);
				Message query = Message.newQuery(rec);
				// Read as whole seconds; when the property is unset or empty, the resolver keeps
				// its default timeout.
				String reversednsTimeOutSeconds =System.getProperty("reversedns.timeout.seconds", "");
				if(reversednsTimeOutSeconds != null && !reversednsTimeOutSeconds.isEmpty())
				  res.setTimeout(Integer.parseInt(reversednsTimeOutSeconds));
			    Message response = res.send(query);
			    org.xbill.DNS.Record[] answers = response.getSectionArray(Section.ANSWER);
			    if (answers.length == 0)
			    	return hostIp;
			    String dnsName = answers[0].rdataToString();
			    if (dnsName != null && dnsName.endsWith(".")) 
			   	{   
			   		StringBuilder rDnsName = new StringBuilder(dnsName);
			   		dnsName = rDnsName.deleteCharAt(rDnsName.length()-1).toString();
			    }
			    return dnsName;
	    	}
	    	catch(Exception e)
        	{
            	return hostIp;
        	}
	}
}
