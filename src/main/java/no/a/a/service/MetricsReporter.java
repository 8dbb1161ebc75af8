/*
 * Receives a single metric entry: a created value, module, key and string value.
 */
package no.a.a.service;

public interface MetricsReporter {
  public void report(Long created, String module, String key, String value);
}
