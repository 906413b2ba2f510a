/*
 * Tests the display's WifiQuery against Robolectric's Wi-Fi and connectivity shadows. It covers
 * scans and configured networks turned into JSON, connecting in each security mode, enabling
 * Wi-Fi, clearing networks and the current connection. It also checks that system broadcasts reach
 * the engine as the log lines read by engine("on"), and what the access-point calls return. Calls
 * that wait for a Wi-Fi broadcast run on a separate thread while the main looper is idled, because
 * the broadcast is delivered only when that looper runs.
 */
package com.belrenor.solstice.server;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static com.belrenor.solstice.server.WifiQuery.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WifiQueryTest extends AppTest
{
	private WifiQuery wifi;
	private Application app;
	private WifiManager manager;

	@Before
	public void setUp()
	{
		wifi = display.get().mWifiQuery;
		app = RuntimeEnvironment.getApplication();
		manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	private void send(Intent intent)
	{
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery on the main looper, so idling it makes the receivers
		// run before the assertions that follow.
		ShadowLooper.idleMainLooper();
	}

	private static ScanResult scan(String ssid, String capabilities)
	{
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = "02:00:5e:00:53:01";
		result.capabilities = capabilities;
		return result;
	}

	/** A network as the system reports it, with its type name. */
	static NetworkInfo network(int type, String name, NetworkInfo.State state)
	{
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
		// ShadowNetworkInfo.newInstance takes no type name, so the field is set by reflection to
		// make getTypeName return name.
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** The configured networks' JSON by SSID. */
	private Map<String, JSONObject> configured() throws Exception
	{
		// A LinkedHashMap keeps the order of getConfiguredNetworks, so the tests that join the
		// values into one string also check that order.
		Map<String, JSONObject> networks = new LinkedHashMap<>();
		for (String s : wifi.getConfiguredNetworks())
			networks.put(new JSONObject(s).getString("SSID"), new JSONObject(s));
		return networks;
	}

	private boolean connect(String ssid, String password, int mode, String ip)
	{
		// According to the assertion on the eap network, "me" is the identity and the final 3, 3
		// are the EAP method and Phase2. The gateway, prefix length 24 and DNS address are what
		// the static-IP assertions expect.
		return wifi.connectToWifi(ssid, "me", password, mode, ip, "192.0.2.1", 24, "192.0.2.53", "", 3, 3);
	}

	@Test
	public void scanGivesEachNetworkWithTheModeOfItsCapabilities() throws Exception
	{
		// Expected modes: [ESS] gives 0, [WEP][WPA-PSK] gives 1 (WEP wins over the PSK tag),
		// [WPA2-PSK-CCMP][EAP] gives 2, and [WPA2-EAP-CCMP] gives 4. The quotes around "open" are
		// stripped in the output.
		shadowOf(manager).setScanResults(Arrays.asList(scan("\"open\"", "[ESS]"), scan("wep", "[WEP][WPA-PSK]"),
				scan("psk", "[WPA2-PSK-CCMP][EAP]"), scan("eap", "[WPA2-EAP-CCMP]")));
		// The engine scans from its own thread; the scan-done broadcast arrives on the main looper.
		FutureTask<String[]> scan = new FutureTask<>(wifi::scanForNetworks);
		new Thread(scan).start();
		while (!scan.isDone())
			ShadowLooper.idleMainLooper();
		StringBuilder found = new StringBuilder();
		for (String s : scan.get())
			found.append(new JSONObject(s).getString("SSID")).append(new JSONObject(s).getInt("mode")).append(' ');
		assertEquals("open0 wep1 psk2 eap4 ", found.toString());

		manager.setWifiEnabled(false);
		Settings.Global.putInt(app.getContentResolver(), "wifi_scan_always_enabled", 0);
		// With Wi-Fi off and scan-always disabled no scan can run, so the result is null, not an
		// empty array.
		assertNull(wifi.scanForNetworks());
	}

	@Test
	public void configuredNetworksGiveModeByPriorityAndKeyLists() throws Exception
	{
		// One configuration is reused. Each addNetwork sees the key set as it stands at that
		// moment, and the drop after it removes the highest key type. So eap has PSK, WPA2 and
		// EAP, giving 4; wpa2 has PSK and WPA2, giving 3; wpa has only PSK, giving 2; wep has
		// none, giving 1 from its WEP key. The final drop of bit 0 comes after the last add.
		WifiConfiguration c = new WifiConfiguration();
		c.wepKeys[0] = "\"k\"";
		c.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
		c.allowedKeyManagement.set(WPA2_PSK);
		c.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
		String[] ssids = { "eap", "wpa2", "wpa", "wep" };
		int[] drop = { KeyMgmt.WPA_EAP, WPA2_PSK, KeyMgmt.WPA_PSK, 0 };
		for (int i = 0; i < 4; i++) {
			c.SSID = ssids[i];
			manager.addNetwork(c);
			c.allowedKeyManagement.clear(drop[i]);
		}
		Map<String, JSONObject> networks = configured();
		String modes = "";
		for (JSONObject n : networks.values())
			modes += n.getInt("SecurityMode");
		assertEquals("4321", modes);
		JSONObject eap = networks.get("eap");
		assertEquals("[\"WPA_PSK\",\"WPA_EAP\",\"WPA2_PSK\"]", eap.getJSONArray("KeyMgmt").toString());
		// All four WEP slots are listed, with null for empty ones, and the key keeps its quotes.
		assertEquals("[\"\\\"k\\\"\",null,null,null]", eap.getJSONArray("WEPKeys").toString());
		assertEquals("DHCP", eap.getString("IPsettings"));

		wifi.enableWifi(false);
		// Once Wi-Fi is off, the configured list is null.
		assertNull(wifi.getConfiguredNetworks());
	}

	@Test
	public void connectStoresEachModeReusesBySsidAndSetsStaticIp() throws Exception
	{
		// An empty SSID is refused.
		assertFalse(connect("", "", WIFI_SECURITY_OPEN, null));
		assertTrue(connect("open", "", WIFI_SECURITY_OPEN, null));
		// The ten-digit key is stored as given, while "secret" on the next line is wrapped in
		// quotes (see the WEPKeys assertions below).
		assertTrue(connect("wep", "0123456789", WIFI_SECURITY_WEP, null));
		assertTrue(connect("wepa", "secret", WIFI_SECURITY_WEP, null));
		assertTrue(connect("wpa", "old", WIFI_SECURITY_WPA, null));
		assertTrue(connect("wpa2", "pass", WIFI_SECURITY_WPA2, "192.0.2.50"));
		// An empty IP, like null, leaves the network on DHCP; only wpa2's address gives STATIC.
		assertTrue(connect("eap", "pw", WIFI_SECURITY_EAP, ""));
		// Connecting to an SSID that is already stored replaces its PSK and adds no second entry.
		// wpa stays in its first place with PSK "new".
		assertTrue(connect("wpa", "new", WIFI_SECURITY_WPA, null));
		// The configuration stores the SSID quoted, while the JSON gives it unquoted.
		assertEquals("\"open\"", manager.getConfiguredNetworks().get(0).SSID);

		Map<String, JSONObject> networks = configured();
		String summary = "";
		for (JSONObject n : networks.values())
			summary += n.getString("SSID") + n.getInt("SecurityMode") + n.getString("IPsettings") + " ";
		assertEquals("open0DHCP wep1DHCP wepa1DHCP wpa2DHCP wpa23STATIC eap4DHCP ", summary);
		assertEquals("0123456789", networks.get("wep").getJSONArray("WEPKeys").get(0));
		assertEquals("\"secret\"", networks.get("wepa").getJSONArray("WEPKeys").get(0));
		assertEquals("\"new\"", networks.get("wpa").getString("PSK"));
		JSONObject wpa2 = networks.get("wpa2");
		assertEquals("\"pass\" 192.0.2.50 24 192.0.2.1 [\"192.0.2.53\"]", wpa2.getString("PSK") + " "
				+ wpa2.getString("StaticIP") + " " + wpa2.getInt("PrefixLength") + " "
				+ wpa2.getString("Gateway") + " " + wpa2.getJSONArray("DNS"));
		JSONObject eap = networks.get("eap");
		assertEquals("me pw 3 3", eap.getString("Identity") + " " + eap.getString("Password") + " "
				+ eap.getInt("EAP") + " " + eap.getInt("Phase2"));
	}

	@Test
	public void enableClearAndCurrentConnection() throws Exception
	{
		assertTrue(wifi.enableWifi(false));
		assertFalse(wifi.isWifiEnabled());
		assertTrue(wifi.enableWifi(true));
		assertTrue(wifi.isWifiEnabled());
		manager.addNetwork(new WifiConfiguration());
		manager.addNetwork(new WifiConfiguration());
		assertTrue(wifi.clearWifis());
		assertTrue(manager.getConfiguredNetworks().isEmpty());

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.42"));
		shadowOf(manager).setConnectionInfo(info);
		// Until the supplicant state is COMPLETED, the SSID is empty and the address is 0.
		assertEquals("", wifi.getCurrentSSID());
		assertEquals(0, wifi.getCurrentIpAddress());
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		assertEquals("home", wifi.getCurrentSSID());
		assertEquals(0xc000022a, wifi.getCurrentIpAddress());
	}

	@Test
	public void stateAndConnectivityBroadcastsReachTheEngine()
	{
		// 3 and 2 are WIFI_STATE_ENABLED and WIFI_STATE_ENABLING.
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, 3)
				.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, 2));
		NetworkInfo wlan = network(ConnectivityManager.TYPE_WIFI, "wifi", NetworkInfo.State.CONNECTED);
		shadowOf(wlan).setExtraInfo("\"home\"");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The engine gets both the network from the broadcast extra (WIFI, with the quotes
		// stripped from "home") and the active one (ETHERNET, DISCONNECTED). With no active
		// network, every field comes out empty.
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, "Ethernet", NetworkInfo.State.DISCONNECTED));
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wlan));
		shadowOf(cm).setActiveNetworkInfo(null);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertEquals(Arrays.asList("onWifiStateChange state=3 prevState=2",
				"onConnectivityUpdate type=WIFI id=home state=CONNECTED",
				"onConnectivityUpdate type=ETHERNET id= state=DISCONNECTED",
				"onConnectivityUpdate type= id= state="), engine("on"));
	}

	@Test
	public void accessPointCallsEndInTheirFallbacksAndItsStateStillReachesTheEngine()
	{
		// Enabling the access point fails and leaves Wi-Fi off; its state reads FAILED, there is
		// no config, and the config string is empty.
		assertFalse(wifi.enableWifiAP(true));
		assertFalse(wifi.isWifiEnabled());
		assertEquals(WifiManager.WIFI_AP_STATE_FAILED, wifi.getWifiAPState());
		assertFalse(wifi.isWifiAPEnabled());
		assertNull(wifi.getWifiAPConfig());
		assertEquals("", wifi.getWifiAPConfigString());
		assertTrue(wifi.setWifiAPConfig("ap", "secret", WIFI_SECURITY_WPA2));
		assertEquals("ap", manager.getWifiApConfiguration().SSID);

		// AP states 13 and 12 reach the engine as 3 and 2, while 1 and 0 pass through unchanged.
		for (int[] s : new int[][] { { 13, 12 }, { 1, 0 } })
			send(new Intent(WIFI_AP_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_AP_STATE, s[0])
					.putExtra(EXTRA_PREVIOUS_WIFI_AP_STATE, s[1]));
		assertEquals(Arrays.asList("onWifiApStateChange state=3 prevState=2", "onWifiApStateChange state=1 prevState=0"),
				engine("on"));
	}

	/** Runs the call on an engine thread, as the engine does; fails if it takes more than 20 s. */
	private static boolean within20s(Callable<Boolean> call) throws Exception
	{
		FutureTask<Boolean> task = new FutureTask<>(call);
		Thread t = new Thread(task);
		// A daemon thread, so a call that never returns does not keep the JVM alive. get with a
		// timeout throws TimeoutException, which fails the test.
		t.setDaemon(true);
		t.start();
		return task.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void enableAndConnectEndWhenTheWifiStateNeverComes() throws Exception
	{
		// No broadcast ends an unknown state.
		shadowOf(manager).setWifiState(WifiManager.WIFI_STATE_UNKNOWN);
		// With no broadcast ever arriving, enableWifi still returns true within the time limit.
		assertTrue(within20s(() -> wifi.enableWifi(true)));
		assertTrue(wifi.isWifiEnabled());
		// Wi-Fi refuses to come on: the network is still stored.
		manager.setWifiEnabled(false);
		// Wi-Fi can no longer be switched, so it stays off. connect's result is not checked; only
		// the stored network is.
		shadowOf(manager).setWifiModifiable(false);
		within20s(() -> connect("home", "secret", WIFI_SECURITY_WPA2, null));
		assertFalse(wifi.isWifiEnabled());
		assertEquals("\"home\"", manager.getConfiguredNetworks().get(0).SSID);
	}
}
