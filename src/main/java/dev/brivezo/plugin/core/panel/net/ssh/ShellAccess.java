/*
 * Wraps a connection to create exec channels for single commands; channels come back unopened, so
 * the caller opens them and reads their streams.
 */
package dev.brivezo.plugin.core.panel.net.ssh;

import dev.brivezo.plugin.core.panel.net.remote.NetConnection;

import java.io.IOException;

import org.apache.sshd.client.channel.ChannelExec;

/** Runs commands on a connection's SSH session. */
public record ShellAccess(NetConnection connection) {

  public static ShellAccess require(NetConnection connection) {
    return new ShellAccess(connection);
  }

  public ChannelExec execChannel(String command) throws IOException {
    return connection.session().createExecChannel(command);
  }
}
