/*
 * Checks and changes a remote account's password over CLI sessions described by one JSON object.
 * The sync check can first run a command sequence on the execCliSession connection. It then treats
 * a successful connection on connCliSession as proof that the password matches, reporting status 1
 * for in sync and 2 otherwise. The change path runs the same command sequence and hands back the
 * executor's returned string. The instance methods reduce each static result to an int or a
 * boolean.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.ssh.SshCliInstance;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomCliPasswordActions {
	
	private static final Logger LOGGER = Logger.getLogger(CustomCliPasswordActions.class.getName());
	/**
	 * Session and command settings read by both instance methods; the instance itself never
	 * modifies them.
	 */
	private final JSONObject customCliActionData;
	
	public CustomCliPasswordActions(JSONObject customCliActionData) {
		this.customCliActionData=customCliActionData;
	}
	public int isPasswordInSync() {
		return verifyPasswordUsingCli(customCliActionData).getInt("syncStatus");
	}

	/**
	 * Connection and command failures return a result instead of throwing. A missing
	 * connCliSession key still makes getJSONObject throw to the caller, because that lookup sits
	 * outside both try blocks.
	 */
	public static JSONObject verifyPasswordUsingCli(JSONObject cliJson) {
		JSONObject resultJson = new JSONObject();
		// Starts at 2, the not-in-sync value, so only a completed connection check sets it to 1.
		int syncStatus = 2;

		// Execute SSH CLI commands if provided
		if (cliJson.has("sshCommandSet") && cliJson.getJSONObject("sshCommandSet").has("commandSet")) {
			// The command phase is skipped when either key is absent, so a plain login check needs
			// only connCliSession.
			JSONObject execCliSessionJson = cliJson.getJSONObject("execCliSession");
			try (SshCliInstance cliInstance = new SshCliInstance().build(execCliSessionJson)) {
				JSONArray sshCommandSetJsonArr = cliJson.getJSONObject("sshCommandSet").getJSONArray("commandSet");
				// The four arrays are parallel: index i holds entry i's prompt, command, raw
				// command and timeout, each sized to commandSet.
				String[] promptArr = new String[sshCommandSetJsonArr.length()];
				String[] commandArr = new String[sshCommandSetJsonArr.length()];
				String[] rawCommandArr = new String[sshCommandSetJsonArr.length()];
				int[] timeArr = new int[sshCommandSetJsonArr.length()];
				for (int i = 0; i < sshCommandSetJsonArr.length(); i++) {
					JSONObject sshCommandSetJson = sshCommandSetJsonArr.getJSONObject(i);
					promptArr[i] = sshCommandSetJson.getString("prompt");
					commandArr[i] = sshCommandSetJson.getString("command");
					rawCommandArr[i] = sshCommandSetJson.getString("rawCommand");
					timeArr[i] = sshCommandSetJson.getInt("timeOut");
				}

				// The executor's return value is discarded here. Only an exception, including one
				// raised while closing the session, stops the check with status 2.
				cliInstance.executeCliCommand(promptArr, commandArr, rawCommandArr, timeArr, execCliSessionJson.optBoolean("isTelnet"), cliJson.getBoolean("removeEnter"));
			} catch (Exception e) {
				LOGGER.log(Level.INFO, e.getMessage());
				syncStatus = 2;
				resultJson.put("syncStatus", syncStatus);
				resultJson.put("isSync", false);
				return resultJson;
			}
		}

		// Use connCliSession to check if password is in sync
		JSONObject connCliSessionJson = cliJson.getJSONObject("connCliSession");
		// Building the instance is the whole test: if build or the automatic close throws, the
		// catch reports status 2.
		try (SshCliInstance cliInstance = new SshCliInstance().build(connCliSessionJson)) {
			
			// A successful connection counts as verified
			syncStatus = 1; // Password is in sync

			resultJson.put("result", "SUCCESS");
			resultJson.put("syncStatus", syncStatus);
			resultJson.put("isSync", true);
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			syncStatus = 2;
			resultJson.put("syncStatus", syncStatus);
			resultJson.put("isSync", false);
		}

		return resultJson;
	}
	
	/**
	 * True only when the executor returns SUCCESS in any letter case; any other string gives
	 * false.
	 */
	public boolean changePassword() {
		return resetRemotePassword(customCliActionData).equalsIgnoreCase("SUCCESS");
	}
	public static String resetRemotePassword(JSONObject cliJson) {
		// Execute SSH CLI commands
		JSONObject execCliSessionJson = cliJson.getJSONObject("execCliSession");
		// Failures while building, running or closing the session, or from a missing command
		// field, are logged and rethrown wrapped in RuntimeException. A missing execCliSession key
		// throws before the try and is not wrapped.
		try (SshCliInstance cliInstance = new SshCliInstance().build(execCliSessionJson)) {
			JSONArray sshCommandSetJsonArr = cliJson.getJSONObject("sshCommandSet").getJSONArray("commandSet");
			String[] promptArr = new String[sshCommandSetJsonArr.length()];
			String[] commandArr = new String[sshCommandSetJsonArr.length()];
			String[] rawCommandArr = new String[sshCommandSetJsonArr.length()];
			int[] timeArr = new int[sshCommandSetJsonArr.length()];
			for (int i = 0; i < sshCommandSetJsonArr.length(); i++) {
				JSONObject sshCommandSetJson = sshCommandSetJsonArr.getJSONObject(i);
				promptArr[i] = sshCommandSetJson.getString("prompt");
				commandArr[i] = sshCommandSetJson.getString("command");
				rawCommandArr[i] = sshCommandSetJson.getString("rawCommand");
				timeArr[i] = sshCommandSetJson.getInt("timeOut");
			}

			// isTelnet defaults to false when absent, whereas removeEnter is required and throws
			// if missing.
			return cliInstance.executeCliCommand(promptArr, commandArr, rawCommandArr, timeArr, execCliSessionJson.optBoolean("isTelnet"), cliJson.getBoolean("removeEnter"));
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			throw new RuntimeException(exception);
		}
	}
 
}
