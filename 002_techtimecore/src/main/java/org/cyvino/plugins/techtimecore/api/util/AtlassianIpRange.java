/*
 * Holds one IP range as four strings, with no parsing or checking at construction.
 */
package org.cyvino.plugins.techtimecore.api.util;

public class AtlassianIpRange {

    String network;
    String mask_len;
    /**
     * Only cidr is read by RemoteIPHelper.validateIsIpInRange, through this package-private field;
     * an entry whose cidr does not parse is skipped there.
     */
    String cidr;
    String mask;

    public AtlassianIpRange(String network, String mask_len, String cidr, String mask) {
        this.network = network;
        this.mask_len = mask_len;
        this.cidr = cidr;
        this.mask = mask;
    }

    public String getNetwork() {
        return network;
    }

    public String getMaskLength() {
        return mask_len;
    }

    public String getCidr() {
        return cidr;
    }

    public String getMask() {
        return mask;
    }

    @Override
    public String toString() {
        return "AtlassianIpRange{" +
                "network='" + network + '\'' +
                ", mask_len='" + mask_len + '\'' +
                ", cidr='" + cidr + '\'' +
                ", mask='" + mask + '\'' +
                '}';
    }
}
