package no.calvadex.mobile.model;

/**
 * Kind of data a consent is connected to.
 */
public enum ConsentType {
  /**
   * These names match the "connectedDataType" strings that ConsentData reads.
   */
  PHONE,
  LOCATION,
  SURVEY,
  ;
}
