/*
 * Builds the lookup table that both dispatch methods in zzf switch on. Each zzgs.zzf constant is
 * 1-based, and its slot is set to a case number from 1 to 7. The table is sized by the count that
 * zzgs.zzf reports.
 */
package com.google.android.gms.vision;

import com.google.android.gms.internal.vision.zzgs;

final class zzg {
    static final int[] zzbe = new int[zzgs.zzf.values$50KLMJ33DTMIUPRFDTJMOP9FE1P6UT3FC9QMCBQ7CLN6ASJ1EHIM8JB5EDPM2PR59HKN8P949LIN8Q3FCHA6UIBEEPNMMP9R0().length];

    static {
        // Each assignment is wrapped by itself so that a missing constant skips only its own slot.
        // That slot stays 0 and makes zzf throw UnsupportedOperationException.
        try {
            zzbe[zzgs.zzf.zzwo - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            zzbe[zzgs.zzf.zzwp - 1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            zzbe[zzgs.zzf.zzwn - 1] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            zzbe[zzgs.zzf.zzwq - 1] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            zzbe[zzgs.zzf.zzwr - 1] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            zzbe[zzgs.zzf.zzwl - 1] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The last slot maps to case 7, where both zzf types return null.
            zzbe[zzgs.zzf.zzwm - 1] = 7;
        } catch (NoSuchFieldError e) {
        }
    }
}
