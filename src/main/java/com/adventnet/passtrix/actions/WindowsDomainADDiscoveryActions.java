/*
 * Turns a JSON request into Active Directory group and account discovery replies built as
 * JSONObjects. Each public method reads the connection fields (domain, controller, login,
 * password, SSL flag) from the stored input and calls the static helpers in
 * WindowsDomainADDiscoveryUtils. Group discovery first checks that the credentials authenticate,
 * then lists and optionally name-filters the domain's groups. Account discovery picks groups
 * either by a name criterion or from the caller's selection, then lists each group's member
 * accounts, optionally filtered by an account criterion. Both public methods end by adding the
 * login user's adsPath and base DN.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.remote.windowsdomain.WindowsDomainADDiscoveryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowsDomainADDiscoveryActions {
    private static final Logger LOGGER = Logger.getLogger(WindowsDomainADDiscoveryActions.class.getName());
    /**
     * Every key is read from this object, so an instance answers only for the request it was built
     * with.
     */
    private final JSONObject inputData;

    public WindowsDomainADDiscoveryActions(JSONObject inputData) {
        this.inputData = inputData;
    }

    /**
     * Fetches the AD groups for the given domain using the credentials supplied
     * in {@code inputData}, optionally filtered by the group name criteria. The
     * result also contains the login user's adsPath and the derived base DN.
     */
    public JSONObject fetchADGroups() throws Exception {
        JSONObject result = new JSONObject();

        String domainName = inputData.optString("domainName");
        String dcName = inputData.optString("dcName");
        String loginName = inputData.optString("loginName");
        String password = inputData.optString("password");
        boolean isSSL = inputData.optBoolean("isSSL");
        // A null default makes a missing key fail the criterion test below, which means no
        // filtering.
        String adGroupNameCrit = inputData.optString("adGroupNameCrit", null);
        String[] adGroupNameValue = readStringArray("adGroupNameValue");

        // False covers both rejected credentials and connection exceptions, which the helper logs
        // and swallows; the reply then holds only errorMessage, with no adGroups or
        // loginUserAdsPath.
        if (!WindowsDomainADDiscoveryUtils.isDomainAvailable(dcName, domainName, loginName, password, isSSL)) {
            result.put("errorMessage", "AD_SERVER_NOT_REACHABLE");
            LOGGER.log(Level.SEVERE, "AD server not reachable.");
            return result;
        }

        ArrayList<String[]> adGroups = WindowsDomainADDiscoveryUtils.fetchADGroups(domainName, dcName, loginName, password, isSSL);

        // Filtering needs a criterion and at least one non-empty value; for example crit
        // "Contains" with an absent value list gives length 0, so every fetched group is returned.
        boolean filterByCriteria = WindowsDomainADDiscoveryUtils.isValidValue(adGroupNameCrit) && adGroupNameValue.length > 0
                && WindowsDomainADDiscoveryUtils.isValidValue(WindowsDomainADDiscoveryUtils.convertArrayToString(adGroupNameValue));

        // Null means "no filter", unlike an empty list, which would exclude every group.
        ArrayList<String> filteredNames = null;
        if (filterByCriteria) {
            ArrayList<String> names = new ArrayList<String>();
            for (String[] group : adGroups) {
                names.add(group[0]);
            }
            // For NotEquals the helper edits and returns the list it is given, so filtering a
            // fresh copy of the names keeps adGroups intact.
            filteredNames = WindowsDomainADDiscoveryUtils.filterADGroupsWithCriteria(names, adGroupNameCrit, adGroupNameValue);
        }

        JSONArray adGroupsArr = new JSONArray();
        for (String[] group : adGroups) {
            // Output keeps the fetch order, not the order the filter returned.
            if (filteredNames != null && !filteredNames.contains(group[0])) {
                continue;
            }
            JSONObject groupObj = new JSONObject();
            groupObj.put("name", group[0]);
            // org.json drops a key put with a null value, so an empty string keeps adsPath present
            // for each group.
            groupObj.put("adsPath", group[1] == null ? "" : group[1]);
            adGroupsArr.put(groupObj);
        }
        result.put("adGroups", adGroupsArr);

        appendLoginUserAdsPath(result, domainName, dcName, loginName, password, isSSL);
        return result;
    }

    /**
     * Discovers the domain accounts for the given domain. When a group name
     * criteria is supplied, the matching AD groups are processed; otherwise only
     * the groups in {@code selectedADGroups} are processed, resolving missing
     * adsPath values by fetching the domain's groups. The result also contains
     * the login user's adsPath and the derived base DN.
     */
    public JSONObject discoverDomainAccounts() throws Exception {
        JSONObject result = new JSONObject();

        String domainName = inputData.optString("domainName");
        String dcName = inputData.optString("dcName");
        String loginName = inputData.optString("loginName");
        String password = inputData.optString("password");
        boolean isSSL = inputData.optBoolean("isSSL");
        String accountNameCrit = inputData.optString("accNameCrit", null);
        String[] accountNameValue = readStringArray("accNameValue");
        String adGroupNameCrit = inputData.optString("adGroupNameCrit", null);
        String[] adGroupNameValue = readStringArray("adGroupNameValue");

        // Yields objects with name and adsPath; an empty array leads to an empty groups list in
        // the reply.
        JSONArray groupsToProcess = resolveGroupsToProcess(domainName, dcName, loginName, password, isSSL, adGroupNameCrit, adGroupNameValue);

        LOGGER.log(Level.INFO, "WindowsDomainADDiscovery - domain={0}, dc={1}, selectedADGroups={2}, groupsToProcess={3}",
                new Object[]{ domainName, dcName, inputData.opt("selectedADGroups"), groupsToProcess });

        JSONArray groupsResult = new JSONArray();
        // Same rule as for group filtering: a criterion plus at least one non-empty value.
        boolean accountFilter = WindowsDomainADDiscoveryUtils.isValidValue(accountNameCrit) && accountNameValue.length > 0
                && WindowsDomainADDiscoveryUtils.isValidValue(WindowsDomainADDiscoveryUtils.convertArrayToString(accountNameValue));

        for (int i = 0; i < groupsToProcess.length(); i++) {
            JSONObject group = groupsToProcess.getJSONObject(i);

            String groupName = group.optString("name");
            String adsPath = group.optString("adsPath", null);
            // Treating "" as null makes getUsersFromUserGroup skip the server lookup, so an
            // unresolved group still appears in the reply with an empty accounts array.
            if (adsPath != null && adsPath.isEmpty()) {
                adsPath = null;
            }

            // Enumerate the group's members with the supplied credentials.
            ArrayList accountsList = WindowsDomainADDiscoveryUtils.getUsersFromUserGroup(adsPath, domainName, dcName, loginName, password, isSSL);
            if (accountFilter) {
                // For NotEquals the helper removes matches from accountsList itself and returns
                // that same list.
                accountsList = WindowsDomainADDiscoveryUtils.getUsersListWithCriteria(accountsList, accountNameCrit, accountNameValue);
            }

            LOGGER.log(Level.INFO, "WindowsDomainADDiscovery - group={0}, adsPath={1}, discoveredAccounts={2}",
                    new Object[]{ groupName, adsPath, accountsList.size() });

            JSONObject groupResult = new JSONObject();
            groupResult.put("groupName", groupName);
            groupResult.put("adsPath", adsPath == null ? "" : adsPath);
            groupResult.put("accounts", new JSONArray(accountsList));
            groupsResult.put(groupResult);
        }
        result.put("groups", groupsResult);

        // Failures here must not fail the discovery, so they are swallowed with a log entry.
        appendLoginUserAdsPath(result, domainName, dcName, loginName, password, isSSL);
        return result;
    }

    /**
     * Has three outcomes: groups matching the name criterion from a fresh fetch; the caller's
     * selectedADGroups as given when each entry is an object with a non-empty adsPath; or the
     * selected names with adsPath looked up from a fresh fetch.
     */
    private JSONArray resolveGroupsToProcess(String domainName, String dcName, String loginName, String password,
                                             boolean isSSL, String adGroupNameCrit, String[] adGroupNameValue) throws Exception {
        JSONArray groupsToProcess = new JSONArray();

        boolean filterByCriteria = WindowsDomainADDiscoveryUtils.isValidValue(adGroupNameCrit) && adGroupNameValue.length > 0
                && WindowsDomainADDiscoveryUtils.isValidValue(WindowsDomainADDiscoveryUtils.convertArrayToString(adGroupNameValue));

        if (filterByCriteria) {
            ArrayList<String[]> adGroups = WindowsDomainADDiscoveryUtils.fetchADGroups(domainName, dcName, loginName, password, isSSL);
            ArrayList<String> names = new ArrayList<String>();
            for (String[] group : adGroups) {
                names.add(group[0]);
            }
            ArrayList<String> filteredNames = WindowsDomainADDiscoveryUtils.filterADGroupsWithCriteria(names, adGroupNameCrit, adGroupNameValue);
            for (String[] group : adGroups) {
                if (filteredNames.contains(group[0])) {
                    JSONObject groupObj = new JSONObject();
                    groupObj.put("name", group[0]);
                    groupObj.put("adsPath", group[1] == null ? "" : group[1]);
                    groupsToProcess.put(groupObj);
                }
            }
            return groupsToProcess;
        }

        JSONArray selectedADGroups = inputData.optJSONArray("selectedADGroups");
        // With no criterion and no selection, nothing is processed.
        if (selectedADGroups == null || selectedADGroups.length() <= 0) {
            return groupsToProcess;
        }

        ArrayList<String> selectedNames = new ArrayList<String>();
        boolean needAdsPath = false;
        // Entries may be objects with name and adsPath or plain values taken as names; any plain
        // value or object without adsPath forces one fetch for all entries.
        for (int i = 0; i < selectedADGroups.length(); i++) {
            Object entry = selectedADGroups.get(i);
            if (entry instanceof JSONObject) {
                JSONObject groupObj = (JSONObject) entry;
                String adsPath = groupObj.optString("adsPath", null);
                if (adsPath == null || adsPath.isEmpty()) {
                    needAdsPath = true;
                }
                selectedNames.add(groupObj.optString("name"));
            } else {
                needAdsPath = true;
                selectedNames.add(String.valueOf(entry));
            }
        }

        if (!needAdsPath) {
            // Only reached when every entry is a JSONObject, so the caller's getJSONObject on each
            // entry holds.
            return selectedADGroups;
        }

        // After this fetch every selected group takes the fetched adsPath, replacing any the
        // caller gave; a name not found in the domain gets "" and so yields no accounts.
        HashMap<String, String> nameToAdsPath = new HashMap<String, String>();
        for (String[] group : WindowsDomainADDiscoveryUtils.fetchADGroups(domainName, dcName, loginName, password, isSSL)) {
            // fetchADGroups already drops duplicate names, so each name maps to the first adsPath
            // seen for it.
            nameToAdsPath.put(group[0], group[1]);
        }
        LOGGER.log(Level.INFO, "WindowsDomainADDiscovery - re-fetch for adsPath resolution: selectedNames={0}, fetchedGroupNames={1}",
                new Object[]{ selectedNames, nameToAdsPath.keySet() });
        for (String name : selectedNames) {
            JSONObject groupObj = new JSONObject();
            groupObj.put("name", name);
            String adsPath = nameToAdsPath.get(name);
            groupObj.put("adsPath", adsPath == null ? "" : adsPath);
            groupsToProcess.put(groupObj);
        }
        return groupsToProcess;
    }

    /**
     * Any exception from the lookup is logged (message at INFO, stack at FINEST) and leaves both
     * keys out of the reply instead of failing the request.
     */
    private void appendLoginUserAdsPath(JSONObject result, String domainName, String dcName, String loginName, String password, boolean isSSL) {
        try {
            String loginUserAdsPath = WindowsDomainADDiscoveryUtils.getLoginUserAdsPath(domainName, dcName, loginName, password, isSSL);
            result.put("loginUserAdsPath", loginUserAdsPath == null ? "" : loginUserAdsPath);
            result.put("baseDN", WindowsDomainADDiscoveryUtils.getBaseDN(loginUserAdsPath));
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
        }
    }

    /**
     * Accepts either a JSON array or a comma-joined string and drops empty entries without
     * trimming, so "x,,y" gives ["x","y"] and "a, b" gives ["a"," b"]; an absent key gives an
     * empty array, never null.
     */
    private String[] readStringArray(String key) {
        JSONArray arr = inputData.optJSONArray(key);
        if (arr != null) {
            ArrayList<String> values = new ArrayList<String>();
            for (int i = 0; i < arr.length(); i++) {
                String val = arr.optString(i, null);
                if (val != null && !val.isEmpty()) {
                    values.add(val);
                }
            }
            return values.toArray(new String[0]);
        }
        String joined = inputData.optString(key, null);
        if (joined != null && !joined.isEmpty()) {
            String[] parts = joined.split(",");
            ArrayList<String> values = new ArrayList<String>();
            for (String part : parts) {
                if (part != null && !part.isEmpty()) {
                    values.add(part);
                }
            }
            return values.toArray(new String[0]);
        }
        return new String[0];
    }
}
