package com.google.android.gms.vision;

import com.google.android.gms.internal.vision.zzgs;
import com.google.android.gms.internal.vision.zzgz;
import com.google.android.gms.internal.vision.zzhc;
import com.google.android.gms.internal.vision.zzie;
import com.google.android.gms.internal.vision.zzil;

import java.util.List;

public final class zzf {
    public static final class zza extends zzgs<zzf.zza, zzf.zza.zza_2> implements zzie {
        private static volatile zzil<zzf.zza> zzbd;
        private static final zzf.zza zzbc = new zzf.zza();
        private zzgz<zzf.zzb> zzbb = zzgh();

        static {
            zzgs.zza(zzf.zza.class, zzbc);
        }

        private zza() {
        }

        public final List<zzf.zzb> zze() {
            return zzbb;
        }

        public static zzf.zza zza(byte[] bs) throws zzhc {
            return zzgs.zza(zzbc, bs);
        }

        @Override
        protected final Object zza(int i, Object o, Object o1) {
            switch (zzg.zzbe[i - 1]) {
                case 1:
                    return new zzf.zza();
                case 2:
                    return new zza_2();
                case 3: {
                    Object[] os = {"", zzf.zzb.class};
                    return zza(zzbc, "", os);
                }
                case 4:
                    return zzbc;
                case 5: {
                    // double-checked lazy creation of the shared instance
                    Object parser = zzf.zza.zzbd;
                    if (parser == null) {
                        synchronized (zzf.zza.class) {
                            parser = zzf.zza.zzbd;
                            if (parser == null) {
                                parser = new zzgs.zzc<>(zzbc);
                                zzf.zza.zzbd = (zzil) parser;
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

        public static final class zza_2 extends zzgs.zza<zzf.zza, zza_2> implements zzie {
            private zza_2() {
                super(zzf.zza.zzbc);
            }
        }
    }

    public static final class zzb extends zzgs<zzf.zzb, zzf.zzb.zza> implements zzie {
        private static volatile zzil<zzf.zzb> zzbd;
        private static final zzf.zzb zzbj = new zzf.zzb();
        private int zzbf;
        private int zzbg;
        private int zzbh;
        private zzgz<String> zzbi = zzgs.zzgh();

        static {
            zzgs.zza(zzf.zzb.class, zzbj);
        }

        private zzb() {
        }

        public final boolean zzg() {
            return (zzbf & 1) != 0;
        }

        public final int zzh() {
            return zzbg;
        }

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
                    return new zzf.zzb();
                case 2:
                    return new zzf.zzb.zza();
                case 3: {
                    Object[] os = {"", "", "", ""};
                    return zza(zzbj, "", os);
                }
                case 4:
                    return zzbj;
                case 5: {
                    // double-checked lazy creation of the shared instance
                    Object parser = zzf.zzb.zzbd;
                    if (parser == null) {
                        synchronized (zzf.zzb.class) {
                            parser = zzf.zzb.zzbd;
                            if (parser == null) {
                                parser = new zzgs.zzc<>(zzbj);
                                zzf.zzb.zzbd = (zzil) parser;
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

        public static final class zza extends zzgs.zza<zzf.zzb, zzf.zzb.zza> implements zzie {
            private zza() {
                super(zzf.zzb.zzbj);
            }
        }
    }
}
