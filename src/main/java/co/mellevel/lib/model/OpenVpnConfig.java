package co.mellevel.lib.model;

import android.text.TextUtils;

/**
 * An obfuscated OpenVPN port of a server: its packets are XORed with the obscure key.
 */
public class OpenVpnConfig extends ServerPort {
    public int controlChannelMtu;

    public OpenVpnConfig(String obscureKey, int controlChannelMtu, String host, String protocol, int port) {
        this.key = TextUtils.isEmpty(obscureKey) ? null : obscureKey;
        this.controlChannelMtu = controlChannelMtu;
        this.host = host;
        this.protocol = protocol;
        this.port = port;
    }
}
