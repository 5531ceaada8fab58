// Stand-in for the Brivezo platform's callback that receives a plug-in's answer.
package dev.brivezo.platform.plugin;

public interface BrivezoPluginCallback {
  void onResult(Object result);

  void onComplete();

  void onError(String message, Throwable error);
}
