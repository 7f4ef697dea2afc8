// Stand-in for Google Play services' GoogleCloudMessaging: only the token scope this app names.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
