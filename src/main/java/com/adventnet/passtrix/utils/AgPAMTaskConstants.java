/*
 * Holds the numeric task categories and the task name strings that executors return from
 * taskTypeGroup and taskTypeName. The executors shown use DISCOVERY with the AD group fetch and
 * domain account discovery names, and PASSWORD_RESET with PasswordResetListener. Each constant is
 * a plain literal, so changing one changes what the matching executor reports.
 */
package com.adventnet.passtrix.utils;

public class AgPAMTaskConstants
{
    /**
     * Integer codes returned from taskTypeGroup; the two domain discovery executors return
     * DISCOVERY and the reset listener returns PASSWORD_RESET.
     */
    public static class TaskCategory
    {
        public static final int DISCOVERY = 1;
        public static final int PASSWORD_VERIFY = 2;
        public static final int PASSWORD_RESET = 3;
        public static final int JIT = 4;
    }
    /**
     * String identifiers returned from taskTypeName; the word order and casing vary between
     * entries, so copy exact values instead of building them from a pattern.
     */
    public static class TaskNames
    {
    	/**
    	 * Linux, custom CLI and SQL tasks mostly use the PasswordReset/PasswordVerify prefix
    	 * followed by the target name.
    	 */
    	public static final String LINUX_ACCOUNT_DISCOVERY = "AccountDiscoveryLinux"; 
    	public static final String LINUX_PASSWORD_VERIFY = "PasswordVerifyLinux";
    	public static final String LINUX_RESOURCE_DISCOVERY = "ResourceDiscoveryLinux"; 
    	public static final String CUSTOMCLI_PASSWORD_VERIFY = "PasswordVerifyCustomCli";
    	public static final String CUSTOMCLI_PASSWORD_RESET = "PasswordResetCustomCli";
    	public static final String LINUX_PASSWORD_RESET = "PasswordResetLinux";
    	public static final String SQL_PASSWORD_VERIFY = "PasswordVerifySql";
    	public static final String SQL_PASSWORD_RESET = "PasswordResetSql";
    	public static final String SQL_ACCOUNT_DISCOVERY = "AccountDiscoverySql"; 
        /**
         * Windows entries put the target first, for example WindowsPasswordReset, the reverse of
         * the Linux style above.
         */
        public static final String WINDOWS_PASSWORD_VERIFY = "WindowsPasswordVerify";
        public static final String WINDOWSDOMAIN_PASSWORD_VERIFY = "WindowsDomainPasswordVerify";
        public static final String WINDOWS_PASSWORD_RESET = "WindowsPasswordReset";
        public static final String WINDOWS_DOMAIN_PASSWORD_RESET = "WindowsDomainPasswordReset";
        public static final String SERVICE_ACCOUNT_PASSWORD_RESET = "ServiceAccountPasswordReset";
        public static final String APPPOOL_ACCOUNT_PASSWORD_RESET = "AppPoolAccountPasswordReset";
        public static final String SCHTASKS_PASSWORD_RESET = "SchTasksPasswordReset";
        public static final String IISWEBCONFIG_PASSWORD_RESET = "IISWebConfigPasswordReset";
        public static final String LOCALSERVICE_ACCOUNTS_PASSWORD_RESET = "LocalServiceAccountPasswordReset";
        public static final String RESET_LOCALSCHTASKS_WINDOWS = "LocalScheduleTasksPasswordReset";
        /**
         * Unlike most entries here, these two values start with a lowercase letter.
         */
        public static final String RESET_PLUGIN_VERIFY = "resetPluginPasswordVerify";
        public static final String RESET_PLUGIN_PWD_RESET = "resetPluginPasswordReset";
        /**
         * Network device resets use the target-first form, and each is paired with a verify name
         * in the next block.
         */
        public static final String NETSCREEN_PASSWORD_RESET = "NetscreenPasswordReset";
        public static final String ALOM_PASSWORD_RESET = "AlomPasswordReset";
        public static final String CISCO_PASSWORD_RESET = "CisoPasswordReset";
        public static final String HPILO_PASSWORD_RESET = "HpiloPasswordReset";
        public static final String HPPROCURVE_PASSWORD_RESET = "HPProcurvePasswordReset";

