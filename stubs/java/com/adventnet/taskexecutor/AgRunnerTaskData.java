// Stand-in for the gateway host's task data: the request JSON in, the output JSON back.
package com.adventnet.taskexecutor;

import org.json.JSONObject;

public class AgRunnerTaskData
{
    private final JSONObject inputJson;
    private JSONObject outputJson = new JSONObject();

    public AgRunnerTaskData(JSONObject inputJson)
    {
        this.inputJson = inputJson;
    }

    public JSONObject inputJson()
    {
        return inputJson;
    }

    public JSONObject outputJson()
    {
        return outputJson;
    }

    public void setOutputJson(JSONObject outputJson)
    {
        this.outputJson = outputJson;
    }
}
