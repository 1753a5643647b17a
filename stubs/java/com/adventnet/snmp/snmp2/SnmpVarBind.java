// Stand-in for the SNMP API's SnmpVarBind: one binding of an SNMP4J response; getVariable() is its value.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpVarBind
{
    private final VariableBinding binding;

    public SnmpVarBind(VariableBinding binding)
    {
        this.binding = binding;
    }

    public Variable getVariable()
    {
        return binding.getVariable();
    }
}