        /**
         * The casing of these verify values differs from their reset partners, for example
         * HPiloPasswordVerify against HpiloPasswordReset.
         */
        public static final String HPILO_PASSWORD_VERIFY = "HPiloPasswordVerify";
        public static final String CISCO_PASSWORD_VERIFY = "CiscoPasswordVerify";
        public static final String ALOM_PASSWORD_VERIFY = "AlomPasswordVerify";
        public static final String HPPROCURVE_PASSWORD_VERIFY = "HPprocurvePasswordVerify";
        public static final String NETSCREEN_PASSWORD_VERIFY = "NetscreenPasswordVerify";

        /**
         * AS400 uses the target-first form, while the AWS IAM name on the following line uses the
         * prefix form.
         */
        public static final String AS400_PASSWORD_RESET = "AS400PasswordReset";
        public static final String AS400_PASSWORD_VERIFY = "AS400PasswordVerify";
        public static final String AWSIAM_PASSWORD_RESET = "PasswordResetAwsIam";

        /**
         * From here through ESXi each target has a reset and a verify name in the prefix form.
         */
        public static final String WEBLOGIC_PASSWORD_RESET = "PasswordResetWebLogic";
        public static final String WEBLOGIC_PASSWORD_VERIFY = "PasswordVerifyWebLogic";

        public static final String LDAP_PASSWORD_VERIFY = "PasswordVerifyLdap";
        public static final String LDAP_PASSWORD_RESET = "PasswordResetLdap";

        public static final String SALESFORCE_PASSWORD_VERIFY = "PasswordVerifySalesForce";
        public static final String SALESFORCE_PASSWORD_RESET = "PasswordResetSalesForce";

        public static final String RACKSPACE_PASSWORD_RESET = "PasswordResetRackSpace";
        public static final String RACKSPACE_PASSWORD_VERIFY = "PasswordVerifyRackSpace";

        public static final String RABBITMQ_PASSWORD_VERIFY = "PasswordVerifyRabbitMQ";
        public static final String RABBITMQ_PASSWORD_RESET = "PasswordResetRabbitMQ";

        public static final String OFFICE365_PASSWORD_RESET = "PasswordResetOffice365";
        public static final String OFFICE365_PASSWORD_VERIFY = "PasswordVerifyOffice365";

        public static final String ESXI_PASSWORD_RESET = "PasswordResetEsxi";
        public static final String ESXI_PASSWORD_VERIFY = "PasswordVerifyEsxi";

        public static final String GAPPS_PASSWORD_RESET = "PasswordVerifyGapps";

        // Windows Resource Sync Tasks
        public static final String WINDOWS_ACCOUNT_DISCOVERY = "AccountDiscoveryWindows"; 
        /**
         * Windows resource sync names, including the domain JIT task and the two names used by the
         * domain discovery executors.
         */
        public static final String WINDOWS_LOCAL_SERVICEACCOUNT_DISCOVERY = "LocalServiceAccountDiscoveryWindows";    
        public static final String APPPOOL_ACCOUNT_DISCOVERY = "AppPoolAccountDiscovery"; 
        public static final String DOMAIN_JIT_ACTIONS = "DomainJITTask";
        /**
         * This value contains spaces and is what WindowsDomainADGroupFetch reports as its task
         * name.
         */
        public static final String WINDOWS_DOMAIN_ADGROUP_FETCH = "AD Group Retrieval"; 
        public static final String WINDOWS_DOMAIN_ACCOUNT_DISCOVERY = "WindowsDomainAccountDiscovery";
        public static final String SERVICE_ACCOUNT_DISCOVERY = "ServiceAccountDiscovery";
        public static final String SCHEDULEDTASKS_ACCOUNT_DISCOVERY = "ScheduledTasksAccountDiscovery";
        public static final String IISWEBCONFIG_ACCOUNT_DISCOVERY = "IISWebConfigAccountDiscovery";
        public static final String LOCAL_SCHEDULEDTASKS_DISCOVERY = "LocalScheduledTasksDiscovery";
		/**
		 * Resource discovery names for VMware and SNMP sources.
		 */
		public static final String VMWARE_RESOURCE_DISCOVERY = "VMWareResourceDiscovery";
		public static final String SNMP_RESOURCE_DISCOVERY = "SnmpResourceDiscovery";

		/**
		 * PasswordResetListener returns this name from taskTypeName.
		 */
		public static final String PASSWORD_RESET_LISTENER = "PasswordResetListener";
		public static final String CUSTOM_RESET_LISTENER = "CustomResetListener";

    }
}
