/*
 * Runs an Active Directory group fetch as a discovery task. execute builds
 * WindowsDomainADDiscoveryActions from the input JSON and stores the object returned by
 * fetchADGroups, marked with workStatus true, as the task output. On an Exception it falls back to
 * the task's own output object and records workStatus false with error details. The finally block
 * writes whichever object was chosen back to the resource.
 */
package com.adventnet.passtrix.spi.windowsDomain;

import com.adventnet.passtrix.actions.WindowsDomainADDiscoveryActions;
import com.adventnet.passtrix.utils.AgPAMTaskConstants;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsDomainADGroupFetch implements AppgatewayTaskExecutor
{
    private static final Logger LOGGER = Logger.getLogger(WindowsDomainADGroupFetch.class.getName());
    @Override
    public String taskTypeName()
    {
        return AgPAMTaskConstants.TaskNames.WINDOWS_DOMAIN_ADGROUP_FETCH;
    }

    @Override
    public Integer taskTypeGroup()
    {
        return AgPAMTaskConstants.TaskCategory.DISCOVERY;
    }
 
    @Override
    public boolean preProcessData(final AgRunnerTaskData resource)
    {
        // Always returns true.
        return true;
    }

    @Override
    public void execute(final AgRunnerTaskData resource)
    {
        JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
       
        try
        {
            WindowsDomainADDiscoveryActions actionObj = new WindowsDomainADDiscoveryActions(requestData);
            // The response is replaced by the object fetchADGroups returns rather than merged into
            // the task's output JSON.
            response = actionObj.fetchADGroups();
            response.put("workStatus", true);
        }
        catch(Exception exception)
        {
            // Going back to outputJson keeps the error fields off any object the action returned
            // before the failure.
            response = resource.outputJson();
            response.put("workStatus", false);
            response.put("EXCEPTION_NAME", exception.getMessage());
            response.put("errorData", exception.getStackTrace());
            response.put("isErrorOrException", true);
            LOGGER.log(Level.INFO, exception.getMessage());
            // The full stack trace is logged only at FINEST; INFO gets just the message.
            LOGGER.log(Level.FINEST,exception.getMessage(),exception);            
        }
        finally
        {
            // setOutputJson runs on both paths. Only Exception is caught here, so an Error still
            // passes through this block before it propagates.
            resource.setOutputJson(response);
        }
    }

    @Override
    public TaskResultDO buildResultForPostRequest(final JSONObject resultObject, final JSONObject tempObject)
    {
    	// Delegates to the interface's default result building with no changes.
    	return AppgatewayTaskExecutor.super.buildResultForPostRequest(resultObject, tempObject);
    }
}
