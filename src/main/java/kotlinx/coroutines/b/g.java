package kotlinx.coroutines.b;

/** Task context for non-blocking tasks; afterTask does nothing. */
public final class g implements j {
    public static final g a;
    /**
     * Always 0, so m never counts these tasks in blockingTasksInBuffer.
     */
    private static final int b = 0;


    @Override
    public final int a() {
        return b;
    }

    @Override
    public final void c() {
    }

    private g() {
    }

    static {
        a = new g();
    }
}
