// Stand-in for the Brivezo platform's start: sends one message built from its arguments to the
// agent channels and prints the answer.
package dev.brivezo.platform;

import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.plugin.core.panel.net.actions.AgentChannels;
import dev.brivezo.plugin.core.panel.net.ssh.NetTerminalSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public final class Launcher implements BrivezoPluginCallback {

  private static BrivezoEventListener listener;

  public static void main(String[] args) {
    AgentChannels.install(subscriber -> listener = subscriber);
    String type = "net.agent." + (args.length > 0 ? args[0] : "");
    Map<String, Object> data = new HashMap<>();
    if (args.length > 1) {
      data.put("server", args[1]);
    }
    if (args.length > 2) {
      data.put(type.equals(AgentChannels.EXEC) ? "command" : "folder", args[2]);
    }
    Launcher host = new Launcher();
    if (listener.isMessageSupported(type)) {
      listener.handleMessage(host, type, data, host);
    }
    host.onError("Usage: servers | exec SERVER COMMAND | terminal SERVER [FOLDER]", null);
  }

  @Override
  public void onResult(Object result) {
    try {
      if (result instanceof List<?> names) {
        names.forEach(System.out::println);
      } else if (((Map<?, ?>) result).get("session") instanceof NetTerminalSession session) {
        System.out.println(((Map<?, ?>) result).get("folder"));
        copy(System.in, new PrintStream(session.stdin(), true));
        copy(session.stdout(), System.out).join();
      } else {
        Map<?, ?> exec = (Map<?, ?>) result;
        ((OutputStream) exec.get("stdin")).close();
        Thread errors = copy((InputStream) exec.get("stderr"), System.err);
        copy((InputStream) exec.get("stdout"), System.out).join();
        errors.join();
        System.out.println("exit " + ((Future<?>) exec.get("exit")).get());
      }
    } catch (Exception e) {
      onError(e.toString(), e);
    }
  }

  @Override
  public void onComplete() {
    System.exit(0);
  }

  @Override
  public void onError(String message, Throwable error) {
    System.err.println(message);
    System.exit(1);
  }

  private static Thread copy(InputStream from, OutputStream to) {
    return Thread.ofVirtual().start(() -> {
      try {
        from.transferTo(to);
        to.flush();
      } catch (IOException closed) {
      }
    });
  }
}
