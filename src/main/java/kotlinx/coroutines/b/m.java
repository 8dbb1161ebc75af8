/*
 * Per-worker task queue: a 128-slot ring buffer indexed by producerIndex and consumerIndex, plus a
 * lastScheduledTask slot that new tasks enter first. The owner adds with a(i, boolean) and polls
 * with b(); other queues steal with a(m), or with b(m) for tasks whose context a() returns 1,
 * which blockingTasksInBuffer counts. Indices, slots and that counter change only through atomic
 * operations, so polling and stealing can race without locks.
 */
package kotlinx.coroutines.b;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlinx.coroutines.aj;

public final class m {
   private volatile int blockingTasksInBuffer;
   private volatile int consumerIndex;
   private volatile Object lastScheduledTask;
   private volatile int producerIndex;
   private final AtomicReferenceArray a;
   private static final AtomicReferenceFieldUpdater b;
   private static final AtomicIntegerFieldUpdater c;
   private static final AtomicIntegerFieldUpdater d;
   private static final AtomicIntegerFieldUpdater e;

   /**
    * Buffer occupancy; the indices only grow and are masked with 127 when used, so producer 130
    * and consumer 3 give 127 tasks.
    */
   private final int c() {
      return this.producerIndex - this.consumerIndex;
   }

   public final int a() {
      return this.lastScheduledTask != null ? this.c() + 1 : this.c();
   }

   /**
    * getAndSet lets only one caller take lastScheduledTask; the buffer is polled only when that
    * slot was empty.
    */
   public final i b() {
      i result = (i)b.getAndSet(this, (Object)null);
      return result != null ? result : this.d();
   }

   private static i a(m queue, i task) {
      return queue.a(task, false);
   }

   /**
    * With addToBuffer false the task replaces lastScheduledTask and the task it displaced goes to
    * the buffer; the return value is whichever task could not be stored, or null.
    */
   public final i a(i task, boolean addToBuffer) {
      if (addToBuffer) {
         return this.a(task);
      } else {
         i add = (i)b.getAndSet(this, task);
         return add == null ? null : this.a(add);
      }
   }

   private final i a(i task) {
      if (task.h.a() == 1) {
         e.incrementAndGet(this);
      }

      // At 127 tasks the buffer counts as full and the task is handed back to the caller instead
      // of being stored.
      if (this.c() == 127) {
         return task;
      } else {
         int next = this.producerIndex & 127;

         // A consumer may have advanced consumerIndex without yet clearing this slot, so the
         // producer waits until the slot is empty.
         while(this.a.get(next) != null) {
            Thread.yield();
         }

         this.a.lazySet(next, task);
         c.incrementAndGet(this);
         return null;
      }
   }

   /**
    * Steals one task: the oldest in victim's buffer, or else victim's lastScheduledTask through
    * a(m, boolean); -1 means success. When aj.a() is true, this queue's buffer must already be
    * empty.
    */
   public final long a(m victim) {
      if (aj.a() && this.c() != 0) {
         throw new AssertionError();
      } else {
         i stolen = victim.d();
         if (stolen != null) {
            i rejected = a(this, stolen);
            if (aj.a() && rejected != null) {
               throw new AssertionError();
            } else {
               return -1L;
            }
         } else {
            return this.a(victim, false);
         }
      }
   }

   /**
    * @return negative value if there is no eligible task to steal
    * > 0 if there is a task, but its time has not come yet
    * -1 if stealing was successful
    */
   public final long b(m victim) {
      if (aj.a() && this.c() != 0) {
         throw new AssertionError();
      } else {
         int consumerIndex = victim.consumerIndex;
         int currentIndex = victim.producerIndex;

         AtomicReferenceArray buffer;
         for(buffer = victim.a; consumerIndex != currentIndex; ++consumerIndex) {
            int index = consumerIndex & 127;
            if (victim.blockingTasksInBuffer == 0) {
               break;
            }

            i value = (i)buffer.get(index);
            if (value != null) {
               // Claims the slot by compareAndSet to null without moving consumerIndex; d() later
               // passes over the emptied slot.
               if (value.h.a() == 1 && buffer.compareAndSet(index, value, (Object)null)) {
                  e.decrementAndGet(victim);
                  a(this, value);
                  return -1L;
               }
            }
         }

         return this.a(victim, true);
      }
   }

   public final void a(d consumer) {
      i lastScheduledTask = (i)b.getAndSet(this, (Object)null);
      if (lastScheduledTask != null) {
         consumer.a(lastScheduledTask);
      }

      boolean polled;
      do {
         i task = this.d();
         if (task != null) {
            consumer.a(task);
            polled = true;
         } else {
            polled = false;
         }
      } while(polled);

   }

   /**
    * Returns -2 when there is no eligible lastScheduledTask, the remaining wait when the task is
    * younger than l.a_5 (age is l.f_3.a() minus g_3), or -1 once it is taken; an age of 3 with
    * l.a_5 at 10 returns 7. A failed compareAndSet means the slot changed, so the loop reads it
    * again.
    */
   private final long a(m victim, boolean stealWithBlockingTasksOnly) {
      while(true) {
         i lastScheduled = (i)victim.lastScheduledTask;
         if (lastScheduled == null) {
            return -2L;
         }

         if (stealWithBlockingTasksOnly) {
            if (lastScheduled.h.a() != 1) {
               return -2L;
            }
         }

         long time = l.f_3.a() - lastScheduled.g_3;
         if (time < l.a_5) {
            return l.a_5 - time;
         }

         if (b.compareAndSet(victim, lastScheduled, (Object)null)) {
            this.a(lastScheduled, false);
            return -1L;
         }
      }
   }

   /**
    * The compareAndSet on consumerIndex reserves one slot per caller; a slot already emptied by
    * b(m) yields null, so the loop moves on to the next index.
    */
   private final i d() {
      while(true) {
         int index = this.consumerIndex;
         if (index - this.producerIndex == 0) {
            return null;
         }

         int consumerIndex = index & 127;
         if (d.compareAndSet(this, index, index + 1)) {
            i task = (i)this.a.getAndSet(consumerIndex, (Object)null);
            if (task != null) {
               this.b(task);
               return task;
            }
         }
      }
   }

   private final void b(i task) {
      if (task != null) {
         if (task.h.a() == 1) {
            int result = e.decrementAndGet(this);
            if (aj.a() && result < 0) {
               throw new AssertionError();
            }
         }

      }
   }

   static {
      b = AtomicReferenceFieldUpdater.newUpdater(m.class, Object.class, "lastScheduledTask");
      c = AtomicIntegerFieldUpdater.newUpdater(m.class, "producerIndex");
      d = AtomicIntegerFieldUpdater.newUpdater(m.class, "consumerIndex");
      e = AtomicIntegerFieldUpdater.newUpdater(m.class, "blockingTasksInBuffer");
   }

   public m() {
      this.a = new AtomicReferenceArray(128);
   }
}
