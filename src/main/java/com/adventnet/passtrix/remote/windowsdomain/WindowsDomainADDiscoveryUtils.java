/*
 * Static helpers for Active Directory group and user discovery built on a workstation discovery
 * utility and an AD authentication utility, plus in-memory name filtering. fetchADGroups lists
 * groups as name and adsPath pairs. getUsersFromUserGroup lists a group's members, drops members
 * whose own adsPath lists entries (taken as nested groups), then keeps only names for which a
 * user-info lookup returns properties. isValueMatchCriteria holds the matching rules shared by the
 * group and account filters, and getLoginUserAdsPath and getBaseDN derive the login user's DN and
 * its domain components.
 */
package com.adventnet.passtrix.remote.windowsdomain;

import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WindowsDomainADDiscoveryUtils {
    private static final Logger LOGGER = Logger.getLogger(WindowsDomainADDiscoveryUtils.class.getName());
    
    /**
     * Looked up on each call; this class keeps no state of its own.
     */
    private static WorkStationDiscoverUtil getWUtil() throws Exception {
        return WorkStationDiscoverUtil.getInstance();
    }
    
    /**
     * Only null and "" are invalid; whitespace counts as a value.
     */
    public static boolean isValidValue(String value) {
        return (value != null && !"".equals(value));
    }

    /**
     * True only when authenticateUserInAD returns true; any exception is logged at SEVERE and
     * yields false. The controller comes first here, unlike fetchADGroups.
     */
    public static boolean isDomainAvailable(String domainController, String domainName, String loginName, String password, boolean isSSL) {
        boolean isAuth = false;
        try {
            ADAuthenticationUtil authUtil = ADAuthenticationUtil.getInstance();
            LOGGER.log(Level.FINER, "DomainName - {0}", new Object[] { domainName });
            LOGGER.log(Level.FINER, "DCNAME - {0}", new Object[] { domainController });
            LOGGER.log(Level.FINER, "UserName - {0}", new Object[] { loginName });
            isAuth = authUtil.authenticateUserInAD(domainController, domainName, loginName, password, isSSL);
            LOGGER.log(Level.FINER, "DomainController - {0}", new Object[] { domainController });
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while connecting to the AD server", exception.getMessage());
            LOGGER.log(Level.SEVERE, "Exception while connecting to the AD server", exception);
        }
        return isAuth;
    }
    
    /**
     * Keeps the first entry per name in fetch order and drops entries without a name; each pair is
     * {name, adsPath}, and adsPath may be null.
     */
    public static ArrayList<String[]> fetchADGroups(String domainName, String domainController, String loginName, String password, boolean isSSL) throws Exception {
        ArrayList<String[]> adGroups = new ArrayList<String[]>();
        ArrayList<String> adGroupNames = new ArrayList<String>();
        ArrayList adUserGroups = getWUtil().getUserGroupsInDomain(domainName, domainController, loginName, password, isSSL);
        for (int adGroupCount = 0; adGroupCount < adUserGroups.size(); adGroupCount++) {
            Properties adGroupProp = (Properties) adUserGroups.get(adGroupCount);
            String adGroupName = adGroupProp.getProperty("name");
            String adsPath = adGroupProp.getProperty("adsPath");
            if (adGroupName != null && !adGroupNames.contains(adGroupName)) {
                adGroupNames.add(adGroupName);
                adGroups.add(new String[] { adGroupName, adsPath });
            }
        }
        return adGroups;
    }
    
    /**
     * An adsPath counts as a group when listing its members returns at least one entry.
     */
    public static boolean isADGroup(String domainName, String domainController, String loginName, String password, boolean isSSL, String adsPath) throws Exception {
        ArrayList adUserGroups = getWUtil().getUsersFromADGroup(domainName, domainController, loginName, password, adsPath, isSSL, false);
        return ((adUserGroups != null) && (adUserGroups.size() > 0));
    }
    
    public static ArrayList getUsersFromUserGroup(String groupAdsPath, String domainName, String dcName, String adLoginName, String adPassword, boolean isSSL) throws Exception {
        ArrayList usersList = new ArrayList<Object>();
        // A null adsPath returns an empty list without contacting the server.
        if (groupAdsPath != null) {
            ArrayList users = getWUtil().getUsersFromADGroup(domainName, dcName, adLoginName, adPassword, groupAdsPath, isSSL, false);
            LOGGER.log(Level.INFO, "getUsersFromUserGroup - adsPath={0}, rawMembers={1}",
                    new Object[]{ groupAdsPath, users == null ? "null" : users.size() });
            usersList = getUsersList(users,domainName, dcName, adLoginName, adPassword, isSSL);
            LOGGER.log(Level.INFO, "getUsersFromUserGroup - adsPath={0}, validatedUsers={1}",
                    new Object[]{ groupAdsPath, usersList.size() });
        } else {
            LOGGER.log(Level.INFO, "getUsersFromUserGroup - adsPath is null; group not resolved, returning empty");
        }
        return usersList;
    }
    /**
     * Costs one isADGroup lookup per raw member plus one user-info lookup per distinct name; names
     * are deduplicated in first-seen order.
     */
    public static ArrayList getUsersList(ArrayList users,String domainName, String dcName, String adLoginName, String adPassword, boolean isSSL) throws Exception {
    	  ArrayList usersList = new ArrayList<String>();
          // A null member list, as the lookup may give, has no users.
          if (users == null) {
              users = new ArrayList();
          }
          for(Object userObj : users) {
              Properties userProp = (Properties) userObj;
              String userName = userProp.getProperty("name");
              String adsPath = userProp.getProperty("adsPath");
              // Skip nested groups; only user members are kept.
              if(!isADGroup(domainName, dcName,adLoginName, adPassword,isSSL,adsPath)) {
                  if((userName != null)) {
                      if(!usersList.contains(userName)) {
                          usersList.add(userName);
                      }
                  }
              }
          }
         return getValidUserList(usersList,domainName, dcName, adLoginName, adPassword, isSSL);
    }
    
    
    /**
     * The requested attributes are fetched only to test presence: a name is kept when the lookup
     * returns a non-empty Properties, and input order is kept with duplicates removed.
     */
    public static ArrayList getValidUserList(ArrayList<String> users,String domainName, String dcName, String adLoginName, String adPassword, boolean isSSL)throws Exception {
    	 ArrayList usersList = new ArrayList<String>();
    	for (String user : users) {

            ArrayList<String> aList = new ArrayList<String>();
            aList.add("displayName");
            aList.add("givenName");
            aList.add("sn");
            aList.add("ADsPath");
            aList.add("userPrincipalName");
            aList.add("distinguishedName");
            aList.add("objectGUID");
            Properties props = getWUtil().getDomainUserInfo(domainName, dcName, user, adLoginName, adPassword, aList, isSSL);
            if ((props != null) && (props.size() > 0)) {
                if ((user != null) && (!usersList.contains(user))) {
                    usersList.add(user);
                }
            }
        }
    	return usersList;
    }
    
    public static String getLoginUserAdsPath(String domainName, String domainController, String adLoginName, String adPassword, boolean isSSL) throws Exception {
        ArrayList<String> aList = new ArrayList<String>();
        aList.add("mail");
        aList.add("displayName");
        aList.add("givenName");
        aList.add("sn");
        aList.add("physicalDeliveryOfficeName");
        aList.add("department");
        aList.add("ADsPath");
        aList.add("userPrincipalName");
        aList.add("distinguishedName");
        Properties props = getWUtil().getDomainUserInfo(domainName, domainController, adLoginName, adLoginName, adPassword, aList, isSSL);
        String adsPath = props.getProperty("ADsPath");
        if (adsPath != null) {
            adsPath = adsPath.substring(adsPath.indexOf("CN="));
        }
        return adsPath;
    }
    
    /**
     * Uppercases the path and keeps it from the first "DC=", so
     * "CN=Admin,CN=Users,DC=corp,DC=local" gives "DC=CORP,DC=LOCAL". A path without "DC=" makes
     * substring throw, which is logged and gives "", as does null.
     */
    public static String getBaseDN(String adsPath) {
        String baseDN = "";
        if (adsPath == null) {
            return baseDN;
        }
        adsPath = adsPath.toUpperCase();
        try {
            baseDN = adsPath.substring(adsPath.indexOf("DC="));
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "Exception while getting the baseDN", exception.getMessage());
        }
        return baseDN;
    }
    
    /**
     * NotEquals removes exact, case-sensitive matches from the given list itself and returns it;
     * other criteria build a new deduplicated list of names matching any value, in input order, so
     * ["Admins","Users"] with StartsWith ["ad"] gives ["Admins"]. Null or empty input gives a new
     * empty list; a null criterion or no values returns the input.
     */
    public static ArrayList filterADGroupsWithCriteria(ArrayList adGroups, String adGroupNameCrit, String[] adGroupNameValue) {
        ArrayList adGroupsWithFilter = new ArrayList();
        if ((adGroups != null) && (adGroups.size() > 0)) {
            if ((adGroupNameCrit != null) && (adGroupNameValue.length > 0)) {
                if ("NotEquals".equals(adGroupNameCrit)) {
                    for(String adGroupPattern : adGroupNameValue) {
                        if(adGroups.contains(adGroupPattern)) {
                            adGroups.remove(adGroupPattern);
                        }
                    }
                    adGroupsWithFilter = adGroups;
                } else {
                    for (Object adGroupObj : adGroups) {
                        String adGroupName = (String) adGroupObj;
                        for(String adGroupPattern : adGroupNameValue) {
                            if (isValueMatchCriteria(adGroupName, adGroupNameCrit, adGroupPattern)) {
                                if (!adGroupsWithFilter.contains(adGroupName)) {
                                    adGroupsWithFilter.add(adGroupName);
                                }
                            }
                        }
                    }
                }
            } else {
                adGroupsWithFilter = adGroups;
            }
        }
        return adGroupsWithFilter;
    }
    
    /**
     * Same rules as group filtering, without the null checks on the list;
     * ["svc_backup","svc_web","admin"] with EndsWith ["web"] gives ["svc_web"].
     */
    public static ArrayList getUsersListWithCriteria(ArrayList users, String accountNameCrit, String[] accountNameValue) {
        ArrayList usersList = new ArrayList<String>();
        if ("NotEquals".equals(accountNameCrit)) {
            for(String accountName : accountNameValue) {
                if(users.contains(accountName)) {
                    users.remove(accountName);
                }
            }
            usersList = users;
        } else {
            for (Object userObj : users) {
                String user = (String) userObj;
                for(String accountName : accountNameValue) {
                    if (isValueMatchCriteria(user, accountNameCrit, accountName)) {
                        if (!usersList.contains(user)) {
                            usersList.add(user);
                        }
                    }
                }
            }
        }
        return usersList;
    }
    
    public static boolean isValueMatchCriteria(String value, String criteria, String pattern) {
        // A null criterion or pattern never matches; an unknown criterion matches everything.
        if ((criteria != null) && (pattern != null)) switch (criteria) {
            case "StartsWith": {
                if (value.toLowerCase().startsWith(pattern.toLowerCase())) {
                    return true;
                }
                break;
            }
            case "EndsWith": {
                if (value.toLowerCase().endsWith(pattern.toLowerCase())) {
                    return true;
                }
                break;
            }
            case "Equals": {
                if (value.equalsIgnoreCase(pattern)) {
                    return true;
                }
                break;
            }
            case "NotEquals": {
                if (!value.equalsIgnoreCase(pattern)) {
                    return true;
                }
                break;
            }
            case "Contains": {
                if (value.toLowerCase().contains(pattern.toLowerCase())) {
                    return true;
                }
                break;
            }
            case "Regex": {
                // Compiled on each call and case-sensitive, unlike the other criteria; the whole
                // value must match, and an invalid pattern throws PatternSyntaxException to the
                // caller.
                Pattern patt = Pattern.compile(pattern);
                Matcher matcher = patt.matcher(value);
                if (matcher.matches()) {
                    return true;
                }
                break;
            }
            default: {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Joins the valid entries with commas, so ["a","","b"] gives "a,b" and null or all-empty input
     * gives ""; callers use it only to test that some value is non-empty.
     */
    public static String convertArrayToString(String[] stringArray) {
        StringBuffer value = new StringBuffer();
        if (stringArray != null && stringArray.length > 0) {
            for(String val : stringArray) {
                if (isValidValue(val)) {
                    value.append(val).append(",");
                }
            }
        }
        if (value.length() > 0) {
            // Drops the comma left after the last appended value.
            return value.substring(0, value.length() - 1);
        }
        return value.toString();
    }
}
