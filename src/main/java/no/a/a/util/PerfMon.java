package no.a.a.util;

import java.util.HashMap;
import java.util.Stack;

/**
 * Performance monitor to aid profiling on the different integration points in
 * the NODclient protocol chain IO-wise.
 * <p>
 * Accumulates elapsed time per tag and thread.
 */
public final class PerfMon {

  /**
   * Per thread tag stack
   */
  private static final ThreadLocal<Stack<String>> tagStack = new ThreadLocal<Stack<String>>() {
    /**
     * To handle nested timing tags per thread.
     */
    @Override
    protected Stack<String> initialValue() {
      return new Stack<String>();
    }
  };

  /**
   * Elapsed times for closed tags.
   */
  public HashMap<String, Long> totals = new HashMap<String, Long>(50);
  /**
   * Tag registry with identified start times.
   */
  private HashMap<String, Long> startTimes = new HashMap<String, Long>(50);
  /**
   * subtractTime matches on this prefix at the start of a cookie.
   */
  private static String accumulatedPrefix = "ACCUMULATED_";

  /**
   * Start timer. No thread recursion possible for same tag.
   * 
   * @param rawTag tag which elapsed time will be contributed to
   * @return tag combined with the thread name
   * @throws IllegalArgumentException if time already started for tag.
   */
  public synchronized String start(final String rawTag) {
    // The thread name keeps keys per thread. Threads that share a name also share keys.
    final String cookie = rawTag + "@" + Thread.currentThread().getName();
    final long now = System.currentTimeMillis();
    tagStack.get().push(cookie);
    // Restarting a running tag on the same thread throws. Nested different tags are allowed.
    if (startTimes.containsKey(cookie)) {
      throw new IllegalArgumentException("Tag " + cookie + " already started");
    }
    startTimes.put(cookie, now);
    return cookie;
  }

  /**
   * Starts the timer for the accumulated form of the tag.
   * 
   * @param tag tag for elapsed time
   * @return the monitoring cookie
   * @see #start(String)
   */
  public String startAccumulated(final String tag) {
    // Accumulated tags keep their full time. Nested child time is never subtracted from them.
    return start(accumulatedPrefix + tag);
  }

  /**
   * Stops the timer, adds the elapsed time to the tag and subtracts it from
   * the enclosing tag.
   * 
   * @param rawTag tag to stop
   * @throws IllegalArgumentException if time has not been started
   */
  public synchronized void stop(final String rawTag) {
    final String cookie = rawTag + "@" + Thread.currentThread().getName();
    if (!tagStack.get().isEmpty()) {
      // Pops the top entry whatever tag it holds, so stops must come in reverse start order.
      tagStack.get().pop();
    }
    final long now = System.currentTimeMillis();
    if (!startTimes.containsKey(cookie)) {
      throw new IllegalArgumentException("Tag " + cookie + " is not started");
    }
    final long delta = now - startTimes.remove(cookie);
    // Adds to earlier totals, so a tag may be started and stopped many times.
    totals.put(cookie, getTotal(cookie) + delta);
    if (!tagStack.get().isEmpty()) {
      // Child time is taken from the enclosing tag. A 100ms parent with a 30ms child ends at 70.
      subtractTime(tagStack.get().peek(), delta);
    }
  }

  /**
   * Stops the timer for the accumulated form of the tag.
   * 
   * @param tag time to accumulate for this tag 
   * @see #stop(String)
   */
  public void stopAccumulated(final String tag) {
    stop(accumulatedPrefix + tag);
  }

  /**
   * @param cookie tag combined with the thread name
   * @return accumulated time for the tag, 0 if none.
   */
  private long getTotal(final String cookie) {
    final Long delta = totals.get(cookie);
    // A missing entry counts as 0, so the first stop just stores its delta.
    return delta != null ? delta : 0;
  }

  /**
   * Copy of totals, to prevent concurrent modification
   */
  @Override
  public String toString() {
    return "PerfMon [" + new HashMap<String, Long>(totals) + "]";
  }

  /**
   * Accumulates time for tag. Subtract from parent if exists.
   * 
   * @param tag non-accumulated tag
   * @param delta time to be added or parent time to be adjusted
   */
  public synchronized void addTime(final String tag, final Long delta) {
    final String cookie = tag + "@" + Thread.currentThread().getName();
    if (!tagStack.get().isEmpty()) {
      // Same rule as in stop: the currently open tag loses the time added here.
      subtractTime(tagStack.get().peek(), delta);
    }
    // delta must not be null, because unboxing it would throw.
    totals.put(cookie, delta + getTotal(cookie));
  }

  /**
   * Subtracts time from a parent tag unless it is an accumulated tag.
   * 
   * @param key parent tag
   * @param delta time to subtract
   */
  private void subtractTime(final String key, final Long delta) {
    // Parent keys are full cookies, which begin with the raw tag, so the prefix test works on
    // them.
    if (!key.startsWith(accumulatedPrefix)) {
      totals.put(key, getTotal(key) - delta);
    }
  }
}
