/* Stands in for the Windows native directory library SDeskWmi: each native method of
   com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil calls the static method of the same
   name in stubs.ad.SDeskWmiStandIn with the same arguments; its exception, if any, stays pending. */
#include <jni.h>
#include <stdarg.h>

#define S "Ljava/lang/String;"

static jobject call(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->FindClass(env, "stubs/ad/SDeskWmiStandIn");
    if (cls == NULL) return NULL;
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (mid == NULL) return NULL;
    va_list args;
    va_start(args, sig);
    jobject result = (*env)->CallStaticObjectMethodV(env, cls, mid, args);
    va_end(args);
    return result;
}

JNIEXPORT jobject JNICALL Java_com_adventnet_servicedesk_asset_util_WorkStationDiscoverUtil_getADUserInfo(JNIEnv *env,
        jobject self, jstring domainName, jstring adServerName, jstring samAccountName, jstring loginName,
        jstring password, jobject propList, jboolean isSSL, jboolean isUser)
{
    return call(env, "getADUserInfo", "(" S S S S S "Ljava/util/ArrayList;ZZ)Ljava/util/Properties;",
            domainName, adServerName, samAccountName, loginName, password, propList, isSSL, isUser);
}

JNIEXPORT jobject JNICALL Java_com_adventnet_servicedesk_asset_util_WorkStationDiscoverUtil_getUserGroupsInDomain(JNIEnv *env,
        jobject self, jstring domainName, jstring domainController, jstring loginName, jstring password, jboolean isSSL)
{
    return call(env, "getUserGroupsInDomain", "(" S S S S "Z)Ljava/util/ArrayList;",
            domainName, domainController, loginName, password, isSSL);
}

JNIEXPORT jobject JNICALL Java_com_adventnet_servicedesk_asset_util_WorkStationDiscoverUtil_getUsersFromGroup(JNIEnv *env,
        jobject self, jstring domainName, jstring domainController, jstring loginName, jstring password,
        jstring groupName, jboolean isSSL, jboolean isComputer)
{
    return call(env, "getUsersFromGroup", "(" S S S S S "ZZ)Ljava/util/ArrayList;",
            domainName, domainController, loginName, password, groupName, isSSL, isComputer);
}
