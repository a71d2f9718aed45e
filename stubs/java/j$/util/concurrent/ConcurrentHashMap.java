package j$.util.concurrent;

// Stand-in for the desugaring library's class, which no registry serves: the JDK's map under that name.
public class ConcurrentHashMap<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> {
}
