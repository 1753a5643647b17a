// Stand-in for the SNMP API's SnmpOID: an SNMP4J OID; a leading dot makes it absolute, else it is under mib-2 (1.3.6.1.2.1).
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;

public class SnmpOID extends OID
{
    public SnmpOID(String oid)
    {
        super(oid.startsWith(".") ? oid.substring(1) : "1.3.6.1.2.1." + oid);
    }
}
