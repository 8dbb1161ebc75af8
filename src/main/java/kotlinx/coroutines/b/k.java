/*
 * Wraps a plain Runnable as a task so it can carry a submission time and a context.
 */
package kotlinx.coroutines.b;

public final class k extends i {
   public final Runnable a;


   @Override
   public final void run() {
      // The finally makes the context's c() run after the block even when the block throws.
      try {
         this.a.run();
      } finally {
         this.h.c();
      }

   }

   @Override
   public final String toString() {
      return "Task[" + this.a.getClass().getSimpleName() + '@' + Integer.toHexString(Integer.valueOf(System.identityHashCode(this.a)).intValue()) + ", " + this.g_3 + ", " + this.h + ']';
   }

   public k(Runnable block, long submissionTime, j taskContext) {
      super(submissionTime, taskContext);
      this.a = block;
   }
}
