/*
 * Runs password actions against a database account described by a JSON request. The actions are
 * checking that the stored credentials still open a connection, listing the database's accounts,
 * and running a configured password-change statement. Each public entry point hands off to a
 * private worker that builds an SQLInstance from the request's "connectionJson" object inside
 * try-with-resources. The workers keep the connection, statement and result set in instance
 * fields, which their finally blocks close. Column names for listed accounts and the escaping of
 * substituted values both depend on the request's "syncType" string. Failures inside the workers
 * are rethrown as RuntimeException rather than reported in the returned JSON.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.HelperUtil;
import com.adventnet.passtrix.utils.SQL.SQLInstance;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLPasswordActions {
    private static final Logger LOGGER = Logger.getLogger(SQLPasswordActions.class.getName());
    /**
     * The whole request; every worker reads it again for "connectionJson", "syncType" and the
     * reset values, and it is never replaced.
     */
    private final JSONObject sqlActionData;
    /**
     * Set to true when a discovered account is added, and stored as "SUCCESSMESSAGE"; nothing sets
     * it back to false.
     */
    Boolean result = false;
    /**
     * Connection, statement and result set of the current action are held in fields so the finally
     * blocks can close whatever was opened before a failure.
     */
    private Connection  conn;
    private ResultSet dataSet;
    private Statement stmt;

    public SQLPasswordActions(JSONObject sqlActionData) {
        this.sqlActionData = sqlActionData;
    }

    /**
     * Both verify entry points return verifyPasswordforSQL's result, so only the ability to
     * connect is tested.
     */
    public JSONObject verifyPasswordViaAppGateway(){
        return verifyPasswordforSQL();
    }

    public JSONObject isPasswordInSync(){
        return verifyPasswordforSQL();
    }

    /**
     * Lists accounts, then parseAccountHash adds "workStatus" and, on failure, a "message".
     */
    public JSONObject discoverAccountsforSQL() throws SQLException {
        JSONObject accountsJSON = discoverAccounts();
        return parseAccountHash(accountsJSON);
    }

    /**
     * Both reset entry points pass the whole request, which supplies the account name and the old,
     * new and admin passwords.
     */
    public JSONObject resetPasswordViaAppGateway() throws SQLException {
        return changeRemotePassword(sqlActionData);
    }

    public JSONObject resetPassword() throws SQLException {
        return changeRemotePassword(sqlActionData);
    }

    private JSONObject verifyPasswordforSQL() {
        LOGGER.log(Level.INFO,"Verifying password for SQL");
        // "syncStatus" is 1 when a connection was obtained and 2 when build gave an instance with
        // no connection; a thrown failure never reaches the result.
        int syncStatus = 2;
        boolean isSync = false;
        JSONObject result = new JSONObject();
        try(SQLInstance sqlInstance = new SQLInstance().build(sqlActionData.getJSONObject("connectionJson"))){
            if (null != sqlInstance.getConnection()) {
                syncStatus = 1;
                isSync = true;
            }
        } catch (Exception exception) {
            LOGGER.log(Level.INFO,"Password Verification for SQL failed");
            // Only the message is kept; the original exception and its stack trace are not
            // attached to the thrown one.
            throw new RuntimeException(exception.getMessage());
        }
        result.put("syncStatus", syncStatus);
        result.put("isSync", isSync);
        return result;
    }

    private JSONObject discoverAccounts() throws SQLException {
        LOGGER.log(Level.INFO,"Discovering accounts for SQL");
        JSONObject accountHash = new JSONObject();
        try(SQLInstance sqlInstance = new SQLInstance().build(sqlActionData.getJSONObject("connectionJson"))) {
            // Kept in the field so the finally block below can close it.
            this.conn =  sqlInstance.getConnection();
            if(sqlInstance.getConnection()!=null) {
                String query = null;
                try {
                    stmt = conn.createStatement();
                    // The listing query comes from "Accounts Discovery Query"; a missing key
                    // throws here and lands in the catch below.
                    query = sqlActionData.getJSONObject("connectionJson").getString("Accounts Discovery Query");
                    dataSet = stmt.executeQuery(query);
                } catch (Exception ex) {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                    if (sqlActionData.getString("syncType").equals("oracle")  || sqlActionData.getString("syncType").equals("Oracle DB Server")) {
                        query =  "SELECT USERNAME,ACCOUNT_STATUS FROM DBA_USERS WHERE password IS NOT NULL";
                        dataSet = stmt.executeQuery(query);
                    }
                }

                String accName = null;
                String status = null;
                ArrayList<String> accountList = new ArrayList<>();
                // Each syncType reads its own column: "User", "usename", "name" (also for sybase),
                // or for oracle "USERNAME" plus "ACCOUNT_STATUS". An unmatched type leaves accName
                // null, so no row is added.
                while (dataSet.next()) {
                    if (sqlActionData.getString("syncType").equals("mysql") || sqlActionData.getString("syncType").equals("MySQL Server")) {
                        accName = dataSet.getString("User");
                    }else if (sqlActionData.getString("syncType").equals("postgresql") || sqlActionData.getString("syncType").equals("PostgreSQL") ) {
                        accName = dataSet.getString("usename");
                    }else if (sqlActionData.getString("syncType").equals("mssql") || sqlActionData.getString("syncType").equals("MS SQL Server")) {
                        accName = dataSet.getString("name");
                    }else if (sqlActionData.getString("syncType").equals("oracle") || sqlActionData.getString("syncType").equals("Oracle DB Server")) {
                        accName = dataSet.getString("USERNAME");
                        status = dataSet.getString("ACCOUNT_STATUS");
                    }else if (sqlActionData.getString("syncType").equals("sybase") || sqlActionData.getString("syncType").equals("Sybase ASE")) {
                        accName = dataSet.getString("name");
                    }

                    // "status" ends up holding the last added row's ACCOUNT_STATUS; for other
                    // types it is null, and JSONObject.put with a null value removes the key.
                    if (accName != null) {
                        accountList.add(accName);
                        accountHash.put("STATUS", "SUCCESS");
                        accountHash.put("status", status);
                        result = true;
                        accountHash.put("SUCCESSMESSAGE", result);
                    }

                }
                // An empty result still yields "accountList" but no "STATUS" or "SUCCESSMESSAGE",
                // which parseAccountHash treats as failure; with no connection the object stays
                // empty.
                accountHash.put("accountList", accountList);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.INFO,"Discovering accounts for SQL failed");
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            throw new RuntimeException(exception);
        } finally {
            // Runs after try-with-resources has already closed the SQLInstance. The connection is
            // closed here, then the result set and the statement, and errors from those last two
            // closes are only logged.
            if(null!=conn && !conn.isClosed()){
                conn.close();
            }
            try{
                if(null!=dataSet && !dataSet.isClosed()){
                    dataSet.close();
                }
                if(null!=stmt && !stmt.isClosed()){
                    stmt.close();
                }
            }
            catch(Exception exception){
                LOGGER.log(Level.FINEST, "Exception occurred while closing statement or resultset {0}" + exception);
            }
            catch(Error error){
                LOGGER.log(Level.FINEST, "Error occurred while closing statement {0}" + error);
            }
        }
        return accountHash;
    }

    /**
     * Success needs both "SUCCESSMESSAGE" and "STATUS" equal to "SUCCESS", which discoverAccounts
     * sets only after adding at least one account. Otherwise "workStatus" is false and "message"
     * is the "FAILEDSTATUS" value or "". The object is changed in place and returned.
     */
    private JSONObject parseAccountHash(JSONObject dataJson) {
        try {
            if (dataJson.has("SUCCESSMESSAGE") && "SUCCESS".equals(dataJson.getString("STATUS"))) {
                JSONArray accounts = dataJson.getJSONArray("accountList");
                dataJson.put("accountList", accounts);
                dataJson.put("workStatus", true);
            } else {
                dataJson.put("message", dataJson.has("FAILEDSTATUS") ? dataJson.get("FAILEDSTATUS") : "");
                dataJson.put("workStatus", false);
            }
        } catch (Exception exce)  {
            LOGGER.log(Level.INFO, exce.getMessage());
            LOGGER.log(Level.FINEST, exce.getMessage(), exce);
            dataJson.put("workStatus", false);
            dataJson.put("isErrorOrException", true);
            dataJson.put("EXCEPTION_NAME", exce.getMessage());
            dataJson.put("errorData", exce.getStackTrace());
            dataJson.put("unparsedData", dataJson);
        }
        return dataJson;
    }

    /**
     * Connects with the request's stored credentials, reads "Change Account Password Query", fills
     * its placeholders and executes it once. "isResetDone" is true only if execute returned
     * without throwing. Both callers pass the field itself, so parameter and field are the same
     * object.
     */
    private JSONObject changeRemotePassword(JSONObject sqlActionData) throws SQLException {
        LOGGER.log(Level.INFO,"Remote Password reset for SQL started...");
        JSONObject result = new JSONObject();
        boolean isResetDone = false;
        try(SQLInstance sqlInstance = new SQLInstance().build(this.sqlActionData.getJSONObject("connectionJson"))) {
            this.conn =  sqlInstance.getConnection();
            // A null or closed connection skips the reset and returns isResetDone false rather
            // than throwing.
            if (null != conn && !conn.isClosed()) {
                // The statement has to exist before reformChangePasswordQuery runs, because
                // replaceQuoted uses it to quote bare placeholders.
                stmt = conn.createStatement();
                String query = this.sqlActionData.getJSONObject("connectionJson").getString("Change Account Password Query");
                query = reformChangePasswordQuery(sqlActionData, query);
                stmt.execute(query);
                isResetDone = true;
            } else {
                LOGGER.log(Level.INFO,"Error while resetting the password. Can't create JDBC connection");
            }
        } catch (SQLException ce) {
            LOGGER.log(Level.FINEST, "Exception occurred while connecting the sql server {0} " + ce);
            throw new RuntimeException(ce);
        } catch (Exception ex) {
            LOGGER.log(Level.FINEST, "Exception occurred while resetting the password {0}" + ex);
            throw new RuntimeException(ex);
        } finally {
            // Closes the connection before the statement; an exception from conn.close() leaves
            // this method as SQLException.
            if(null!=conn && !conn.isClosed()){
                conn.close();
            }
            try{
                if(null!=stmt && !stmt.isClosed()){
                    stmt.close();
                }
            }catch(Exception exception){
                LOGGER.log(Level.FINEST, "Exception occurred while closing statement {0}" + exception);
            }
            catch(Error error){
                LOGGER.log(Level.FINEST, "Error occurred while closing statement {0}" + error);
            }
        }
        result.put("isResetDone",isResetDone);
        LOGGER.log(Level.FINEST, "SQL change password completed");
        return result;
    }

    /**
     * Fills five placeholders from resetJson, with missing keys becoming "". It does so only if
     * HelperUtil.isNonEmptyString accepts the new or the old password; otherwise it throws with
     * the unfilled query in the message.
     */
    private String reformChangePasswordQuery(JSONObject resetJson, String query) {
        LOGGER.log(Level.INFO,"Entering reformChangePasswordQuery");
        try{
        String accountName = resetJson.optString("userAccount", "");
        String newPassword = resetJson.optString("newPassword", "");
        String oldPassword = resetJson.optString("oldPassword", "");
        String adminPassword = resetJson.optString("adminPassword", "");
        String hostName = resetJson.optString("DnsName","");
        if(HelperUtil.isNonEmptyString.test(newPassword) || HelperUtil.isNonEmptyString.test(oldPassword)){
            // USERNAME, NEWPASSWORD, OLDPASSWORD, HOSTNAME and ADMINPASSWORD are each replaced
            // wherever they appear, in every quoting style, before the next one is handled.
            query = replaceQuoted(query, "%USERNAME%",accountName);
            query = replaceQuoted(query, "%NEWPASSWORD%",newPassword);
            query = replaceQuoted(query, "%OLDPASSWORD%",oldPassword);
            query = replaceQuoted(query, "%HOSTNAME%",hostName);
            query = replaceQuoted(query, "%ADMINPASSWORD%",adminPassword);
        } else {
            LOGGER.log(Level.INFO,"New password or old password is empty for the query {0}"+query);
            // Thrown inside the try, so the catch below wraps it in a second RuntimeException.
            throw new RuntimeException("New password or old password is empty for the query "+ query);
        }
        return query;
        }catch(Exception exception){
            throw new RuntimeException(exception);
        }
    }

    // ALTER USER and the like take no bind parameters, so each value is quoted for where it stands: inside '', ""
    // or [] its closing quote is doubled (on MySQL its backslash too); a bare one is quoted by the driver as an identifier.
    private String replaceQuoted(String query, String placeholder, String value) throws SQLException {
        String syncType = sqlActionData.optString("syncType");
        // Example: for a mysql type the value a\b becomes a\\b before quoting; other types keep
        // backslashes as they are.
        String escaped = syncType.equals("mysql") || syncType.equals("MySQL Server") ? value.replace("\\", "\\\\") : value;
        // Example: O'Brien inside '%NEWPASSWORD%' becomes 'O''Brien'; the double-quoted form below
        // doubles " the same way.
        query = query.replace("'" + placeholder + "'", "'" + escaped.replace("'", "''") + "'");
        query = query.replace("\"" + placeholder + "\"", "\"" + escaped.replace("\"", "\"\"") + "\"");
        // Brackets use the raw value, so the backslash doubling above does not apply here.
        query = query.replace("[" + placeholder + "]", "[" + value.replace("]", "]]") + "]");
        // Only placeholders left outside all three quote styles reach enquoteIdentifier, which
        // needs stmt to be open. With alwaysQuote false, the default Statement implementation
        // returns a simple name such as app unchanged and wraps one such as my user in double
        // quotes.
        return query.contains(placeholder) ? query.replace(placeholder, stmt.enquoteIdentifier(value, false)) : query;
    }



    /**
     * Opens a plain TCP socket to dnsName and port and closes it at once. It returns true when the
     * connect succeeded, while any resolution or connect failure is logged and gives false. Only a
     * failure to close the socket escapes as IOException.
     */
    public static boolean isDeviceAvailable(int port, String dnsName) throws IOException  {
        Socket sock = null;
        boolean isDeviceAvailable = false;
        try {
            LOGGER.log(Level.FINEST, "Going to connect the mysql server {0}"+ dnsName);
            sock = new Socket(InetAddress.getByName(dnsName), port);
            LOGGER.log(Level.FINEST, "Successfully connect the mysql server {0}"+ dnsName);
            isDeviceAvailable = true;
        } catch (Exception ex){
            LOGGER.log(Level.INFO, "Error connecting the mysql server : {0}"+ex.getMessage());
            LOGGER.log(Level.FINEST, "Exception trace : {0}"+ ex);
        } finally {
            if (sock != null) {
               sock.close();
            }
        }
        LOGGER.log(Level.FINEST, "isDeviceAvailable : {0}"+ isDeviceAvailable);
        return isDeviceAvailable;
    }

    /**
     * Copies "rootAccountPassword" into connectionJson's "Connection Properties" under "password",
     * changing the request in place; it throws if any of those keys is missing.
     */
    private static void updateCurrentPassword(JSONObject sqlActionData){
        String rootAccountPassword = sqlActionData.getString("rootAccountPassword");
        sqlActionData.getJSONObject("connectionJson").getJSONObject("Connection Properties").put("password", rootAccountPassword);
    }
}
