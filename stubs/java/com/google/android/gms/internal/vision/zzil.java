// Stand-in for com.google.android.gms.internal.vision.zzil (play-services-vision-common):
// the type of the parser instances that com.google.android.gms.vision.zzf keeps.
package com.google.android.gms.internal.vision;

public interface zzil<MessageType> {
}
