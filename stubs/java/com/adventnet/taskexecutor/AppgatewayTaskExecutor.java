// Stand-in for the gateway host's task executor type: only the members the task executors call.
package com.adventnet.taskexecutor;

import com.adventnet.taskexecutor.model.TaskResultDO;

import org.json.JSONObject;

public interface AppgatewayTaskExecutor
{
    void execute(AgRunnerTaskData resource);

    boolean preProcessData(AgRunnerTaskData resource);

    Integer taskTypeGroup();

    String taskTypeName();

    default TaskResultDO buildResultForPostRequest(JSONObject resultObject, JSONObject tempObject)
    {
        return new TaskResultDO(resultObject);
    }
}
