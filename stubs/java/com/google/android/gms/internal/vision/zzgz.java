// Stand-in for com.google.android.gms.internal.vision.zzgz (play-services-vision-common):
// the list type of repeated fields in com.google.android.gms.vision.zzf.
package com.google.android.gms.internal.vision;

import java.util.List;

public interface zzgz<E> extends List<E> {
}
