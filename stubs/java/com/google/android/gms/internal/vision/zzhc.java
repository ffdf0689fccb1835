// Stand-in for com.google.android.gms.internal.vision.zzhc (play-services-vision-common):
// the checked exception thrown when message bytes cannot be parsed.
package com.google.android.gms.internal.vision;

import java.io.IOException;

public class zzhc extends IOException {

    public zzhc(String message) {
        super(message);
    }
}
