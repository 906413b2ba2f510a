/*
 * Calls EthernetInterface's static setters and getters and checks each effect in files under the
 * DEVICE_STATE folder, where net, route and prop keys are kept and a log collects the commands
 * that ran. beforeStart empties that folder so no test sees keys left by another, and state()
 * reads one key back. The remaining tests cover the IpConfiguration wrapper over the framework
 * object, and the path from a connectivity callback to the engine.
 */
package com.belrenor.solstice.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** EthernetInterface on the device-shell stand-in, whose state folder shows each change. */
public class EthernetInterfaceTest extends AppTest
{
	/**
	 * DEVICE_STATE must be set: with it unset, getenv gives null and new File(null) throws while
	 * the class initializes.
	 */
	static final File DEVICE = new File(System.getenv("DEVICE_STATE"));

	static String state(String key) throws IOException
	{
		File f = new File(DEVICE, key);
		// A missing key and an empty file both read as the empty string, and trim drops
		// surrounding whitespace such as a final newline.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())).trim() : "";
	}

	@Override
	void beforeStart() throws IOException
	{
		if (DEVICE.exists())
			try (Stream<java.nio.file.Path> s = Files.walk(DEVICE.toPath())) {
				// Reverse order puts each path after everything below it, so files are deleted
				// before their folders, because File.delete does not remove a folder that still
				// has entries.
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	@Test
	public void staticConfigGoesThroughTheShellAndReadsBack() throws IOException
	{
		EthernetInterface.setStaticConfig("192.0.2.77", 16, "192.0.2.254", new String[] { "192.0.2.8", "" });
		assertEquals("192.0.2.77", state("net/eth0/ip"));
		// A prefix of 16 sets the top 16 of the 32 mask bits, giving 255.255.0.0.
		assertEquals("255.255.0.0", state("net/eth0/mask"));
		assertEquals("192.0.2.254 eth0", state("route/default"));
		assertEquals("192.0.2.8", state("prop/net.eth0.dns1"));
		// The empty second DNS entry is stored as an empty value, and GetDNS(2) then answers null
		// rather than an empty string.
		assertEquals("", state("prop/net.eth0.dns2"));
		assertEquals("192.0.2.77", EthernetInterface.GetStaticIP());
		assertEquals(16, EthernetInterface.GetPrefixLength());
		assertEquals("192.0.2.254", EthernetInterface.GetGateway());
		assertEquals("192.0.2.8", EthernetInterface.GetDNS(1));
		assertNull(EthernetInterface.GetDNS(2));
	}

	@Test
	public void enableAndDhcp() throws Exception
	{
		EthernetInterface.EnableEthernet(false);
		assertEquals("down", state("net/eth0/state"));
		assertEquals("", state("route/default"));
		EthernetInterface.EnableEthernet(true);
		assertEquals("up", state("net/eth0/state"));
		EthernetInterface.setDHCP(true);
		// The DHCP result appears after setDHCP returns, so it is polled for up to 200 × 10 ms,
		// two seconds.
		for (int i = 0; i < 200 && !state("prop/dhcp.eth0.result").equals("ok"); i++)
			Thread.sleep(10);
		assertEquals("running", state("prop/init.svc.dhcpcd_eth0"));
		assertEquals("192.0.2.100", state("net/eth0/ip"));
		assertEquals("192.0.2.1 eth0", state("route/default"));
		EthernetInterface.setDHCP(false);
		assertEquals("failed", state("prop/init.svc.dhcpcd_eth0"));
	}

	@Test
	public void invalidOrUnchangedValuesNeverReachTheShell() throws IOException
	{
		EthernetInterface.SetStaticIP("192.0.2.300");
		EthernetInterface.SetStaticIP("192.0.2.5; reboot");
		EthernetInterface.SetStaticIP(null);
		EthernetInterface.SetGateway("gateway");
		EthernetInterface.SetGateway("192.0.2.1");
		EthernetInterface.setStaticConfig("", 8, "192.0.2.9", new String[] { "192.0.2.9" });
		// Rejected calls are an out-of-range octet, an appended command, null, a non-address, an
		// unchanged gateway, and a config with an empty address. None of them may run ifconfig
		// with an address or delete a route.
		assertFalse(state("log").contains("ifconfig eth0 1"));
		assertFalse(state("log").contains("route del"));
		EthernetInterface.SetDNS(new String[] { "192.0.2.9", "192.0.2.10; reboot", null, "192.0.2.11" });
		// Of the four DNS entries, the one with an appended command and the null are dropped,
		// leaving two in their given order.
		assertTrue(state("log").endsWith("ndc resolver setifdns eth0 \"\" 192.0.2.9 192.0.2.11"));
		assertEquals("192.0.2.11", state("prop/net.eth0.dns2"));
		EthernetInterface.SetGateway("192.0.2.2");
		assertEquals("192.0.2.2 eth0", state("route/default"));
		// Address and mask are compared with fixed values, so a rejected call that still reached
		// the interface would show here.
		assertEquals("192.0.2.10 255.255.255.0", state("net/eth0/ip") + " " + state("net/eth0/mask"));
	}

	@Test
	public void ipConfigurationReadsAndWritesTheFrameworkObject()
	{
		android.net.IpConfiguration real = new android.net.IpConfiguration();
		IpConfiguration config = new IpConfiguration(real);
		config.setDHCPEnabled(false);
		assertFalse(config.getDHCPEnabled());
		// Disabling DHCP on the wrapper sets the framework object's assignment to STATIC.
		assertEquals(android.net.IpConfiguration.IpAssignment.STATIC, real.getIpAssignment());
		config.setStaticIpConfig(new IpConfiguration.StaticIpConfig("192.0.2.5", "192.0.2.1", 24, "192.0.2.53", ""));
		assertEquals("192.0.2.5/24", real.getStaticIpConfiguration().getIpAddress().toString());
		IpConfiguration.StaticIpConfig back = config.getStaticIpConfig();
		// Read back, the addresses are InetAddress objects whose text starts with a slash, and the
		// empty second DNS is absent from the list.
		assertEquals("/192.0.2.5 24 /192.0.2.1 [/192.0.2.53]",
				back.ipAddress + " " + back.prefixLength + " " + back.gateway + " " + back.dnses);
		config.setDHCPEnabled(true);
		assertTrue(config.getDHCPEnabled());
		// A wrapper built on an object that is not a framework IpConfiguration yields no static
		// config.
		assertNull(new IpConfiguration("not one").getStaticIpConfig());
	}

	@Test
	public void ethernetAvailableReachesTheEngine() throws Exception
	{
		// The network is requested once, while no ethernet service is known.
		ReflectionHelpers.setStaticField(EthernetInterface.class, "mEthernetService", null);
		// Clearing both statics makes initialize treat the service as unknown and the network as
		// not yet requested.
		ReflectionHelpers.setStaticField(EthernetInterface.class, "mNetworkRequested", false);
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		Network network = ShadowNetwork.newInstance(7);
		cm.addNetwork(network, WifiQueryTest.network(ConnectivityManager.TYPE_ETHERNET, "Ethernet",
				NetworkInfo.State.CONNECTED));
		cm.setActiveNetworkInfo(null);
		// Counts threads with java.util.Timer's default Timer-N names, to see how many timers the
		// calls start.
		LongSupplier timers = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
		long before = timers.getAsLong();
		EthernetInterface.initialize();
		EthernetInterface.GetGateway();
		// Initializing and then reading a value start exactly one new timer thread.
		assertEquals(before + 1, timers.getAsLong());
		// The network callback is registered off the test thread, so its arrival is polled for up
		// to two seconds.
		for (int i = 0; i < 200 && cm.getNetworkCallbacks().isEmpty(); i++)
			Thread.sleep(10);
		cm.getNetworkCallbacks().iterator().next().onAvailable(network);
		ShadowLooper.idleMainLooper();
		// Idling the main looper runs what the callback queued there, so the engine records
		// exactly one ethernet change.
		assertEquals(Arrays.asList("onConnectivityUpdate type=ETHERNET id= state=CONNECTED"), engine("on"));
	}
}
