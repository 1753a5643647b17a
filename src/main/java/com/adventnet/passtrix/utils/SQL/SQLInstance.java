/*
 * Turns a connection JSON into one JDBC connection through DriverManager, copying the properties
 * as strings. After build, callers check getConnection for null and close the instance when done;
 * close does nothing when no connection was opened.
 */
package com.adventnet.passtrix.utils.SQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * One JDBC connection opened from a connection JSON: "Connection URL" and "Connection Properties".
 * A refused connection leaves the connection null.
 */
public class SQLInstance implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(SQLInstance.class.getName());

    private Connection connection;

    public SQLInstance build(JSONObject connectionJson) {
        Properties properties = new Properties();
        JSONObject connectionProperties = connectionJson.optJSONObject("Connection Properties");
        if (connectionProperties != null) {
            for (String key : connectionProperties.keySet()) {
                // String.valueOf turns non-string values into text, so a port given as 5432
                // becomes "5432".
                properties.setProperty(key, String.valueOf(connectionProperties.get(key)));
            }
        }
        try {
            // A missing "Connection URL" makes getString throw JSONException, which this catch
            // does not take.
            connection = DriverManager.getConnection(connectionJson.getString("Connection URL"), properties);
        } catch (SQLException exception) {
            // Only the message is logged; build still returns this, which leaves the connection
            // null.
            LOGGER.log(Level.INFO, "Unable to create JDBC connection: {0}", exception.getMessage());
        }
        return this;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }
}
