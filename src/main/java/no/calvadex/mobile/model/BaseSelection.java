/*
 * Abstract base that subclasses construct through the byte-marker constructor.
 */
package no.calvadex.mobile.model;

public abstract class BaseSelection
{
  private BaseSelection() {}
  
  public BaseSelection(byte marker)
  {
    this();
  }
}
