/*
 * Runs a password-reset listener script sent inside a task request and reports the outcome in the
 * task's output JSON. execute decodes the Base64 script into a folder under the server home keyed
 * by org and account id, then runs it with the resource name, DNS name, account name, old and new
 * passwords and extra params. On non-Windows hosts it first makes the file executable. The script
 * has to be written before the chmod and the run, and deleteFile removes it only after the run
 * returns without throwing. Every path ends with the isErrorOrException and isPwdResetListenerDone
 * flags set in the response.
 */
package com.adventnet.passtrix.spi.reset.listener;

import com.adventnet.passtrix.remote.windows.ProcessCommandUtil;
import com.adventnet.passtrix.security.PMPCodeViolationCheck;
import com.adventnet.passtrix.utils.AgPAMTaskConstants;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetListener implements AppgatewayTaskExecutor
{
	private static final Logger LOGGER = Logger.getLogger(PasswordResetListener.class.getName());
	@Override
	public void execute(AgRunnerTaskData resource)
	{
		LOGGER.log(Level.INFO, "came inside password reset listener method");
		final JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		boolean isError = false;
		boolean isListenerDone = false;
		try
		{
			// UNIX or windows specific flags
			String command = "";
			String commandWoPwd = "";

			// Common Flags
			Long processId = requestData.getLong("accountId");
			String fileStr = requestData.getString("file");
			String fileName =  requestData.getString("filename");
			String resourceName = requestData.getString("resourcename");
			String accountName = requestData.getString("accountname");
			String dnsName = requestData.getString("dnsname");
			String oldPassword = requestData.getString("oldPassword");
			String password = requestData.getString("newPassword");
			String params = requestData.getString("params");

			//listener specific details
			Long orgId = requestData.optLong("orgId");
			// optLong yields 0 when orgId is absent, so the script then lands under listeners/0.
			Long accountId = requestData.getLong("accountId");

			//default false
			boolean isWindows = requestData.optBoolean("isWindows");

			//Flag to indicate whether triggered by AG or not
			boolean isFromAG = requestData.optBoolean("fromAG");

			// The trimmed preCommand plus one space becomes the prefix of both the real and the
			// masked command, so a value of "sudo " becomes "sudo ".
			if(requestData.has("preCommand")){
				String preCommand = requestData.getString("preCommand");
				command = command + preCommand.trim() + " ";
			}

			// createFileFromEncodedData makes the same app.home versus server.dir choice, so the
			// folder it checks against is the one built here.
			String serverHome = isFromAG ? System.getProperty("app.home") : System.getProperty("server.dir");

			// With home /opt/app, orgId 5, accountId 12 and filename reset.sh, this gives
			// /opt/app/listeners/5/12/reset.sh.
			String filePath = serverHome + File.separator  + "listeners" + File.separator + orgId + File.separator + accountId + File.separator + fileName;

			// The script has to exist before its permissions can be changed
			createFileFromEncodedData(fileStr, filePath, orgId, isFromAG, accountId);

			if(isWindows)
			{
				// commandWoPwd has the same shape as the real command, with both passwords
				// replaced by a masked placeholder, and is used only for logging; params is
				// appended without quoting in both branches.
				commandWoPwd = command + quoteWindowsArg(filePath) + " " + quoteWindowsArg(resourceName) + " " + quoteWindowsArg(dnsName) + " " + quoteWindowsArg(accountName) + " \"*****\" \"*****\" " + params;
				command = command + quoteWindowsArg(filePath) + " " + quoteWindowsArg(resourceName) + " " + quoteWindowsArg(dnsName) + " " + quoteWindowsArg(accountName) + " " + quoteWindowsArg(oldPassword) + " " + quoteWindowsArg(password) + " " + params;
			}
			else
			{
				LOGGER.log(Level.FINE, "Going to execute the chmod command");
				// This adds execute permission so the script can be run by its path on the next
				// call.
				ProcessCommandUtil.execProcess(25000L, "chmod a+u+x " + quoteUnixArg(filePath), true);
				commandWoPwd = command + quoteUnixArg(filePath) + " " + quoteUnixArg(resourceName) + " " + quoteUnixArg(dnsName) + " " + quoteUnixArg(accountName) + " '*****' '*****' " + params;
				command = command + quoteUnixArg(filePath) + " " + quoteUnixArg(resourceName) + " " + quoteUnixArg(dnsName) + " " + quoteUnixArg(accountName) + " " + quoteUnixArg(oldPassword) + " " + quoteUnixArg(password) + " " + params;
			}

			LOGGER.log(Level.INFO, "Going to execute the command : {0}" + commandWoPwd);
			ProcessCommandUtil.execProcess(processId, command, true);
			// The flag is set only after execProcess returns without throwing; if it throws,
			// deleteFile is skipped and the script stays on disk.
			isListenerDone = true;
			
			// This is the org-level folder, and deleteFile removes the script only when its path
			// falls inside it.
			String listenerHome = serverHome + File.separator + "listeners" + File.separator + orgId;
			deleteFile(listenerHome,filePath);
		}
		catch(Throwable e)
		{
			// Catching Throwable means Errors are reported in the response too, with the message
			// and the stack trace array.
			isError = true;
			response.put("EXCEPTION_NAME", e.getMessage());
			response.put("errorData", e.getStackTrace());
			LOGGER.log(Level.SEVERE, "Exception occurred in password reset listener {0}" + e.getMessage());
		}
		finally
		{
			// The finally block writes both flags on every path, so callers always find them.
			response.put("isErrorOrException", isError);
			response.put("isPwdResetListenerDone", isListenerDone);
		}

		LOGGER.log(Level.INFO, "Job Completed for password reset listener method");
	}
	/**
	 * Wraps the value in single quotes and rewrites each inner quote as '\'' so the shell keeps it
	 * literal; O'Neil becomes 'O'\''Neil'.
	 */
	private static String quoteUnixArg(String value)
	{
		return "'" + value.replace("'", "'\\''") + "'";
	}
	/**
	 * Wraps the value in double quotes and doubles each inner double quote, so a"b becomes "a""b".
	 */
	private static String quoteWindowsArg(String value)
	{
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
	/**
	 * Returns quietly on a null argument, deletes only when the file exists and the access check
	 * passes, ignores the result of delete and logs any exception rather than throwing it.
	 */
	public static void deleteFile(String homeLocation, String fileLocation){
		try
		{
			if(fileLocation == null || homeLocation == null)
			{
				return;
			}
			File file = new File(fileLocation);
			if(file.exists() && PMPCodeViolationCheck.isFileAccessAllowed(homeLocation, fileLocation, false))
			{

				file.delete();				
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "File removal failed {0}", e.getMessage());
		}
	}
	/**
	 * Throws before touching the disk when the path falls outside the org's listener folder. It
	 * then creates any missing parent folders and the file, and overwrites the file's content with
	 * the decoded bytes.
	 */
	public static void createFileFromEncodedData(String encodedStr,String outputFilePath,Long orgId, boolean isFromAG, Long accountId) throws Exception
	{
		File file = new File(outputFilePath);
		String serverHome = isFromAG ? System.getProperty("app.home") : System.getProperty("server.dir");

		// The path written to and run must stay inside the listener folder
		String listenerHome = serverHome + File.separator + "listeners" + File.separator + orgId;
		if(!PMPCodeViolationCheck.isFileAccessAllowed(listenerHome, outputFilePath, false))
		{
			throw new Exception("Listener file " + file.getName() + " is outside the listener folder");
		}

		File parentDir = file.getParentFile();
		if (!parentDir.exists())
    	{
        	parentDir.mkdirs();
		}
		if (!file.exists()) 
		{
			file.createNewFile();
		}
		// Decoding happens after the file is created, so input that is not valid Base64 throws
		// IllegalArgumentException and leaves an empty file behind.
		byte[] decodedBytes = Base64.getDecoder().decode(encodedStr);
		try (FileOutputStream fos = new FileOutputStream(outputFilePath))
		{
			fos.write(decodedBytes);
		}
	}
	/**
	 * Returning false is the fixed answer for this task type.
	 */
	@Override
	public boolean preProcessData(AgRunnerTaskData resource)
	{
		//We shouldn't do anything in this method.
		return false;
	}
	/**
	 * This group and the name below tie this executor to PASSWORD_RESET (3) and
	 * "PasswordResetListener" in AgPAMTaskConstants.
	 */
	@Override
	public Integer taskTypeGroup()
	{
		return AgPAMTaskConstants.TaskCategory.PASSWORD_RESET;
	}
	@Override
	public String taskTypeName()
	{
		return AgPAMTaskConstants.TaskNames.PASSWORD_RESET_LISTENER;
	}
}
