// Stand-in for com.google.android.gms.internal.vision.zzie (play-services-vision-common):
// marker interface implemented by the messages and builders in com.google.android.gms.vision.zzf.
package com.google.android.gms.internal.vision;

public interface zzie {
}
