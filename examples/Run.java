/*
 * Runs one step of the program from the command line. It reads a JSON request from the file named
 * in args[1]. It then either finds a task executor by name through ServiceLoader and prints that
 * executor's output JSON, or calls a method of a class in the actions package by reflection and
 * prints what it returns. A name that matches nothing ends with IllegalArgumentException.
 */
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ServiceLoader;

import org.json.JSONObject;

/**
 * Runs a task as the gateway host does, or an action on a request file:
 * java -cp "target/classes:target/lib/*" examples/Run.java "<task name or Class.method>" request.json
 */
public class Run {
    public static void main(String[] args) throws Exception {
        JSONObject request = new JSONObject(Files.readString(Path.of(args[1])));
        int dot = args[0].indexOf('.');
        // A name without a dot, or with a space, is a task name;
        // "LinuxPasswordActions.getHostNameForResourceDiscovery" takes the reflection path
        // instead.
        if (dot == -1 || args[0].contains(" ")) {
            for (AppgatewayTaskExecutor executor : ServiceLoader.load(AppgatewayTaskExecutor.class)) {
                if (executor.taskTypeName().equals(args[0])) {
                    AgRunnerTaskData data = new AgRunnerTaskData(request);
                    executor.execute(data);
                    System.out.println(data.outputJson().toString(2));
                    return;
                }
            }
            throw new IllegalArgumentException("No task named " + args[0]);
        }
        Class<?> actions = Class.forName("com.adventnet.passtrix.actions." + args[0].substring(0, dot));
        String name = args[0].substring(dot + 1);
        for (Method method : actions.getMethods()) {
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            // A static method must take exactly the request, and an instance method must take
            // nothing, since its object is built from the request; the first match in getMethods
            // order is called.
            if (!method.getName().equals(name) || method.getParameterCount() != (isStatic ? 1 : 0)) {
                continue;
            }
            Object result = isStatic
                    ? method.invoke(null, request)
                    : method.invoke(actions.getConstructor(JSONObject.class).newInstance(request));
            System.out.println(result instanceof JSONObject ? ((JSONObject) result).toString(2) : result);
            return;
        }
        throw new IllegalArgumentException("No action " + args[0]);
    }
}
