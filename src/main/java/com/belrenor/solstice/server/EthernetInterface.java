/*
 * Controls the eth0 interface: turning it on or off, reading and writing its address, prefix
 * length, gateway and DNS servers, and switching between DHCP and static settings. The getters and
 * the higher-level setters first call initialize, which looks up the system "ethernet" service and
 * finds its enable and configuration methods by reflection. When a method is found and the call
 * succeeds, settings are read or written through the IpConfiguration wrapper. Otherwise the code
 * falls back to shell commands (ifconfig, ip route, ndc, getprop, netcfg, setprop) run through
 * ServerDisplay. initialize also starts, at most once, a repeating ethernet network request whose
 * callback broadcasts an availability intent.
 */
package com.belrenor.solstice.server;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EthernetInterface
{
    /**
     * Matches a dotted quad whose four parts are each 0–255, such as 192.168.1.10. With
     * String.matches it checks a whole input string; with Matcher.find it pulls the first address
     * out of command output.
     */
    private static final String IPADDRESS_PATTERN =
            "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    private static final String ETH0 = "eth0";

    /**
     * Filled by initialize; while it is null, every caller takes its shell path.
     */
    private static Object mEthernetService = null;
    /**
     * These three are found by name among the service's public methods. Each stays null if the
     * service lacks that method, and callers check for null before invoking.
     */
    private static Method setEnabled = null;
    private static Method getConfiguration = null;
    private static Method setConfiguration = null;
    /**
     * Keeps the repeating network request to a single start even though the service lookup around
     * it can run again.
     */
    private static boolean mNetworkRequested = false;

    protected static void initialize()
    {
        Context context = ServerDisplay.getAppContext();
        // Runs only while no service has been found, so the lookup is not repeated after success.
        // The network request below is made once.
        if (mEthernetService == null && context != null)
        {
            mEthernetService = context.getSystemService("ethernet");
            if (mEthernetService != null)
            {
                Log.d("EthernetInterface", "Found ethernet service");
                try
                {
                    Method[] methods = mEthernetService.getClass().getMethods();

                    for (Method m : methods)
                    {
                        // Either name is accepted; if the service has both, the one met later in
                        // getMethods order is kept.
                        if (m.getName().equals("setEnabled") ||
                                m.getName().equals("setEthernetEnabled"))
                        {
                            setEnabled = m;
                        }

                        if (m.getName().equals("getConfiguration"))
                        {
                            getConfiguration = m;
                        } else if (m.getName().equals("setConfiguration"))
                        {
                            setConfiguration = m;
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // NetworkRequest and requestNetwork need API 21, so older releases never get the
            // availability broadcast.
            if (Build.VERSION.SDK_INT >= 21 && !mNetworkRequested)
            {
                mNetworkRequested = true;
                // Broadcast ethernet availability through a custom intent
                final ConnectivityManager connManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
                requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
                final NetworkRequest request = requestBuilder.build();
                final Timer requestTimer = new Timer();
                final ConnectivityManager.NetworkCallback networkCallback =
                        new ConnectivityManager.NetworkCallback()
                {
                    @Override
                    public void onAvailable(Network network)
                    {
                        // Cancelling the timer ends the 10-second re-requests once a network
                        // appears; the callback itself stays registered.
                        requestTimer.cancel();
                        Intent intent = new Intent();
                        // The extras mimic a connectivity broadcast, marking connectivity as
                        // present with the ethernet type, but under the WifiQuery action rather
                        // than the system one.
                        intent.setAction(WifiQuery.ETHERNET_AVAILABLE_ACTION);
                        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_ETHERNET);
                        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connManager.getNetworkInfo(network));
                        ServerDisplay.getAppContext().sendBroadcast(intent);
                    }
                };
                // Re-request the ethernet network every 10 seconds until it becomes available. The
                // callback's earlier request is released first, as a callback is registered once.
                requestTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            connManager.unregisterNetworkCallback(networkCallback);
                        }
                        catch (IllegalArgumentException e)
                        {
                            // not registered yet
                        }
                        connManager.requestNetwork(request, networkCallback);
                    }
                }, 0, 10000);
            }
        }
    }

    /**
     * True only when setConfiguration was found; getConfiguration is not checked here.
     */
    static boolean isEthernetManagerConfigAvailable()
    {
        initialize();
        return (setConfiguration != null);
    }

    static void EnableEthernet(boolean enable)
    {
        // The MAC reset runs only when bringing the interface up and only if ServerDisplay reports
        // one is needed; disabling skips it.
        if (enable && ServerDisplay.needMACReset(ETH0))
        {
            ServerDisplay.resetMACAddress(ETH0);
        }

        initialize();
        if (setEnabled != null)
        {
            try
            {
                Log.d("EthernetInterface", "Using EthernetManager to enable/disable ethernet");
                // Success returns at once; any exception from the reflective call falls through to
                // the ifconfig command below.
                setEnabled.invoke(mEthernetService, enable);
                Log.d("EthernetInterface", "Success");
                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        String command = "ifconfig eth0 " + (enable ? "up" : "down");
        String retValue = ServerDisplay.runShellCommand(command);
        Log.d("Ethernet", "complete: " + retValue);
    }

    static void SetStaticIP(String ipAddr)
    {
        // Set static IP via ifconfig
        if (ipAddr == null || !ipAddr.matches(IPADDRESS_PATTERN))
        {
            return;
        }
        String command = "ifconfig eth0 " + ipAddr;
        String retValue = ServerDisplay.runShellCommand(command);
        Log.d("Ethernet", "complete: " + retValue);
    }

    static String GetStaticIP()
    {
        initialize();
        if (getConfiguration != null) {
            try {
                Object configuration = getConfiguration.invoke(mEthernetService);
                IpConfiguration ipConfig = new IpConfiguration(configuration);
                InetAddress iaddress = ipConfig.getStaticIpConfig().ipAddress;
                // Under the API path, a config with no static address gives an empty string, while
                // the shell path below gives null when nothing matches.
                return (iaddress != null) ? iaddress.getHostAddress() : "";
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        String command = "ifconfig eth0";
        String retValue = ServerDisplay.runShellCommand(command);
        Pattern pattern = Pattern.compile("ip (.*) mask");
        Matcher matcher = pattern.matcher(retValue);
        if (matcher.find())
        {
            return matcher.group(1);
        }
        return null;
    }

    static void SetPrefixLength(int prefixLength)
    {
        // Sets the top prefixLength bits: for 24, 0xffffffff << 8 is 0xffffff00, and the bytes
        // below turn it into 255.255.255.0.
        int mask = 0xffffffff << (32 - prefixLength);
        // The high byte is taken with an unsigned shift and the other bytes are masked with 0xff,
        // giving the address bytes in network (big-endian) order.
        byte[] b = new byte[] {(byte)(mask >>> 24), (byte)((mask >> 16) & 0xff), (byte)((mask >> 8) & 0xff),
                (byte)(mask & 0xff) };
        try
        {
            String subnetMask = InetAddress.getByAddress(b).getHostAddress();
            String command = "ifconfig eth0 netmask " + subnetMask;
            String retValue = ServerDisplay.runShellCommand(command);
            Log.d("Ethernet", "complete: " + retValue);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    static int GetPrefixLength()
    {
        initialize();
        if (getConfiguration != null) {
            try {
                Object configuration = getConfiguration.invoke(mEthernetService);
                IpConfiguration ipConfig = new IpConfiguration(configuration);
                return ipConfig.getStaticIpConfig().prefixLength;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        String command = "ifconfig eth0";
        String retValue = ServerDisplay.runShellCommand(command);
        Pattern pattern = Pattern.compile("mask (\\S+)");
        Matcher matcher = pattern.matcher(retValue);
        if (matcher.find())
        {
            String mask = matcher.group(1);
            try
            {
                byte[] bytes = InetAddress.getByName(mask).getAddress();
                int val = (bytes[3] & 0xFF) << 24
                        | (bytes[2] & 0xFF) << 16
                        | (bytes[1] & 0xFF) << 8
                        | (bytes[0] & 0xFF);
                return Integer.bitCount(val);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // -1 means neither the API nor the ifconfig output yielded a parseable mask.
        return -1;
    }

    static void SetGateway(String gateway)
    {
        if (!gateway.matches(IPADDRESS_PATTERN))
        {
            return;
        }
        // The default route is rewritten only when the requested gateway differs from the current
        // one; a current value of null or an empty string counts as different.
        if (!gateway.equals(GetGateway()))
        {
            // The old default route is deleted before the new one is added through the given
            // gateway on eth0.
            String command = "ip route del default";
            String retValue = ServerDisplay.runShellCommand(command);
            Log.d("Ethernet", "complete: " + retValue);
            command = "ip route add default via " + gateway + " dev eth0";
            retValue = ServerDisplay.runShellCommand(command);
            Log.d("Ethernet", "complete: " + retValue);
        }
    }

    static String GetGateway()
    {
        initialize();
        if (getConfiguration != null) {
            try {
                Object configuration = getConfiguration.invoke(mEthernetService);
                IpConfiguration ipConfig = new IpConfiguration(configuration);
                InetAddress iaddress = ipConfig.getStaticIpConfig().gateway;
                return (iaddress != null) ? iaddress.getHostAddress() : "";
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The grep keeps only routes through a gateway on eth0, and the first dotted quad in those
        // lines is returned.
        String command = "ip route | grep \"via .* dev eth0\"";
        String ipString = ServerDisplay.runShellCommand(command);
        Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(ipString);
        if (matcher.find())
        {
            return matcher.group();
        }
        else
        {
            return null;
        }
    }

    static void SetDNS(String[] servers)
    {
        String command;
        String retValue;

        // eth0 is made the default resolver interface before its servers are set.
        command = "ndc resolver setdefaultif eth0";
        retValue = ServerDisplay.runShellCommand(command);
        Log.d("Ethernet", "complete: " + retValue);

        command = "ndc resolver setifdns eth0 \"\"";
        for (String server : servers)
        {
            // only pass plain IP addresses to the shell
            if (server == null || !server.matches(IPADDRESS_PATTERN))
            {
                continue;
            }
            command += " " + server;
        }
        retValue = ServerDisplay.runShellCommand(command);
        Log.d("Ethernet", "complete: " + retValue);
    }

    static String GetDNS(int dnsNum)
    {
        initialize();
        if (getConfiguration != null) {
            try {
                Object configuration = getConfiguration.invoke(mEthernetService);
                IpConfiguration ipConfig = new IpConfiguration(configuration);
                // An index past the end of the list throws; the exception is caught and the
                // getprop fallback is used. A null entry gives an empty string.
                InetAddress iaddress = ipConfig.getStaticIpConfig().dnses.get(dnsNum);
                return (iaddress != null) ? iaddress.getHostAddress() : "";
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        // dnsNum goes into the property name unchanged, so 1 reads net.eth0.dns1.
        String command = "getprop net." + ETH0 + ".dns" + dnsNum;
        String dnsString = ServerDisplay.runShellCommand(command);
        Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(dnsString);
        if (matcher.find())
        {
            return matcher.group();
        }
        else
        {
            return null;
        }
    }

    static void setDHCP(boolean dhcp)
    {
        initialize();

        // First, try to use EthernetManager API to enable DHCP.
        if (getConfiguration != null && setConfiguration != null && dhcp) {
            try {
                Object configuration = getConfiguration.invoke(mEthernetService);
                IpConfiguration ipConfig = new IpConfiguration(configuration);
                ipConfig.setDHCPEnabled(dhcp);
                // The original configuration object is written back rather than ipConfig, so this
                // relies on the wrapper's change landing in that object.
                setConfiguration.invoke(mEthernetService, configuration);
                return;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Otherwise, fall back to shell commands
        if (dhcp)
        {
            String command = "netcfg eth0 dhcp";
            // Enabling runs netcfg's dhcp mode on eth0 through the two-argument form of
            // runShellCommand.
            String retValue = ServerDisplay.runShellCommand(command,false);
            Log.d("Ethernet", "netcfg complete: " + retValue);
        }
        else
        {
            // Disabling stops the dhcpcd_eth0 service through init's ctl.stop property.
            String command = "setprop ctl.stop dhcpcd_eth0";
            ServerDisplay.runShellCommand(command);

            // Mark the dhcpcd service as stopped
            ServerDisplay.runShellCommand("setprop init.svc.dhcpcd_eth0 failed");
        }

    }

    static void setStaticConfig(String ipAddress, int prefixLength, String gateway,
                                String[] dnses)
    {
        // An empty address skips the whole configuration, including gateway and DNS.
        if (ipAddress.isEmpty())
        {
            return;
        }
        initialize();

        // Try to use EthernetManager API to set the static configuration.
        if (getConfiguration != null && setConfiguration != null) {
            try {
                Object configuration = getConfiguration.invoke(mEthernetService);
                IpConfiguration ipConfig = new IpConfiguration(configuration);
                ipConfig.setDHCPEnabled(false);
                IpConfiguration.StaticIpConfig staticIpConfig = ipConfig.getStaticIpConfig();
                staticIpConfig.ipAddress = InetAddress.getByName(ipAddress);
                staticIpConfig.prefixLength = prefixLength;
                // An empty gateway string means none and empty DNS strings are skipped. If
                // getByName throws for any value, the exception is caught and the shell fallback
                // runs.
                staticIpConfig.gateway = gateway.isEmpty() ? null : InetAddress.getByName(gateway);
                // The DNS list is replaced rather than appended to, so servers from the previous
                // configuration are dropped.
                staticIpConfig.dnses = new ArrayList<>();
                for (String dns : dnses)
                {
                    if (!dns.isEmpty())
                    {
                        staticIpConfig.dnses.add(InetAddress.getByName(dns));
                    }
                }
                ipConfig.setStaticIpConfig(staticIpConfig);
                setConfiguration.invoke(mEthernetService, configuration);
                return;

            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Otherwise, try setting all of the component values individually
        SetStaticIP(ipAddress);

        SetPrefixLength(prefixLength);

        SetGateway(gateway);

        SetDNS(dnses);
    }
}
