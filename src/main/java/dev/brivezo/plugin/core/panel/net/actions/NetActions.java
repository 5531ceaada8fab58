/*
 * Finds saved SSH servers and signs in to them through one started client. Each lookup re-reads
 * the servers file, so edits show at once and an unreadable file surfaces as an IOException.
 * Callers pick a ServerConfig by name, connect to get a NetConnection, then resolve folders
 * against the remote home.
 */
package dev.brivezo.plugin.core.panel.net.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import dev.brivezo.plugin.core.panel.net.remote.NetConnection;
import dev.brivezo.plugin.core.panel.net.ssh.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;

/** Saved servers, read afresh from their JSON file on each call, and one SSH client. */
record NetActions(File servers, SshClient client) {

  /**
   * Starts the client because an unstarted SSHD client refuses to connect; the system property,
   * when set, overrides the default file.
   */
  static NetActions standard() {
    SshClient client = SshClient.setUpDefaultClient();
    client.start();
    String file = System.getProperty("user.home") + "/.brivezo/servers.json";
    return new NetActions(new File(System.getProperty("brivezo.net.servers", file)), client);
  }

  private Stream<ServerConfig> saved() throws IOException {
    return Stream.of(new ObjectMapper().readValue(servers, ServerConfig[].class));
  }

  List<String> serversList() throws IOException {
    return saved().map(ServerConfig::displayName).toList();
  }

  ServerConfig server(String reference) throws ActionException, IOException {
    // The match on name is exact and case-sensitive; among duplicate names the first entry in the
    // file wins.
    return saved().filter(config -> config.name().equals(reference)).findFirst()
        .orElseThrow(() -> new ActionException("No server saved as " + reference + "."));
  }

  /** Signs in with the saved password, else with the keys in {@code ~/.ssh}. */
  NetConnection connect(ServerConfig config) throws IOException {
    ClientSession session =
        client.connect(config.user(), config.host(), config.port()).verify().getSession();
    if (config.password() != null) {
      session.addPasswordIdentity(config.password());
    }
    session.auth().verify();
    return new NetConnection(session);
  }

  /**
   * With home /home/u, "/srv" stays as it is, "" and "~" give /home/u, and "~/src" and "src" both
   * give /home/u/src; absolute paths skip the remote pwd call.
   */
  static String resolve(NetConnection connection, String folder) throws IOException {
    if (folder.startsWith("/")) {
      return folder;
    }
    String home = connection.home();
    if (folder.isEmpty() || folder.equals("~")) {
      return home;
    }
    return home + "/" + (folder.startsWith("~/") ? folder.substring(2) : folder);
  }

  static final class ActionException extends Exception {
    ActionException(String message) {
      super(message);
    }
  }
}
