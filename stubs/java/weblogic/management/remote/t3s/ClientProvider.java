// Stand-in for the application server client's "t3s" JMX connector provider: as t3, the SSL socket
// factories the caller puts in the environment are kept and used for the registry lookup.
package weblogic.management.remote.t3s;

public class ClientProvider extends weblogic.management.remote.t3.ClientProvider {
}
