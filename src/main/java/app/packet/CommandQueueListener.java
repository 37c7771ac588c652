/*
 * Marker interface with no methods; CommandQueue casts any listener it holds to ProtocolService.
 */
package app.packet;

public interface CommandQueueListener
{
}
