/*
 * Both values are read once, when the class first loads; each one falls back to the loopback host
 * or port 8989 when loadServerConfig gives null.
 */
package bdme.e;

/**
 * The server the client connects to: the stored Server and Port settings, or else the stand-in
 * server on this machine. The Manual connection screen (13) changes both.
 */
final public class ServerConfig {
  public static String host = MainCanvas.loadServerConfig(1) != null ? MainCanvas.loadServerConfig(1) : "127.0.0.1";
  public static String port = MainCanvas.loadServerConfig(2) != null ? MainCanvas.loadServerConfig(2) : "8989";
}
