/*
 * Declares two nested message types, zza and zzb, built on the zzgs base type. zza holds a list of
 * zzb entries. zzb holds two ints whose presence is tracked by bits in a flags field, plus a list
 * of strings. Each type keeps a static default instance that its static block registers with zzgs.
 * Each also has one dispatch method that turns a numeric request into an action by looking up
 * zzg.zzbe.
 */
package com.google.android.gms.vision;

import com.google.android.gms.internal.vision.zzgs;
import com.google.android.gms.internal.vision.zzgz;
import com.google.android.gms.internal.vision.zzhc;
import com.google.android.gms.internal.vision.zzie;
import com.google.android.gms.internal.vision.zzil;

import java.util.List;

public final class zzf {
    public static final class zza extends zzgs<com.google.android.gms.vision.zzf.zza, com.google.android.gms.vision.zzf.zza.zza_2> implements zzie {
        private static volatile zzil<com.google.android.gms.vision.zzf.zza> zzbd;
        private static final com.google.android.gms.vision.zzf.zza zzbc = new com.google.android.gms.vision.zzf.zza();
        /**
         * Starts as the list that zzgh returns and is exposed by zze.
         */
        private zzgz<com.google.android.gms.vision.zzf.zzb> zzbb = zzgh();

        static {
            zzgs.zza(com.google.android.gms.vision.zzf.zza.class, zzbc);
        }

        private zza() {
        }

        /**
         * Returns the field itself rather than a copy.
         */
        public final List<com.google.android.gms.vision.zzf.zzb> zze() {
            return zzbb;
        }

        /**
         * Parsing starts from the shared default instance zzbc and may throw zzhc.
         */
        public static com.google.android.gms.vision.zzf.zza zza(byte[] bs) throws zzhc {
            return zzgs.zza(zzbc, bs);
        }

        @Override
        protected final Object zza(int i, Object o, Object o1) {
            // zzg.zzbe is indexed from zero, so i is shifted down by one. A slot that zzg never
            // filled holds 0, which falls to the default branch and throws.
            switch (zzg.zzbe[i - 1]) {
                case 1:
                    return new com.google.android.gms.vision.zzf.zza();
                case 2:
                    return new zza_2();
                case 3: {
                    Object[] os = {"", com.google.android.gms.vision.zzf.zzb.class};
                    // The array pairs the schema entries with the zzb class, which is the element
                    // type of the zzbb list.
                    return zza(zzbc, "", os);
                }
                case 4:
                    return zzbc;
                // zzbd is volatile and checked a second time inside the lock. Two threads that
                // both see null therefore still end up sharing the single parser created for zzbc.
                case 5: {
                    // double-checked lazy creation of the shared instance
                    Object parser = com.google.android.gms.vision.zzf.zza.zzbd;
                    if (parser == null) {
                        synchronized (com.google.android.gms.vision.zzf.zza.class) {
                            parser = com.google.android.gms.vision.zzf.zza.zzbd;
                            if (parser == null) {
                                parser = new zzgs.zzc<>(zzbc);
                                com.google.android.gms.vision.zzf.zza.zzbd = (zzil) parser;
                            }
                        }
                    }
                    return parser;
                }
                case 6:
                    // Always reports 1 for this request, since no field needs a per-instance check
                    // here.
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        /**
         * Its constructor is private and passes the shared default instance zzbc to its parent.
         */
        public static final class zza_2 extends zzgs.zza<com.google.android.gms.vision.zzf.zza, zza_2> implements zzie {
            private zza_2() {
                super(com.google.android.gms.vision.zzf.zza.zzbc);
            }
        }
    }

    public static final class zzb extends zzgs<com.google.android.gms.vision.zzf.zzb, com.google.android.gms.vision.zzf.zzb.zza> implements zzie {
        private static volatile zzil<com.google.android.gms.vision.zzf.zzb> zzbd;
        private static final com.google.android.gms.vision.zzf.zzb zzbj = new com.google.android.gms.vision.zzf.zzb();
        /**
         * Bit 1 marks zzbg as set and bit 2 marks zzbh as set. The int fields alone cannot tell an
         * unset value from a stored zero.
         */
        private int zzbf;
        private int zzbg;
        private int zzbh;
        private zzgz<String> zzbi = zzgs.zzgh();

        static {
            zzgs.zza(com.google.android.gms.vision.zzf.zzb.class, zzbj);
        }

        private zzb() {
        }

        /**
         * Tests bit 1 of zzbf, which is the presence bit for the value zzh returns.
         */
        public final boolean zzg() {
            return (zzbf & 1) != 0;
        }

        public final int zzh() {
            return zzbg;
        }

        /**
         * Tests bit 2 of zzbf, which is the presence bit for the value zzj returns.
         */
        public final boolean zzi() {
            return (zzbf & 2) != 0;
        }

        public final int zzj() {
            return zzbh;
        }

        public final List<String> zzk() {
            return zzbi;
        }

        @Override
        protected final Object zza(int i, Object o, Object o1) {
            switch (zzg.zzbe[i - 1]) {
                case 1:
                    return new com.google.android.gms.vision.zzf.zzb();
                case 2:
                    return new com.google.android.gms.vision.zzf.zzb.zza();
                case 3: {
                    // Four entries, one for each stored field of zzb in declaration order.
                    Object[] os = {"", "", "", ""};
                    return zza(zzbj, "", os);
                }
                case 4:
                    return zzbj;
                // Uses the same double-checked creation as zza, but keyed on this class's own lock
                // and default instance zzbj.
                case 5: {
                    // double-checked lazy creation of the shared instance
                    Object parser = com.google.android.gms.vision.zzf.zzb.zzbd;
                    if (parser == null) {
                        synchronized (com.google.android.gms.vision.zzf.zzb.class) {
                            parser = com.google.android.gms.vision.zzf.zzb.zzbd;
                            if (parser == null) {
                                parser = new zzgs.zzc<>(zzbj);
                                com.google.android.gms.vision.zzf.zzb.zzbd = (zzil) parser;
                            }
                        }
                    }
                    return parser;
                }
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static final class zza extends zzgs.zza<com.google.android.gms.vision.zzf.zzb, com.google.android.gms.vision.zzf.zzb.zza> implements zzie {
            private zza() {
                super(com.google.android.gms.vision.zzf.zzb.zzbj);
            }
        }
    }
}
