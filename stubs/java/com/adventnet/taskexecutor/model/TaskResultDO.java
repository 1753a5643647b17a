// Stand-in for the gateway host's task result: holds the result JSON that a post request carries.
package com.adventnet.taskexecutor.model;

import org.json.JSONObject;

public class TaskResultDO
{
    private final JSONObject result;

    public TaskResultDO(JSONObject result)
    {
        this.result = result;
    }
}
