package org.cyvino.plugins.techtimecore.api.util;

import com.google.common.base.Strings;

import inet.ipaddr.AddressStringException;
import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteIPHelper {

    private static Logger log = LoggerFactory.getLogger(RemoteIPHelper.class);


    private static final String X_FORWARDED_FOR = "X-Forwarded-For";

    /**
     * This method allows for fetching The End User's IP address when an end-user send a request from behind several
     * other  gateways, so long as the gateways you trust have sent a correct X-Forwarded-For header. We can't prove that
     * they have forwarded it properly so long as the forwarded is still in the chain, but if the last address in the
     * chain is not forwarded, we can trust it's the most recent sender.
     * @param request The request to parse to get the remote IP
     */
    @Nonnull
    public static String getRemoteIPTrustingForwards(final HttpServletRequest request) throws InvalidIPException {
        return getRemoteIp(request, Collections.emptyList(), true);
    }

    /**
     * This method allows for safely fetching The End User's IP address when an end-user send a request from behind several
     * other  gateways (this only works for a single chain of gateways, if there is a fork in the gateway
     * the chaining of headers is unreliable);
     * However it is possible to reconstruct the chain of IP address in a repeatable way.
     * If the application takes this chain and rebuilds it, and all forwarding IP's are in the trusted list,
     * then we can be reasonably sure the 'first' IP (the one used in packet headers)
     * is the original IP address of the end-user making the requests
     * */
   @Nonnull
    public static String getRemoteIPUsingTrustedList(final HttpServletRequest request,
                                                     @Nonnull final List<IPAddress> trustedIps) throws InvalidIPException {
        return getRemoteIp(request, trustedIps, false);
    }


    public static List<IPAddress> parseTrustedIpList(@Nonnull final List<String> inputList) throws InvalidIPException {
        log.debug("Parsing IP address range list");
        Objects.requireNonNull(inputList, "Input list must not be null for trusted ip list");
        final List<IPAddress> result = new ArrayList<>(inputList.size());
        for (String rawInput : inputList) {
            final IPAddressString parsed = new IPAddressString(rawInput);
            if (!parsed.isValid()) {
                throw new InvalidIPException("Invalid IP address string: " + rawInput);
            }
            final IPAddress address = parsed.getAddress();
            if (address == null) {
                throw new InvalidIPException("IP address string could not be correctly parsed: " + rawInput);
            }
            result.add(address);
        }
        return result;
    }





    public static boolean validateIsIpInRange(final String remoteIP, final List<AtlassianIpRange> storedRanges) {
        if (Strings.isNullOrEmpty(remoteIP)) {
            return false;
        }

        final Optional<IPAddress> remoteAddress = validIpAddress(remoteIP);
        if (!remoteAddress.isPresent()) {
            return false;
        }

        for (AtlassianIpRange atlassianIpRange : storedRanges) {
            final Optional<IPAddress> atlassianAddressCidr = validIpAddress(atlassianIpRange.cidr);
            if (atlassianAddressCidr.isPresent() && isIPinIPRange(remoteAddress.get(), atlassianAddressCidr.get())) {
                log.debug("{} ip found in range : {}", remoteIP, atlassianIpRange.toString());
                return true;
            }
        }
        return false;
    }


    private static Optional<IPAddress> validIpAddress(final String ipString) {
        final IPAddressString remoteAddressString = new IPAddressString(ipString);
        try {
            return Optional.ofNullable(remoteAddressString.toAddress());
        } catch (AddressStringException e) {
            return Optional.empty();
        }
    }

    private static boolean isIPinIPRange(final IPAddress ipForCheck, final IPAddress cidr) {
        return cidr.contains(ipForCheck);
    }



    @Nonnull
    private static String getRemoteIp(final HttpServletRequest request, @Nonnull final List<IPAddress> trustedIpRanges,
                                      final boolean trustAllForwards) throws InvalidIPException {
        log.debug("Getting remote ip from request");
        Objects.requireNonNull(trustedIpRanges, "Trusted IPs List must not be null");
        final List<String> ipChain = getIpOrderUntrusted(request);
        if (ipChain.size() == 0) {
            throw new IllegalArgumentException("Request without remote address");
        }
        final int length = ipChain.size();
        IPAddressString addressString = null;

        if (trustAllForwards) {
            final HostName hostName = new HostName(ipChain.get(length -1));
            addressString = new IPAddressString(hostName.getHost());
            if (!addressString.isValid()) {
                throw new InvalidIPException("Remote IP address is not valid: " + ipChain.get(length -1));
            }
            log.debug("All forwarded addresses are trusted, finding last ip in chain: {}", addressString);
            return addressString.toString();
        }

        log.debug("Checking chain of forwarded addresses");
        for (String ip : ipChain) {
            log.debug("Checking ip: {} against trusted ranges", ip);
            final HostName hostName = new HostName(ip);
            addressString = new IPAddressString(hostName.getHost());
            if (!addressString.isValid()) {
                throw new InvalidIPException("Remote IP address is not valid: " + ip);
            }


            boolean trusted = false;
            for (IPAddress trustedRange : trustedIpRanges) {
                if (trustedRange.contains(addressString .getAddress())) {
                    log.debug("Found trusted range: {} for ip: {} ", trustedRange, ip);
                    trusted = true;
                    break;
                }
            }

            if (!trusted) {
                log.debug("Found first untrusted ip: {}", addressString);
                return addressString.toString();
            }
        }
        log.debug("Found only trusted IP's returning last address in chain: {}", addressString);
        return addressString.toString();
    }



    @Nonnull
    private static List<String> getIpOrderUntrusted(final HttpServletRequest request) {
        final List<String> result = new ArrayList<>();


        final String firstIp = request.getRemoteAddr();
        log.debug("First remote address for request: {}", firstIp);
        if (Strings.isNullOrEmpty(firstIp)) {
            // Not likely
            return result;
        }
        result.add(firstIp);

        final String xForwardedValue = request.getHeader(X_FORWARDED_FOR);
        log.debug("Value of X-Forwarded-For: {}", xForwardedValue);

        if (Strings.isNullOrEmpty(xForwardedValue)) {
            return result;
        }

        if (!xForwardedValue.contains(",")) {
            result.add(xForwardedValue);
            return result;
        }

        // Forwarded addresses are added from the most recent hop back to the original client
        final String[] split = xForwardedValue.split(",");
        for (int i = split.length - 1; i >= 0; i--) {
            final String current = split[i];
            if (!Strings.isNullOrEmpty(current)) {
                result.add(current.trim());
            }
        }

        return result;
    }
}
