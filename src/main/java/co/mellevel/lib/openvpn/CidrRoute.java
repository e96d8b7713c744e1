/*
 * Converts an IPv4 address and a dotted subnet mask into the masked network address and a prefix
 * length, printed as address/prefix.
 */
package co.mellevel.lib.openvpn;

import java.util.Locale;

class CidrRoute {
    private String address;
    private int prefixLength;

    public CidrRoute(String address, String subnet) {
        String[] addrs = address.split("\\.");
        int ip = 0;
        for(String addr:addrs) {
            // Each octet is shifted in from the right; a non-numeric part makes Integer.valueOf
            // throw NumberFormatException.
            ip = (ip << 8) | (Integer.valueOf(addr)&0xff);
        }
        String[] subnets = subnet.split("\\.");
        int subnetIp = 0;
        for(String sub:subnets) {
            subnetIp = (subnetIp << 8) | (Integer.valueOf(sub)&0xff);
        }

        prefixLength = 32;
        for(int i=0;i<32;i++) {
            int bit = (subnetIp >> i)&0x1;
            if(bit == 0) {
                prefixLength--;
            } else {
                break;
            }
        }
        ip = ip & subnetIp;
        this.address = String.format(Locale.US, "%d.%d.%d.%d", (ip >> 24)&0xff,
                (ip >> 16)&0xff, (ip >> 8)&0xff, (ip)&0xff);
    }

    public String getAddress() {
        return address;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    @Override
    public String toString() {
        return getAddress() + "/" + getPrefixLength();
    }
}
