package dev.brivezo.plugin.core.panel.net.ssh;

/** A saved SSH server; {@code password} is null when its keys sign in. */
public record ServerConfig(String name, String host, int port, String user, String password) {

  public String displayName() {
    return name;
  }
}
