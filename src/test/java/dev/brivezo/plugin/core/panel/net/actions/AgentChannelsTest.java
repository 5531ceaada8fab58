/*
 * Checks the agent channels end to end against an embedded SSH server on loopback. The server
 * accepts password pw and runs commands and shells as local processes, so the remote home is the
 * JVM's working directory, recorded in HOME. Setup writes a servers file naming that server as box
 * and points the servers property at it before installing the channels. The test class is itself
 * the callback: send passes a message and returns whatever onResult or onError stored last.
 */
package dev.brivezo.plugin.core.panel.net.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.plugin.core.panel.net.ssh.NetTerminalSession;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentChannelsTest implements BrivezoPluginCallback {

  static final String HOME = System.getProperty("user.dir");
  static BrivezoEventListener channels;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    SshServer server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    // Any user name is accepted; only the password pw signs in, matching the saved entry.
    server.setPasswordAuthenticator((user, password, session) -> password.equals("pw"));
    server.setCommandFactory(new ProcessShellCommandFactory());
    server.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
    server.start();
    // Written after start, so getPort() gives the port the server actually bound.
    Path file = Files.writeString(dir.resolve("servers.json"), "[{\"name\":\"box\",\"host\":"
        + "\"127.0.0.1\",\"port\":" + server.getPort() + ",\"user\":\"u\",\"password\":\"pw\"}]");
    // Set before install, so any NetActions.standard() created afterwards reads this file instead
    // of the user's own.
    System.setProperty("brivezo.net.servers", file.toString());
    AgentChannels.install(listener -> channels = listener);
  }

  Object answer;

  /**
   * This returns the stored answer at once, so it relies on the callback being invoked before
   * handleMessage returns.
   */
  Object send(String type, Map<String, Object> data) {
    channels.handleMessage(null, type, data, this);
    return answer;
  }

  public void onResult(Object result) {
    answer = result;
  }

  public void onComplete() {}

  /**
   * Errors are kept as their message so errors() can compare them like results.
   */
  public void onError(String message, Throwable error) {
    answer = message;
  }

  @Test
  void servers() {
    assertEquals(List.of("box"), send(AgentChannels.SERVERS, null));
  }

  @Test
  void exec() throws Exception {
    // The command writes one line to each stream and exits with 3, so stdout, stderr and the exit
    // code must each arrive separately.
    var exec = (Map<?, ?>) send(AgentChannels.EXEC,
        Map.of("server", "box", "command", "echo out; echo err >&2; exit 3"));
    assertEquals("out\n", new String(((InputStream) exec.get("stdout")).readAllBytes()));
    assertEquals("err\n", new String(((InputStream) exec.get("stderr")).readAllBytes()));
    assertEquals(3, ((CompletableFuture<?>) exec.get("exit")).get());
  }

  @Test
  void terminal() throws Exception {
    // src is relative, so it resolves against the remote home; the shell's own pwd then shows the
    // cd really took effect.
    var terminal = (Map<?, ?>) send(AgentChannels.TERMINAL, Map.of("server", "box", "folder", "src"));
    assertEquals(HOME + "/src", terminal.get("folder"));
    var session = (NetTerminalSession) terminal.get("session");
    session.stdin().write("pwd; exit\n".getBytes());
    session.stdin().flush();
    assertTrue(new String(session.stdout().readAllBytes()).contains(HOME + "/src\n"));
    // With no folder given, the reported folder is the home itself.
    var plain = (Map<?, ?>) send(AgentChannels.TERMINAL, Map.of("server", "box", "plain", true));
    assertEquals(HOME, plain.get("folder"));
  }

  @Test
  void errors() {
    // A missing server, a missing command and an unknown name each come back through onError with
    // these messages.
    assertEquals("No server named.", send(AgentChannels.EXEC, Map.of("command", "ls")));
    assertEquals("No command given.", send(AgentChannels.EXEC, Map.of("server", "box")));
    assertEquals("No server saved as x.", send(AgentChannels.TERMINAL, Map.of("server", "x")));
  }
}
