// Stand-in for the Brivezo platform's event-bus listener type.
package dev.brivezo.platform.events;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import java.util.Map;

public interface BrivezoEventListener {
  boolean isMessageSupported(String type);

  void handleMessage(
      Object source, String type, Map<String, Object> eventData, BrivezoPluginCallback callback);
}
