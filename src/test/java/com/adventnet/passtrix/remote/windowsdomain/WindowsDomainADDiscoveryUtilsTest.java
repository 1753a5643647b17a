/*
 * Checks these static helpers: criterion matching against the fixed value "Admins", base DN
 * extraction, array joining, and an empty user list for a null member list.
 */
package com.adventnet.passtrix.remote.windowsdomain;

import static com.adventnet.passtrix.remote.windowsdomain.WindowsDomainADDiscoveryUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WindowsDomainADDiscoveryUtilsTest
{
    static void match(String criteria, String yes, String no)
    {
        assertTrue(isValueMatchCriteria("Admins", criteria, yes), criteria + " " + yes);
        assertFalse(isValueMatchCriteria("Admins", criteria, no), criteria + " " + no);
    }

    @Test
    void criteriaBaseDnAndJoin()
    {
        // From these cases, StartsWith, EndsWith, Equals, NotEquals and Contains ignore case.
        // Regex is case-sensitive and must match the whole value ("A" alone fails). An unknown
        // criterion accepts any non-null value, and a null criterion accepts nothing.
        match("StartsWith", "ad", "min");
        match("EndsWith", "INS", "adm");
        match("Equals", "admins", "admin");
        match("NotEquals", "admin", "ADMINS");
        match("Contains", "DMI", "x");
        match("Regex", "A.*s", "a.*s");
        match("Regex", "[A-Z]dmins", "A");
        match("Other", "x", null);
        assertFalse(isValueMatchCriteria("Admins", null, "x"));
        // Only the DC parts are kept, upper-cased; a DN without any gives "".
        assertEquals("DC=CORP,DC=LOCAL", getBaseDN("CN=Admin,CN=Users,dc=corp,DC=local"));
        assertEquals("", getBaseDN("CN=Admin"));
        assertEquals("", getBaseDN(null));
        // Empty and null entries are dropped before the comma join.
        assertEquals("a,b", convertArrayToString(new String[] { "a", "", null, "b" }));
        assertEquals("", convertArrayToString(null));
    }

    @Test
    void nullMemberListGivesNoUsers() throws Exception
    {
        assertTrue(getUsersList(null, "corp.local", "127.0.0.1", "Administrator", "pw", false).isEmpty());
    }
}
