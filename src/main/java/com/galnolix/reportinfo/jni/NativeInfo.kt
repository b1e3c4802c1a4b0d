/*
 * Singleton that loads infoct when first initialised and exposes native getters for storage
 * credentials, region, bucket, endpoint and binder version.
 */
package com.galnolix.reportinfo.jni

object NativeInfo {
    init {
        System.loadLibrary("infoct")
    }

    external fun getAccessKeyId(): String;
    external fun getAccessKeySecret(): String;
    external fun getSecurityToken(): String;
    external fun getRegion(): String;
    external fun getBucketName(): String;
    external fun getEndpoint(): String;

    external fun getBinderVersion(): String;
}
