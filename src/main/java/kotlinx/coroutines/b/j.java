package kotlinx.coroutines.b;

/** Task execution context. */
public interface j {
   /**
    * m treats a result of 1 as a blocking task.
    */
   int a();

   /**
    * k.run calls this after its block, even when the block throws.
    */
   void c();
}
