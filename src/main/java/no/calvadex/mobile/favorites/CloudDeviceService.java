/*
 * Empty final class with no members, so it holds no behavior or state.
 */
package no.calvadex.mobile.favorites;

public final class CloudDeviceService
{
}
