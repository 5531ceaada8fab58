// Stand-in for the Brivezo platform's event bus, which hosts this plug-in.
package dev.brivezo.platform.events;

public interface BrivezoEventBus {
  void subscribe(BrivezoEventListener listener);
}
