package kotlinx.coroutines.b;

/** Time source backed by System.nanoTime(). */
public final class f extends h {
    /**
     * Shared instance. Readings only mean something as the difference between two calls.
     */
    public static final f a = new f();


    private f() {
    }

    @Override
    public final long a() {
        return System.nanoTime();
    }
}
