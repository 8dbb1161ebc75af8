/*
 * Abstract base for queued tasks: a Runnable carrying its submission time in g_3 and its context
 * in h.
 */
package kotlinx.coroutines.b;

public abstract class i implements Runnable {
   public long g_3;
   public j h;


   public i(long submissionTime, j taskContext) {
      this.g_3 = submissionTime;
      this.h = taskContext;
   }

   public i() {
      this(0L, (j)g.a);
   }
}
