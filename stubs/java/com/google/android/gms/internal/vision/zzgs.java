// Stand-in for com.google.android.gms.internal.vision.zzgs (play-services-vision-common):
// base of the generated messages in com.google.android.gms.vision.zzf, only the members they use.
package com.google.android.gms.internal.vision;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class zzgs<MessageType extends zzgs<MessageType, BuilderType>, BuilderType extends zzgs.zza<MessageType, BuilderType>> {

    /** Default instances, registered by each message class when it loads. */
    private static final Map<Class<?>, zzgs<?, ?>> DEFAULTS = new ConcurrentHashMap<>();

    protected zzgs() {
    }

    /**
     * The generated per-message switch: i is one of the zzf constants (1-based) and tells it to make a
     * new instance, a new builder, its message info, the default instance, the parser, or to get or
     * set its memoized is-initialized state.
     */
    protected abstract Object zza(int i, Object o, Object o1);

    /** A new empty list for a repeated field. */
    protected static <E> zzgz<E> zzgh() {
        return new ListField<E>();
    }

    /** Registers the default instance of a message class. */
    protected static <T extends zzgs<?, ?>> void zza(Class<T> messageClass, T defaultInstance) {
        DEFAULTS.put(messageClass, defaultInstance);
    }

    /** The message info a message hands out for zzf.zzwn; this stand-in keeps it as given. */
    protected static Object zza(zzie defaultInstance, String info, Object[] objects) {
        return new Object[] {defaultInstance, info, objects};
    }

    /**
     * Parses message bytes. Only an empty message (no bytes), which equals the default instance,
     * can be read by this stand-in; any other bytes throw zzhc.
     */
    protected static <T extends zzgs<T, ?>> T zza(T defaultInstance, byte[] bytes) throws zzhc {
        if (bytes == null || bytes.length == 0) {
            return defaultInstance;
        }
        throw new zzhc("Parsing vision protocol messages is not supported by this stand-in");
    }

    /** The 1-based operations that zza(int, Object, Object) is asked for. */
    public static final class zzf {
        public static final int zzwl = 1;
        public static final int zzwm = 2;
        public static final int zzwn = 3;
        public static final int zzwo = 4;
        public static final int zzwp = 5;
        public static final int zzwq = 6;
        public static final int zzwr = 7;

        private zzf() {
        }

        public static int[] values$50KLMJ33DTMIUPRFDTJMOP9FE1P6UT3FC9QMCBQ7CLN6ASJ1EHIM8JB5EDPM2PR59HKN8P949LIN8Q3FCHA6UIBEEPNMMP9R0() {
            return new int[] {zzwl, zzwm, zzwn, zzwo, zzwp, zzwq, zzwr};
        }
    }

    /** Base of the builders of the messages. */
    public abstract static class zza<MessageType extends zzgs<MessageType, BuilderType>, BuilderType extends zza<MessageType, BuilderType>> {
        private final MessageType defaultInstance;

        protected zza(MessageType defaultInstance) {
            this.defaultInstance = defaultInstance;
        }
    }

    /** The parser of a message type, made from its default instance. */
    public static class zzc<T extends zzgs<T, ?>> implements zzil<T> {
        private final T defaultInstance;

        public zzc(T defaultInstance) {
            this.defaultInstance = defaultInstance;
        }
    }

    private static final class ListField<E> extends ArrayList<E> implements zzgz<E> {
    }
}
