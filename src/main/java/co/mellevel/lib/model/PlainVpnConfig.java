package co.mellevel.lib.model;

/**
 * A plain OpenVPN port of a server.
 */
public class PlainVpnConfig extends ServerPort {
    public PlainVpnConfig(String host, String protocol, int port) {
        this.host = host;
        this.protocol = protocol;
        this.port = port;
    }
}
