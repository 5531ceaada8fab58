package dev.brivezo.plugin.core.panel.net.remote;

import java.io.IOException;

import org.apache.sshd.client.session.ClientSession;

/** A signed-in SSH session. */
public record NetConnection(ClientSession session) {

  /** The remote home folder, where commands start. */
  public String home() throws IOException {
    return session.executeRemoteCommand("pwd").strip();
  }
}
