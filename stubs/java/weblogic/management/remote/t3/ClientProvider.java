// Stand-in for the application server client's "t3" JMX connector provider: maps the t3 address
// onto the JDK's RMI connector and passes the JNDI principal/credentials on as JMX credentials.
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider {

    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
        Map<String, Object> env = new HashMap<>(environment);
        env.put(JMXConnector.CREDENTIALS, new String[] {(String)environment.get(Context.SECURITY_PRINCIPAL),
                (String)environment.get(Context.SECURITY_CREDENTIALS)});
        return new RMIConnector(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":"
                + url.getPort() + url.getURLPath().substring("/jndi".length())), env);
    }
}
