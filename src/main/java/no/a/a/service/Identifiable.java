package no.a.a.service;

/**
 * Marker interface.
 */
public interface Identifiable {
}
