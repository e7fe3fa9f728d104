// Device stand-in for Robolectric: VpnService.Builder's String overloads fail there
// (InetAddress.parseNumericAddress) and establish() gives null. This shadow takes numeric
// addresses and hands them to the framework's InetAddress overloads, and establish() gives a real
// open fd, the read end of a pipe, and describes the interface it was asked for in lastInterface.
package devicestubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Each establish() overwrites the static lastInterface with that builder's address, route and dns
 * calls in order; other settings go unrecorded.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static volatile String lastInterface;

    @RealObject
    private VpnService.Builder realBuilder;
    private final StringBuilder description = new StringBuilder();

    private static InetAddress numeric(String address) throws UnknownHostException {
        if (!address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        return InetAddress.getByName(address);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        description.append("address ").append(address).append('/').append(prefixLength).append(' ');
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        description.append("route ").append(address).append('/').append(prefixLength).append(' ');
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        description.append("dns ").append(address).append(' ');
        return realBuilder.addDnsServer(numeric(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // Reads of the returned fd end at once, unlike a device's VPN fd, which waits for packets.
        pipe[1].close();
        lastInterface = description.toString().trim();
        return pipe[0];
    }
}
