/*
 * Opens an interactive remote shell on a pseudo-terminal of the given size, with stderr merged
 * into stdout, and optionally types a cd as its first input before handing back both streams.
 */
package dev.brivezo.plugin.core.panel.net.ssh;

import dev.brivezo.plugin.core.panel.net.remote.NetConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.sshd.client.channel.ChannelShell;

/** An interactive shell; {@code stdout} carries its errors too. */
public record NetTerminalSession(OutputStream stdin, InputStream stdout) {

  public static NetTerminalSession open(
      NetConnection connection, String folder, int columns, int rows, boolean enterFolder)
      throws IOException {
    ChannelShell channel = connection.session().createShellChannel();
    channel.setPtyColumns(columns);
    channel.setPtyLines(rows);
    channel.setRedirectErrorStream(true);
    channel.open().verify();
    OutputStream stdin = channel.getInvertedIn();
    if (enterFolder) {
      // Each ' becomes '\'' inside single quotes, so a folder like it's reaches cd as 'it'\''s'.
      stdin.write(("cd '" + folder.replace("'", "'\\''") + "'\n").getBytes(StandardCharsets.UTF_8));
      stdin.flush();
    }
    return new NetTerminalSession(stdin, channel.getInvertedOut());
  }
}
