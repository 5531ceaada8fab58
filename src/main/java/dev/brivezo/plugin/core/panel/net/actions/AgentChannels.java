package dev.brivezo.plugin.core.panel.net.actions;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.plugin.core.panel.net.remote.NetConnection;
import dev.brivezo.plugin.core.panel.net.ssh.NetTerminalSession;
import dev.brivezo.plugin.core.panel.net.ssh.ServerConfig;
import dev.brivezo.plugin.core.panel.net.ssh.ShellAccess;

import java.io.IOException;
import java.time.Duration;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;

/**
 * Event-bus listener that dispatches three message types to {@code NetActions}:
 *
 * <ul>
 *   <li>{@link #SERVERS net.agent.servers} &mdash; list saved servers;</li>
 *   <li>{@link #EXEC net.agent.exec} &mdash; run one headless command and
 *       return its input / output / error streams;</li>
 *   <li>{@link #TERMINAL net.agent.terminal} &mdash; open an interactive shell
 *       session in a folder.</li>
 * </ul>
 *
 * <p>Results are delivered synchronously through the supplied callback.
 */
@Slf4j
public final class AgentChannels implements BrivezoEventListener {

  public static final String SERVERS = "net.agent.servers";
  public static final String EXEC = "net.agent.exec";
  public static final String TERMINAL = "net.agent.terminal";

  /** Upper bound for opening the exec channel, so a silent server can't hang the caller. */
  private static final Duration CHANNEL_OPEN_TIMEOUT = Duration.ofSeconds(15);

  private static final AgentChannels INSTANCE = new AgentChannels(NetActions.standard());
  private static final AtomicBoolean SUBSCRIBED = new AtomicBoolean();

  private final NetActions actions;

  AgentChannels(NetActions actions) {
    this.actions = actions;
  }

  public static void install(BrivezoEventBus bus) {
    // The flag is set only for a non-null bus, so the shared instance is subscribed at most once,
    // even under concurrent calls.
    if (bus != null && SUBSCRIBED.compareAndSet(false, true)) {
      bus.subscribe(INSTANCE);
    }
  }

  @Override
  public boolean isMessageSupported(String type) {
    return SERVERS.equals(type) || EXEC.equals(type) || TERMINAL.equals(type);
  }

  @Override
  public void handleMessage(
      Object source, String type, Map<String, Object> eventData, BrivezoPluginCallback callback) {
    // With no callback there is nowhere to report, so no connection is opened.
    if (callback == null) {
      return;
    }
    try {
      Object result;
      if (SERVERS.equals(type)) {
        result = actions.serversList();
      } else {
        // Any supported type other than SERVERS and TERMINAL runs as EXEC.
        result = TERMINAL.equals(type) ? terminal(eventData) : exec(eventData);
      }
      callback.onResult(result);
      callback.onComplete();
    } catch (NetActions.ActionException e) {
      // These messages are meant for the caller and are not logged.
      callback.onError(e.getMessage(), e);
    } catch (IOException | RuntimeException e) {
      log.warn("{} failed: {}", type, e.toString());
      // Falls back to toString, so onError always gets text when the exception has no message.
      callback.onError(e.getMessage() == null ? e.toString() : e.getMessage(), e);
    }
  }

  /**
   * {@code {server, folder?, plain?, columns?, rows?}} &rarr; {@code
   * {session, folder}}. A plain session starts in the remote home folder;
   * otherwise the requested folder is resolved against the connection.
   */
  private Map<String, Object> terminal(Map<String, Object> data)
      throws NetActions.ActionException, IOException {
    // Null event data becomes an empty map, so it fails with the "No server named." message.
    data = data == null ? Map.of() : data;
    if (!(data.get("server") instanceof String reference) || reference.isBlank()) {
      throw new NetActions.ActionException("No server named.");
    }
    ServerConfig config = actions.server(reference);
    NetConnection connection = actions.connect(config);
    // Only a Boolean true selects plain mode; the string "true" does not.
    boolean plain = Boolean.TRUE.equals(data.get("plain"));
    String folder = plain
        ? connection.home()
        : NetActions.resolve(connection, data.get("folder") instanceof String s ? s.strip() : "");
    // Defaults to 120x32. Fractions are truncated, so 80.9 becomes 80.
    int columns = data.get("columns") instanceof Number n ? n.intValue() : 120;
    int rows = data.get("rows") instanceof Number n ? n.intValue() : 32;
    NetTerminalSession session = NetTerminalSession.open(connection, folder, columns, rows, !plain);
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("session", session);
    result.put("folder", folder);
    return result;
  }

  /**
   * {@code {server, command}} &rarr; {@code {stdin, stdout, stderr, exit,
   * close}} &mdash; open SSHD's own exec channel; {@code exit} completes with
   * the exit status once the channel closes.
   */
  @SuppressWarnings("resource")
  private Map<String, Object> exec(Map<String, Object> data)
      throws NetActions.ActionException, IOException {
    data = data == null ? Map.of() : data;
    if (!(data.get("server") instanceof String reference) || reference.isBlank()) {
      throw new NetActions.ActionException("No server named.");
    }
    if (!(data.get("command") instanceof String command) || command.isBlank()) {
      throw new NetActions.ActionException("No command given.");
    }
    ServerConfig config = actions.server(reference);
    NetConnection connection = actions.connect(config);
    ShellAccess shell = ShellAccess.require(connection);
    ChannelExec channel = shell.execChannel(command);
    try {
      channel.open().verify(CHANNEL_OPEN_TIMEOUT);
    } catch (IOException | RuntimeException failure) {
      // A channel that failed or timed out while opening is closed at once before the error goes
      // on to handleMessage.
      channel.close(true);
      throw failure;
    }
    CompletableFuture<Integer> exit = new CompletableFuture<>();
    Thread.ofVirtual()
        .name("net-agent-exec-" + config.displayName())
        .start(() -> {
          try {
            // A timeout of 0 makes this wait with no time limit, until the channel closes for any
            // reason.
            channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 0);
          } finally {
            // Completing in finally means the exit future is settled even if waiting throws, so
            // callers blocked on it are always released.
            exit.complete(channel.getExitStatus());
          }
        });
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("stdin", channel.getInvertedIn());
    result.put("stdout", channel.getInvertedOut());
    result.put("stderr", channel.getInvertedErr());
    result.put("exit", exit);
    // A graceful close lets pending data drain. The resulting CLOSED event also ends the watcher
    // thread and completes exit.
    result.put("close", (Runnable) () -> channel.close(false));
    return result;
  }
}
