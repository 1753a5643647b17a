/*
 * Wraps a native Windows library that queries Active Directory for a user's attributes, a domain's
 * groups and a group's members. Each public wrapper splits a DOMAIN\login credential into domain
 * and login, gets the single shared instance through getInstance and passes the arguments to a
 * native method. getDomainUserInfo then blanks any returned value that ProcessCommandUtil's list
 * checks flag. The library is loaded only on Windows, and getInstance refuses other systems, so
 * the native methods can only be reached there.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.passtrix.remote.windows.ProcessCommandUtil;
import com.adventnet.servicedesk.ServiceDeskException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkStationDiscoverUtil {

    // The native AD library is only available on Windows
    static {
        // Loading is skipped on other systems so class initialization does not fail there; the
        // native methods then have no implementation, which getInstance guards against by
        // throwing.
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            System.loadLibrary("SDeskWmi");
        }
    }
    
    private Logger logger = Logger.getLogger(WorkStationDiscoverUtil.class.getName());
    
    /**
     * Created lazily and assigned only inside the synchronized getInstance, so concurrent first
     * calls still produce one instance.
     */
    private static WorkStationDiscoverUtil workStationObject= null;
    
    public static synchronized WorkStationDiscoverUtil getInstance() throws Exception
    {
		// Checked on every call, even after the instance exists, so a non-Windows server gets a
		// ServiceDeskException instead of a failing native call.
		if (System.getProperty("os.name").indexOf("Windows") ==-1) {
            throw new ServiceDeskException("WorkStationDiscoverUtil can be instantiated only when server is running in Windows OS.");
        }
		
		if(workStationObject == null)
        {
        	workStationObject = new WorkStationDiscoverUtil();
        }
        return workStationObject;
    }
    
    public void agentLog(String msg) {
        // Logged at FINEST, so these messages appear only when this logger's level is set that
        // fine.
        logger.log(Level.FINEST, "Log message from Agent : {0}", msg);
    }
    
    public native Properties getADUserInfo(String domainName, String adServerName,String samAccountName, String loginName,
            String password, ArrayList propList,boolean isSSL,boolean isUser) throws Exception;
    
    public native ArrayList getUserGroupsInDomain(String domainName, String domainController,String loginName, String password, boolean isSSL) throws Exception;

    public native ArrayList getUsersFromGroup(String domainName, String domainController,String loginName, String password,
            String groupName, boolean isSSL,boolean isComputer) throws Exception;
    
    public Properties getDomainUserInfo(String domainName, String adServerName, String samAccountName,
            String strUsr, String strPswd, ArrayList propList,boolean isSSL) throws Exception {
        // Defaults isUser to true and turns both list checks off.
        return getDomainUserInfo(domainName, adServerName, samAccountName, strUsr, strPswd, propList,isSSL,true,false,false);
    }

    public Properties getDomainUserInfo(String domainName, String adServerName, String samAccountName,
            String strUsr, String strPswd, ArrayList propList,boolean isSSL,boolean whiteListEnabled,boolean blackListEnabled) throws Exception {
       // isUser is fixed to true here; only the two list flags come from the caller.
       return getDomainUserInfo(domainName, adServerName, samAccountName, strUsr, strPswd, propList,isSSL,true,whiteListEnabled,blackListEnabled);
    }
    
    public Properties getDomainUserInfo(String domainName, String adServerName, String samAccountName,
            String strUsr, String strPswd, ArrayList propList,boolean isSSL,boolean isUser,boolean whiteListEnabled,boolean blackListEnabled) throws Exception {
        // A login such as CORP\jdoe overrides domainName with CORP and sends jdoe as the login;
        // the split is at the first backslash, so CORP\a\b yields login a\b.
        if(strUsr.indexOf("\\")!=-1)
        {
            domainName = strUsr.substring(0,strUsr.indexOf("\\"));
            strUsr = strUsr.substring(strUsr.indexOf("\\")+1,strUsr.length());
        }
        WorkStationDiscoverUtil discoverUtil = WorkStationDiscoverUtil.getInstance();
        Properties wmi = discoverUtil.getADUserInfo(domainName, adServerName, samAccountName, strUsr,strPswd, propList,isSSL,isUser);
        Enumeration propNames= wmi.propertyNames();
        while(propNames.hasMoreElements())
        {
        	boolean whiteListError = false;
        	boolean blackListError = false;
        	String propertyName = (String)propNames.nextElement() ;
        	if(propertyName != null){
        	    whiteListError = ProcessCommandUtil.isWhiteListed(wmi.getProperty(propertyName) ,whiteListEnabled);
        	    blackListError = ProcessCommandUtil.isBlackListed(wmi.getProperty(propertyName) ,blackListEnabled);
        	}
            // A flagged value is replaced with an empty string instead of being removed, so the
            // key stays in the returned Properties.
            if(whiteListError || blackListError){
                wmi.setProperty(propertyName, "");
            }
        }
        return wmi;
    }
    
    public ArrayList getUsersFromADGroup(String domainName, String adServerName, 
    		String loginName, String password, String groupName,boolean isSSL,boolean isComputer) throws Exception{
    	if(loginName.indexOf("\\")!=-1){
    		domainName = loginName.substring(0,loginName.indexOf("\\"));
    		loginName = loginName.substring(loginName.indexOf("\\")+1,loginName.length());
    	}
    	WorkStationDiscoverUtil discoverUtil = WorkStationDiscoverUtil.getInstance();
    	// Escape LDAP filter special characters in the group name
        if(groupName.contains("\\")){
            // Backslash has to be escaped before the other characters; done afterwards, it would
            // also rewrite the backslashes those replacements add. For example a(b)* becomes
            // a\28b\29\2A.
            groupName = groupName.replace("\\", "\\5C");
        }
    	if(groupName.contains("*")){
            groupName = groupName.replace("*", "\\2A");
        }
        if(groupName.contains("(")){
            groupName = groupName.replace("(", "\\28");
        }
        if(groupName.contains(")")){
            groupName = groupName.replace(")", "\\29");
        }
    	return discoverUtil.getUsersFromGroup(domainName, adServerName, loginName, password, groupName, isSSL,isComputer);
    }
    
    public ArrayList getUserGroupsFromDomain(String domainName, String adServerName,
    		String loginName, String password,boolean isSSL) throws Exception{
    	// Same first-backslash domain split as in getDomainUserInfo, applied before the native
    	// group query.
    	if(loginName.indexOf("\\")!=-1){
    		domainName = loginName.substring(0,loginName.indexOf("\\"));
    		loginName = loginName.substring(loginName.indexOf("\\")+1,loginName.length());
    	}
    	WorkStationDiscoverUtil discoverUtil = WorkStationDiscoverUtil.getInstance();
    	return discoverUtil.getUserGroupsInDomain(domainName, adServerName, loginName, password, isSSL);
    }
}
