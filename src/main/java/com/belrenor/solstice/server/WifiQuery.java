/*
 * Wraps the Wi-Fi and connectivity services for a server: scanning, listing saved networks as
 * JSON, connecting with an optional static IP, and running a soft access point through WifiManager
 * members looked up by reflection. The constructor resolves the access-point constants and methods
 * into static fields, then registers one receiver for scan, Wi-Fi state, access-point state,
 * connectivity and a custom ethernet action. Blocking calls wait on two monitor objects that the
 * receiver notifies, each wait capped at 10 seconds. State changes are passed on to native
 * callbacks. Static IP settings are read and written through ReflectionHelper, with one branch
 * below API 21 and one from 21 on.
 */
package com.belrenor.solstice.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.JsonWriter;
import android.util.Log;

import com.belrenor.solstice.server.IpConfiguration.StaticIpConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WifiQuery {
	/**
	 * Used to get both system services and to register the receiver; finalize unregisters the
	 * receiver through it.
	 */
	private Context mContext;
	private WifiManager mWifiManager;
	private ConnectivityManager mConnService;
	/**
	 * Monitor that enableWifi and connectToWifi wait on; the receiver calls notify on it only when
	 * the Wi-Fi state reaches ENABLED or DISABLED.
	 */
	private Object mWifiStateChangedSignal = new Object();
	/**
	 * Monitor that scanForNetworks waits on; the receiver calls notifyAll on it when scan results
	 * arrive.
	 */
	private Object mWifiScanDoneSignal = new Object();
	private WifiReceiver mWifiReceiver;
	
	/**
	 * Static, so it is shared by every instance; filled by reflection in the constructor and left
	 * null if the lookup throws first.
	 */
	public static String EXTRA_WIFI_AP_STATE;
    public static String EXTRA_PREVIOUS_WIFI_AP_STATE;
    /**
     * Null means the lookup has not succeeded yet, so each new instance retries it; once it is
     * set, later instances skip the whole lookup block, including the Method fields.
     */
    public static String WIFI_AP_STATE_CHANGED_ACTION = null; 
    /**
     * The receiver handles this custom action the same way as CONNECTIVITY_ACTION.
     */
    public final static String ETHERNET_AVAILABLE_ACTION = "com.belrenor.solstice.server.ethernetAvailable";
    
    /**
     * These stay 0 until the reflective lookup fills them, so before that the access-point state
     * checks compare against 0.
     */
    public static int WIFI_AP_STATE_DISABLING;
    public static int WIFI_AP_STATE_DISABLED;
    public static int WIFI_AP_STATE_ENABLING;
    public static int WIFI_AP_STATE_ENABLED;
    public static int WIFI_AP_STATE_FAILED;

	/*
	WIFI Security Modes
	*/
	public final static int 
		WIFI_SECURITY_OPEN = 0,
		WIFI_SECURITY_WEP = 1,
		WIFI_SECURITY_WPA = 2,
		WIFI_SECURITY_WPA2 = 3,
		WIFI_SECURITY_EAP = 4;
		
	/**
	 * Used as a bit index into allowedKeyManagement, both when building a WPA2 config and when
	 * detecting WPA2 in wifiConfigToJSON.
	 */
	public static final int WPA2_PSK = 4;
	/**
	 * Interface name passed to the MAC reset helpers and to toLinkProperties when reading static
	 * IP settings.
	 */
	private static final String WLAN0 = "wlan0";
	
	public WifiQuery(Context context)
	{
		mContext = context;
		// The Wi-Fi manager's runtime class is used for the reflective lookups below, so fields
		// and methods of that class are found as well.
		mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		
		// The static fields are filled only once per process; the first instance that finds the
		// action string sets them for all others.
		if (WIFI_AP_STATE_CHANGED_ACTION == null) {
			//Look up the Access Point constants and methods by reflection
			Class<? extends WifiManager> wmclass = mWifiManager.getClass();
	    	try {
	        	// get(null) reads a public static field; a missing field throws, and the catch
	        	// below leaves the remaining fields at their defaults.
	        	WIFI_AP_STATE_CHANGED_ACTION = (String) wmclass.getField("WIFI_AP_STATE_CHANGED_ACTION").get(null);
	        	EXTRA_WIFI_AP_STATE = (String) wmclass.getField("EXTRA_WIFI_AP_STATE").get(null);
	        	EXTRA_PREVIOUS_WIFI_AP_STATE = (String) wmclass.getField("EXTRA_PREVIOUS_WIFI_AP_STATE").get(null);

	        	WIFI_AP_STATE_DISABLING = wmclass.getField("WIFI_AP_STATE_DISABLING").getInt(null);
	        	WIFI_AP_STATE_DISABLED = wmclass.getField("WIFI_AP_STATE_DISABLED").getInt(null);
	        	WIFI_AP_STATE_ENABLING = wmclass.getField("WIFI_AP_STATE_ENABLING").getInt(null);
	        	WIFI_AP_STATE_ENABLED = wmclass.getField("WIFI_AP_STATE_ENABLED").getInt(null);
	        	WIFI_AP_STATE_FAILED = wmclass.getField("WIFI_AP_STATE_FAILED").getInt(null);
	        	
	        	// If these stay null, invoke throws inside the access-point methods, which then
	        	// fall back to false, WIFI_AP_STATE_FAILED or null.
	        	setWifiApConfiguration = wmclass.getMethod("setWifiApConfiguration", android.net.wifi.WifiConfiguration.class);
	        	setWifiApEnabled = wmclass.getMethod("setWifiApEnabled", android.net.wifi.WifiConfiguration.class, Boolean.TYPE);
				getWifiApState = wmclass.getMethod("getWifiApState");
				getWifiApConfiguration = wmclass.getMethod("getWifiApConfiguration");
	    	} catch (Exception e) {
	        	Log.d("WifiQuery", "Failed to initialize Access Point related constants");
	        	e.printStackTrace();
	    	}
		}
		
		//Install Broadcast receivers
		mWifiReceiver = new WifiReceiver();
		// One receiver instance gets several filters; onReceive tells the broadcasts apart by
		// their action.
		mContext.registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		mContext.registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		// The access-point filter is registered only when the action string was found, since an
		// IntentFilter needs a real action.
		if (WIFI_AP_STATE_CHANGED_ACTION != null)
			mContext.registerReceiver(mWifiReceiver, new IntentFilter(WIFI_AP_STATE_CHANGED_ACTION));
		
		mConnService = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mContext.registerReceiver( mWifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The ethernet action uses the same receiver branch as connectivity changes.
		mContext.registerReceiver( mWifiReceiver, new IntentFilter(ETHERNET_AVAILABLE_ACTION));
	}

	/**
	 * Returns one JSON string per scan result, or null when scanning is impossible or startScan
	 * returns false.
	 */
	public String[] scanForNetworks()
	{
		boolean enabled = false;
		// isScanAlwaysAvailable exists only from API 18, so older devices rely on Wi-Fi being on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			enabled = mWifiManager.isScanAlwaysAvailable();
		
		if(mWifiManager.isWifiEnabled() || enabled)
		{
			// The lock is taken before startScan, so the receiver's notifyAll cannot fire between
			// starting the scan and waiting; the receiver blocks on this monitor until wait
			// releases it.
			synchronized(mWifiScanDoneSignal) {
				if( mWifiManager.startScan() )
				{
					try {
						// After a notify or a 10-second timeout the results are read either way;
						// on timeout they are whatever getScanResults holds at that moment.
						mWifiScanDoneSignal.wait(10000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					List<ScanResult> scanList = mWifiManager.getScanResults();
					// If converting one result throws, its slot stays null while the others are
					// still filled.
					String[] results = new String[scanList.size()];
					for(int i=0; i<scanList.size(); i++)
					{
						try {
							results[i] = scanResultToJSON(scanList.get(i));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return results;
				}
			}
		}
		return null;
	}
	
	/*
	Convert the ScanResult obtained from the Wifi driver into a JSON string.
	*/

	private static String scanResultToJSON(ScanResult scanResult) throws IOException
	{
		StringWriter stringWriter = new StringWriter();
		JsonWriter writer = new JsonWriter(stringWriter);
		writer.beginObject();
		{
			writer.name("BSSID").value(scanResult.BSSID);
			// Strips one leading and one trailing quote, so "\"Home\"" becomes Home; quotes inside
			// the name stay.
			String ssid = scanResult.SSID.replaceAll("^\"|\"$","");
			writer.name("SSID").value(ssid);
			
			// The first match wins in the order WEP, PSK, EAP, so "[WPA2-PSK-CCMP][ESS]" gives
			// WIFI_SECURITY_WPA; this path never yields WIFI_SECURITY_WPA2.
			int mode = WIFI_SECURITY_OPEN;
			if(scanResult.capabilities.contains("WEP"))
				mode = WIFI_SECURITY_WEP;
			else if(scanResult.capabilities.contains("PSK"))
				mode = WIFI_SECURITY_WPA;
			else if(scanResult.capabilities.contains("EAP"))
				mode = WIFI_SECURITY_EAP;
			
			writer.name("mode").value(mode);
			writer.name("frequency").value(scanResult.frequency);
			writer.name("level").value(scanResult.level);
			writer.name("timestamp").value(scanResult.timestamp);
		}
		writer.endObject();
		writer.close();

		return stringWriter.toString();
	}
	
	/**
	 * Unregisters the receiver only when the object is finalized; nothing else in this class
	 * unregisters it.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		mContext.unregisterReceiver(mWifiReceiver);
		super.finalize();
	}
	
	/**
	 * Any exception inside, including a null config, is caught and turns the whole result into "",
	 * so callers see an empty string rather than an exception.
	 */
	private static String wifiConfigToJSON(WifiConfiguration config) throws IOException
	{
			try{ 
				StringWriter stringWriter = new StringWriter();
				JsonWriter writer = new JsonWriter(stringWriter);
				writer.beginObject();
				{
					// The status number is used directly as an index into the status name table.
					writer.name("Status").value(WifiConfiguration.Status.strings[config.status]);
					writer.name("ID").value(config.networkId);
					String ssid = config.SSID.replaceAll("^\"|\"$","");
					writer.name("SSID").value(ssid);				
					writer.name("BSSID").value(config.BSSID);
					writer.name("Priority").value(config.priority);
					
					//Determine if this wifi config is using WPA based on the allowed key management
					boolean wpa = config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) || 
						config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || 
						config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X);
					// WPA2 is detected only through the WPA2_PSK bit that generateWifiConfig sets.
					boolean wpa2 = config.allowedKeyManagement.get(WPA2_PSK);
					boolean eap = config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP);
					boolean wep = config.wepKeys[0] != null;
					
					//How can both be set at once??
					if(wpa && wep)
						Log.d("wifiConfigToJSON", "Wifi Config seems to support WPA and WEP");
										
					// The mode is chosen in the order EAP, WPA2, WPA, WEP, OPEN. For example, bits
					// WPA_PSK and WPA_EAP give WIFI_SECURITY_EAP, and WPA_PSK alone gives
					// WIFI_SECURITY_WPA. An IEEE8021X bit without WPA_EAP gives WIFI_SECURITY_WPA.
					int mode = eap ? WIFI_SECURITY_EAP : (wpa2 ? WIFI_SECURITY_WPA2 : (wpa ? WIFI_SECURITY_WPA : (wep ? WIFI_SECURITY_WEP : WIFI_SECURITY_OPEN)));
					writer.name("SecurityMode").value(mode);
					
					// Each bit set is written as a list of names for its set bits; an index beyond
					// the name table is written as "??".
					writer.name("KeyMgmt").beginArray();
					for(int i=0; i<config.allowedKeyManagement.size(); i++)
					{
						if(config.allowedKeyManagement.get(i))
						{
							if(i < KeyMgmt.strings.length)
								writer.value(KeyMgmt.strings[i]);
							else
								writer.value("??");
						}
					}
					writer.endArray();
					writer.name("Protocols").beginArray();
					for(int i=0; i<config.allowedProtocols.size(); i++)
					{
						if(config.allowedProtocols.get(i))
						{
							if(i < Protocol.strings.length)
								writer.value(Protocol.strings[i]);
							else
								writer.value("??");
						}
					}
					writer.endArray();
					writer.name("AuthAlgorithms").beginArray();
					for(int i=0; i<config.allowedAuthAlgorithms.size(); i++)
					{
						if(config.allowedAuthAlgorithms.get(i))
						{
							if(i < AuthAlgorithm.strings.length)
								writer.value(AuthAlgorithm.strings[i]);
							else
								writer.value("??");
						}
					}
					writer.endArray();
					writer.name("PairwiseCiphers").beginArray();
					for(int i=0; i<config.allowedPairwiseCiphers.size(); i++)
					{
						if(config.allowedPairwiseCiphers.get(i))
						{
							if(i < PairwiseCipher.strings.length)
								writer.value(PairwiseCipher.strings[i]);
							else
								writer.value("??");
						}
					}
					writer.endArray();
					writer.name("GroupCiphers").beginArray();
					for(int i=0; i<config.allowedGroupCiphers.size(); i++)
					{
						if(config.allowedGroupCiphers.get(i))
						{
							if(i < GroupCipher.strings.length)
								writer.value(GroupCipher.strings[i]);
							else
								writer.value("??");
						}
					}
					writer.endArray();
					// JsonWriter writes a null string as JSON null, so unset keys appear as null
					// rather than being left out.
					writer.name("PSK").value(config.preSharedKey);
					writer.name("WEPKeys").beginArray();
					for(int i=0; i<config.wepKeys.length; i++)
					{
						writer.value(config.wepKeys[i]);
					}
					writer.endArray();
					writer.name("WEPIndex").value(config.wepTxKeyIndex);
					
					if(config.enterpriseConfig != null)
					{
						writer.name("Identity").value(config.enterpriseConfig.getIdentity());
						writer.name("Password").value(config.enterpriseConfig.getPassword());
						// Adds one to the stored EAP method, the reverse of the minus one in
						// generateWifiConfig, so an input of 2 is stored as 1 and reported as 2.
						writer.name("EAP").value(config.enterpriseConfig.getEapMethod() + 1);
						writer.name("Phase2").value(config.enterpriseConfig.getPhase2Method());
					}
					
					//Checks if this is a static IP config
					StaticIpConfig staticIpConfig = getStaticIpConfig(config);
					writer.name("IPsettings").value(staticIpConfig == null ? "DHCP" : "STATIC");
					// A static config without a link address writes STATIC but none of the address
					// fields.
					if(staticIpConfig != null && staticIpConfig.ipAddress != null)
					{
						writer.name("StaticIP").value(staticIpConfig.ipAddress.getHostAddress());
						writer.name("PrefixLength").value(staticIpConfig.prefixLength);
						writer.name("Gateway").value(staticIpConfig.gateway == null ? null : staticIpConfig.gateway.getHostAddress());
						
						writer.name("DNS").beginArray();
						for (int i = 0; i < staticIpConfig.dnses.size(); i++) {
							writer.value(staticIpConfig.dnses.get(i).getHostAddress());
						}
						writer.endArray();
					}
				}
				writer.endObject();
				writer.close();
				return stringWriter.toString();
			}catch(Exception e){e.printStackTrace(); return "";}
	}
	
	/**
	 * Returns null when Wi-Fi is neither enabled nor enabling, or when the service returns no
	 * list; an entry may be "" if its conversion failed.
	 */
	public String[] getConfiguredNetworks()
	{
		String[] networks = null;
		if(mWifiManager.isWifiEnabled())
		{
			List<WifiConfiguration> wifiConfigs = mWifiManager.getConfiguredNetworks();
			if(wifiConfigs != null)
			{
				networks = new String[wifiConfigs.size()];
				for(int i=0; i<wifiConfigs.size(); i++)
				{
					try {
						networks[i] = wifiConfigToJSON(wifiConfigs.get(i));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.d("WifiQuery", "mWifiManager.getConfiguredNetworks returned null");
			}
		}
		else
			Log.d("WifiQuery", "Wifi is not enabled, getConfiguredNetworks returning null");
		
		return networks;
	}
	
	/**
	 * When enabling, turns the access point off, waits for the client side to settle at DISABLED,
	 * resets the MAC if needed, then turns Wi-Fi on and waits for ENABLED. Disabling just calls
	 * setWifiEnabled(false) without waiting.
	 */
	public boolean enableWifi(boolean enable)
	{
		Log.d("Wifi", "Enable Wifi: " + enable);
		if(enable)
		{
			enableWifiAP(false);
			if( !isWifiEnabled() )
			{
				// Wi-Fi is off but not yet fully disabled, so this blocks until the receiver signals
				// ENABLED or DISABLED, or for at most 10 seconds. The state is read under the
				// monitor, so the receiver's notify cannot come between the check and the wait.
				synchronized(mWifiStateChangedSignal)
				{
					if( mWifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
					{
						try {
							mWifiStateChangedSignal.wait(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				// The MAC reset runs while the client interface is still off, before
				// setWifiEnabled turns it back on.
				if( ServerDisplay.needMACReset(WLAN0) )
					ServerDisplay.resetMACAddress(WLAN0);
			}
		}
		
		boolean ret = mWifiManager.setWifiEnabled(enable);
		if(enable)
		{
			synchronized(mWifiStateChangedSignal)
			{
				// Re-reads the state after each wake or 10-second timeout and exits only when it
				// reads ENABLED, or at once if setWifiEnabled returned false.
				while( ret && mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
				{
					try {
						mWifiStateChangedSignal.wait(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * ENABLING counts as enabled, so callers may proceed before the interface is fully up.
	 */
	public boolean isWifiEnabled()
	{
		int wifiState = mWifiManager.getWifiState();

		return wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING;
	}
	
	/**
	 * Turns Wi-Fi on first because the configured list is requested from the service below. It
	 * removes every saved network and returns false if any removal failed.
	 */
	public boolean clearWifis()
	{
		if( !isWifiEnabled() )
			enableWifi(true);
		
		boolean retVal = true;
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		// Null when Wi-Fi could not be enabled: nothing was cleared.
		if(configs == null)
			return false;
		// The results are ANDed, so one failed removal makes the result false while the loop still
		// tries the rest; an empty list returns true.
		for(WifiConfiguration config : configs)
			retVal &= mWifiManager.removeNetwork(config.networkId);
			
		// Persists the removals.
		mWifiManager.saveConfiguration();
		return retVal;
	}
	
	/**
	 * Connects to ssid: builds or reuses a saved config, returns early if already connected with
	 * the same IP settings, applies the static IP or DHCP, then adds or updates the network and
	 * enables it. Returns the result of enableNetwork.
	 */
	public boolean connectToWifi(String ssid, String identity, String password, int mode, String staticIpAddr, String gateway, int prefixLength, 
									String dns1, String dns2, int eap, int phase)
	{
		// An empty SSID returns false without touching Wi-Fi; a null ssid throws
		// NullPointerException here.
		if(ssid.equals(""))
			return false;
		
		enableWifiAP(false);
		enableWifi(true);
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// Saved configs hold the SSID in quotes, so the quoted form is needed for the match below.
		wifiConfig.SSID = "\"" + ssid + "\"";
		
		//See if we already have an existing configured network with the given SSID
		List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();

		 // Null when Wi-Fi could not be enabled: no stored config is reused.
		 if( networks != null )
		 for( WifiConfiguration existingConfig : networks )
		 {
		     // Reusing the saved config keeps its networkId, so the later step updates it instead
		     // of adding a duplicate.
		     if(existingConfig.SSID.equals(wifiConfig.SSID))
	     	{
		    	 wifiConfig = existingConfig;
		    	 break;
	     	}
		 }	
		 // hidden is true, so the SSID and passwords are written in quotes.
		 wifiConfig = generateWifiConfig( wifiConfig, ssid, identity, password, mode, eap, phase, true);
		
		//Set static IP configuration
		StaticIpConfig staticConfig = null;
		// Only a non-empty address makes the network static; otherwise staticConfig stays null and
		// DHCP is applied below.
		if(staticIpAddr != null && !staticIpAddr.isEmpty())
		{
			staticConfig = new StaticIpConfig(staticIpAddr, gateway, prefixLength, dns1, dns2);
		}
		
		
		//If we are already connected to this SSID, just check to see if we need to change static IP settings
		if( getCurrentSSID().equals(ssid) )
		{
			networks = mWifiManager.getConfiguredNetworks();
			int currentID = mWifiManager.getConnectionInfo().getNetworkId();
			for( WifiConfiguration existingConfig : networks )
			{
			    if(existingConfig.networkId == currentID)
		    	{
		    		//Check to see if wifi settings are the same
		    		try {
		    			StaticIpConfig currentStaticConfig = getStaticIpConfig(existingConfig);
		    			// If both sides are DHCP or have equal address, gateway, prefix and DNS
		    			// set, the call returns true without changing anything.
		    			if(staticConfig == null && currentStaticConfig == null)
		    				return true;
			    		else if(staticConfig != null && currentStaticConfig != null && 
	    								staticConfig.ipAddress.equals( currentStaticConfig.ipAddress ) && 
										staticConfig.gateway.equals(currentStaticConfig.gateway) &&
										staticConfig.prefixLength == currentStaticConfig.prefixLength &&
										staticConfig.dnses.size() == currentStaticConfig.dnses.size() &&
										currentStaticConfig.dnses.containsAll(staticConfig.dnses))
			    			return true;
		    			
					} catch (Exception e) {
						e.printStackTrace();
					}
		    		
		    		break;
		    	}
			}
		}
		
		// A null staticConfig switches the config to DHCP.
		setStaticIpConfig(wifiConfig, staticConfig);
		
		//Configure this network
		synchronized(mWifiStateChangedSignal)
		{
			// Waits at most 10 seconds, as Wi-Fi may never come on.
			if( !isWifiEnabled() )
			{
				try {
					mWifiStateChangedSignal.wait(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		int netID;
		// A networkId of -1 is the WifiConfiguration default for a network the service does not
		// know yet, so it is added; a known network is disabled, then updated.
		if(wifiConfig.networkId == -1) {
			netID = mWifiManager.addNetwork(wifiConfig);
		}
		else {
			mWifiManager.disableNetwork(wifiConfig.networkId);
			netID = mWifiManager.updateNetwork(wifiConfig);
		}
		// Persists the added or updated network before connecting.
		mWifiManager.saveConfiguration();
		
		// Passing true asks the service to disable the other saved networks while connecting to
		// this one.
		return mWifiManager.enableNetwork(netID, true);
	}
	
	/* 
		Generates a WifiConfiguration object for a given network with SSID `ssid`.
		`password` is the wifi password for the network, may be null if `mode` is WIFI_SECURITY_OPEN
		`identity` is for EAP connections, the username/identity.
	*/
	private static WifiConfiguration generateWifiConfig(WifiConfiguration config,  String SSID, String identity, String password, int mode, int eap, int phase, boolean hidden)
	{
		String quote = "";
		if(hidden)
			quote = "\"";
		
		config.SSID = quote + SSID + quote;
		config.hiddenSSID = true;
		
		if(mode == WIFI_SECURITY_WPA || mode == WIFI_SECURITY_WPA2)
		{   
        	// A password of UNKNOWN_PASS leaves the stored key unchanged, so a caller can update
        	// other settings without resending the secret.
        	if(!password.equals(UNKNOWN_PASS))
        		config.preSharedKey = quote + password + quote;
        	
        	if(mode == WIFI_SECURITY_WPA) {
        		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        	}
        	if(mode == WIFI_SECURITY_WPA2) {
        		// For example, a reused config that was WPA and is now WPA2 ends up with both
        		// WPA_PSK and WPA2_PSK bits, and wifiConfigToJSON then reports WPA2.
        		config.allowedKeyManagement.set(WPA2_PSK);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        	}
        }
        else if(mode == WIFI_SECURITY_EAP)
        {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        	config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.enterpriseConfig = new WifiEnterpriseConfig();
            // Stores the EAP method minus one; wifiConfigToJSON adds the one back.
            config.enterpriseConfig.setEapMethod(eap - 1);
            config.enterpriseConfig.setPhase2Method(phase);
            config.enterpriseConfig.setIdentity( identity );
            if(!password.equals(UNKNOWN_PASS))
            	config.enterpriseConfig.setPassword( password );
        }
        else if(mode == WIFI_SECURITY_WEP)
        {
            //WEP Security Mode
            if(!password.equals(UNKNOWN_PASS))
            {
            	//Hex keys of 10, 26 or 58 digits are stored as they are, any other key is quoted as an ASCII key.
            	
            	if( (password.length() == 10 || password.length() == 26 || password.length() == 58) && password.matches( "[0-9A-Fa-f]*" ) )
            		config.wepKeys[0] = password;
            	else
            		config.wepKeys[0] = "\"" + password + "\"";
            }
            // The key is written to slot 0, so slot 0 is also chosen for sending.
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        }
        else if(mode == WIFI_SECURITY_OPEN)
        {
        	config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
		return config;
	}
	
	/**
	 * Returns the client SSID only when the supplicant reports COMPLETED, else the access point's
	 * SSID when it is on, else "". Quotes are stripped in every case.
	 */
	public String getCurrentSSID()
	{
		String ssid = "";
		
		if( isWifiEnabled() )
		{
			WifiInfo info = mWifiManager.getConnectionInfo();
			if(info != null && info.getSupplicantState().equals(SupplicantState.COMPLETED))
				ssid = info.getSSID();
		}
		else if( isWifiAPEnabled() )
		{
			WifiConfiguration config = getWifiAPConfig();
			if(config != null)
				ssid = config.SSID;
		}
		
		//Remove quotes from the SSID
		ssid = ssid.replaceAll("^\"|\"$", "");
		
		return ssid;
	}
	public int getCurrentIpAddress(){
		int ipAddr = 0;
		if( isWifiEnabled() )
		{
			WifiInfo info = mWifiManager.getConnectionInfo();
			if(info != null && info.getSupplicantState().equals(SupplicantState.COMPLETED))
				ipAddr = info.getIpAddress();
		}
		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
		    ipAddr = Integer.reverseBytes(ipAddr);
		}

		// BigInteger gives the shortest two's-complement bytes, so 0 yields a single byte, which
		// getByAddress rejects, and the catch logs it.
		byte[] ipByteArray = BigInteger.valueOf(ipAddr).toByteArray();

		String ipAddressString;
		try {
		    ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
		} catch (UnknownHostException ex) {
		    Log.e("WIFIIP", "Unable to get host address.");
		    ipAddressString = null;
		}

		// Returns the int after any byte reversal, not the string form.
		return ipAddr;
	}
	
	/**
	 * Implemented in native code and called from the receiver with the state values read from the
	 * broadcast.
	 */
	private native void onWifiStateChange(int state, int prevState);
	private native void onWifiApStateChange(int state, int prevState);
	private native void onConnectivityUpdate(String type, String id, String state);
	
	/**
	 * Hidden WifiManager methods resolved once in the constructor and shared by all instances.
	 */
	private static Method getWifiApState;
	private static Method getWifiApConfiguration;
	private static Method setWifiApConfiguration;
	private static Method setWifiApEnabled;
	
	/**
	 * Passes the current access-point config back to setWifiApEnabled, so enabling reuses the
	 * stored settings. Client Wi-Fi is turned off only when the AP goes from off to on. Returns
	 * false if reflection fails.
	 */
	public boolean enableWifiAP(boolean enable)
	{
		Log.d("Wifi", "Enable Wifi AP: " + enable);
		WifiConfiguration config = getWifiAPConfig();
		if(enable && !isWifiAPEnabled()) //turn off wifi client if enabling AP
		{
			mWifiManager.setWifiEnabled(false);
			if( ServerDisplay.needMACReset(WLAN0) )
				ServerDisplay.resetMACAddress(WLAN0);
		}
		
		boolean ret = false;
		try {
			ret = (Boolean)setWifiApEnabled.invoke(mWifiManager, config, enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public int getWifiAPState()
	{
		// Reports WIFI_AP_STATE_FAILED when the call cannot be made.
		int ret = WIFI_AP_STATE_FAILED;
		try {
			ret = (Integer)getWifiApState.invoke(mWifiManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
		
	}

	/**
	 * ENABLING counts as enabled, like isWifiEnabled.
	 */
	public boolean isWifiAPEnabled()
	{
		int state = getWifiAPState();
		return state == WIFI_AP_STATE_ENABLED || state == WIFI_AP_STATE_ENABLING;
	}
	
	public WifiConfiguration getWifiAPConfig()
	{
		try {
			return (WifiConfiguration)getWifiApConfiguration.invoke(mWifiManager);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A null access-point config makes wifiConfigToJSON fail inside its own catch, so the result
	 * is "".
	 */
	public String getWifiAPConfigString()
	{
		try {
			return wifiConfigToJSON( getWifiAPConfig() );
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	//Set the WifiAP settings.  If the AP is currently up we will turn it off, change the settings, and then re-enable it.
	public boolean setWifiAPConfig(String ssid, String password, int security)
	{
		//Create a wifi config object for the requested settings
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// hidden is false here, so the SSID and key stay unquoted, which the comparison below
		// relies on.
		wifiConfig = generateWifiConfig( wifiConfig, ssid, "", password, security, -1, 0, false );
		
		//Only turn the AP off and on if settings change
		boolean reEnable = false;
		boolean ret = false;
		try {
			//Check to see if we have a different SSID, Password, or Security Mode
			if(isWifiAPEnabled()){
				// If this returns null, reading its SSID throws, and the outer catch returns false
				// without applying the new settings.
				WifiConfiguration current = getWifiAPConfig();
				// The unquoted input is compared with the stored SSID, which is also unquoted
				// because the config is built with hidden false. The security mode is compared
				// through the allowed key management.
				if( current.SSID.equals(ssid) && current.allowedKeyManagement.equals(wifiConfig.allowedKeyManagement) &&
					((security != WIFI_SECURITY_WEP && TextUtils.equals(current.preSharedKey, password)) || (security == WIFI_SECURITY_WEP && TextUtils.equals(current.wepKeys[0], password))) )
					return true;
				// The AP is restarted after the change only if it was running before.
				reEnable = true;
				ret = enableWifiAP(false); //Shutoff the AP for now
			}

			// The config is stored even when the AP is off, so it is used the next time the AP is
			// enabled.
			ret = (Boolean)setWifiApConfiguration.invoke(mWifiManager, wifiConfig);
			if(reEnable)
				ret = enableWifiAP(true); //Re-enable the AP
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	
	/**
	 * Registered without a handler, so onReceive runs on the main thread; it wakes waiting threads
	 * and forwards state to the native callbacks.
	 */
	private class WifiReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if( intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) )
			{
				synchronized(mWifiScanDoneSignal) {
					//Fire the mWifiScanDoneSignal
					mWifiScanDoneSignal.notifyAll(); 
				}
			}
			else if( intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION) )
			{
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				int prevState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				synchronized(mWifiStateChangedSignal)
				{
					// Only final states wake a waiter; ENABLING and DISABLING do not. notify wakes
					// a single waiting thread.
					if( state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED)
						mWifiStateChangedSignal.notify(); //Wake any thread that was waiting for the wifi to finish enabling or disabling
				}
				Log.d("onWifiStateChange", "state: " + state + " prevState: " + prevState);
				// Called after the monitor is released, so the native side does not run while
				// holding the lock.
				onWifiStateChange(state, prevState);
			}
			else if( intent.getAction().equals(WIFI_AP_STATE_CHANGED_ACTION) )
			{
				int state = intent.getIntExtra(EXTRA_WIFI_AP_STATE, WIFI_AP_STATE_FAILED);
				int prevState = intent.getIntExtra(EXTRA_PREVIOUS_WIFI_AP_STATE, WIFI_AP_STATE_FAILED);
				// State values of 10 or more are shifted down by 10, and prevState by the same
				// amount, so 13 and 12 become 3 and 2.
				if(state >= 10)
				{
					state -= 10;
					prevState -= 10;
				}
				
				Log.d("onWifiApStateChange", "state: " + state + " prevState: " + prevState);
				onWifiApStateChange(state, prevState);
			}
			else if( intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equals(ETHERNET_AVAILABLE_ACTION) )
			{
				NetworkInfo conninfo = mConnService.getActiveNetworkInfo();
				NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if(info != null)
				{
					Log.d("onConnectivityUpdate", "IntentType: " + info.getTypeName() + " Info: " + info.getExtraInfo() + " State: " + info.getState());
				}

				// The default of 0 is used when the extra is absent; this value feeds only the
				// logging.
				int intentNetType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
				NetworkInfo typeInfo = mConnService.getNetworkInfo( intentNetType );
				if(typeInfo != null)
				{
					Log.d("onConnectivityUpdate", "TypeType: " + typeInfo.getTypeName() + " Info: " + typeInfo.getExtraInfo() + " State: " + typeInfo.getState());
				}
				
				String intentReason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
				boolean failOver = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
				boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				String intentExtraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
				NetworkInfo other = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
				
				Log.d("onConnectivityUpdate", "EXTRA_NETWORK_TYPE: " + intentNetType + " EXTRA_REASON: " + intentReason + " EXTRA_IS_FAILOVER: " + 
						failOver + " EXTRA_NO_CONNECTIVITY: " + noConnection + " EXTRA_EXTRA_INFO: " + intentExtraInfo);
				
				if(other != null)
				{
					Log.d("onConnectivityUpdate", "OtherType: " + other.getTypeName() + " Info: " + other.getExtraInfo() + " State: " + other.getState());
				}

				// Up to two callbacks are made, one for the broadcast's network and one for the
				// active network; type names are upper-cased and quotes are stripped from the
				// extra info.
				if(info != null)
				{
					String id = info.getExtraInfo();
					Log.d("onConnectivityUpdate", "Type: " + info.getTypeName());
					onConnectivityUpdate(info.getTypeName().toUpperCase(), id != null ? id.replaceAll("^\"|\"$", "") : "", info.getState().toString());
				}
				if(conninfo != null)
				{
					String connId = conninfo.getExtraInfo();
					Log.d("onConnectivityUpdate", "Type: " + conninfo.getTypeName() + " Info: " + connId + " State: " + conninfo.getState());
					onConnectivityUpdate(conninfo.getTypeName().toUpperCase(), connId != null ? connId.replaceAll("^\"|\"$", "") : "", conninfo.getState().toString());
				}
				// With neither network known, the native side gets three empty strings.
				if(info == null && conninfo == null)
				{
					Log.d("onConnectivityUpdate", "Type: null");
					onConnectivityUpdate("", "", "");
				}
												
			}
		}
	}
	
	
	
	/**
	 * Sentinel password meaning keep the stored key; generateWifiConfig compares against it.
	 */
	private static final String UNKNOWN_PASS = "<unknown>";
	/**
	 * Writes the IP mode into the config through ReflectionHelper: below API 21 it sets the
	 * ipAssignment field and a built LinkProperties, from 21 it calls setIpAssignment and
	 * setStaticIpConfiguration. Any failure is printed and swallowed, which can leave the config
	 * partly set.
	 */
	public static void setStaticIpConfig(WifiConfiguration wifiConf, StaticIpConfig ipConfig) 
	{
		try {
			if(Build.VERSION.SDK_INT < 21)
			{
				// The enum constant is given by name, DHCP when ipConfig is null and STATIC
				// otherwise.
				ReflectionHelper.setEnumField(wifiConf, "ipAssignment", (ipConfig == null) ? "DHCP" : "STATIC");
				if(ipConfig != null)
				{
					// If the LinkProperties instance cannot be created, only the assignment is
					// changed.
					Object linkProperties = ReflectionHelper.newInstance("android.net.LinkProperties");
					if(linkProperties != null)
					{
						Object laddr = ReflectionHelper.newInstance("android.net.LinkAddress", 
								new Class[]{ InetAddress.class, int.class }, 
								new Object[]{ ipConfig.ipAddress, ipConfig.prefixLength });
						
						ReflectionHelper.callMethod(linkProperties, "addLinkAddress", new String[]{ "android.net.LinkAddress" }, new Object[]{ laddr });
						Object routeInfo = ReflectionHelper.newInstance("android.net.RouteInfo", 
								new Class[]{ InetAddress.class }, 
								new Object[]{ ipConfig.gateway });

						ReflectionHelper.callMethod(linkProperties, "addRoute", new String[]{ "android.net.RouteInfo" }, new Object[]{ routeInfo });
						// Each DNS server in the list is added in order.
						for (InetAddress dns : ipConfig.dnses)
							ReflectionHelper.callMethod(linkProperties, "addDns", new String[]{ "java.net.InetAddress" }, new Object[]{ dns });
						
						ReflectionHelper.setField(wifiConf, "linkProperties", linkProperties);
					}
				}
			}
			else
			{
				//For Android 5.0+
				Object ipAssignment = ReflectionHelper.getEnumValue("android.net.IpConfiguration$IpAssignment", 
						(ipConfig == null) ? "DHCP" : "STATIC");
				ReflectionHelper.callMethod(wifiConf, "setIpAssignment", 
						new String[]{ "android.net.IpConfiguration$IpAssignment" }, new Object[]{ ipAssignment });
				
				if(ipConfig != null)
				{
					// The object built by StaticIpConfig is passed as is to
					// setStaticIpConfiguration.
					Object staticIpConf = ipConfig.createStaticIpConfig();
					
					ReflectionHelper.callMethod(wifiConf, "setStaticIpConfiguration", 
							new String[]{ "android.net.StaticIpConfiguration" }, new Object[]{ staticIpConf });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns null for DHCP or when no link properties are stored, otherwise the first link
	 * address with its prefix, a gateway and the DNS list. Reflection errors reach the caller, and
	 * both callers catch them.
	 */
	private static StaticIpConfig getStaticIpConfig(WifiConfiguration wifiConf) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException
	{
		StaticIpConfig ipConfig = new StaticIpConfig();
		if(Build.VERSION.SDK_INT < 21)
		{	
			Object ipAssignment = ReflectionHelper.getEnumValue("android.net.wifi.WifiConfiguration$IpAssignment", "DHCP");
			Object currentIpAssignment = ReflectionHelper.getField(wifiConf, "ipAssignment");
			// Compares with the DHCP constant, so any other assignment is treated as static.
			if(currentIpAssignment.equals(ipAssignment))
				return null; //We are using DHCP, not static IP
			
			Object linkProperties = ReflectionHelper.getField(wifiConf, "linkProperties");
			if(linkProperties == null)
				return null;
			
			// Only the first link address is used; an empty collection leaves ipAddress null.
			Collection<Object> linkAddresses = (Collection<Object>)ReflectionHelper.callMethod(linkProperties, "getLinkAddresses", Collection.class);
			if( !linkAddresses.isEmpty() ){
				Object linkAddress = linkAddresses.iterator().next();
				ipConfig.ipAddress = (InetAddress) ReflectionHelper.callMethod(linkAddress, "getAddress");
				ipConfig.prefixLength = (Integer) ReflectionHelper.callMethod(linkAddress, "getNetworkPrefixLength");
			}
			
			// Below API 21 the gateway comes from the first route only.
			Collection<Object> routes = (Collection<Object>) ReflectionHelper.callMethod(linkProperties, "getRoutes", Collection.class);
			if( !routes.isEmpty() )
				ipConfig.gateway = (InetAddress) ReflectionHelper.callMethod(routes.iterator().next(), "getGateway");

			Collection<InetAddress> dnss =  (Collection<InetAddress>)ReflectionHelper.callMethod(linkProperties, "getDnses", Collection.class);
			// The DNS collection is copied into a new list.
			ipConfig.dnses = new ArrayList<InetAddress>(dnss);
		}
		else
		{
			//For Android 5.0+
			

			Object ipAssignment = ReflectionHelper.getEnumValue("android.net.IpConfiguration$IpAssignment", "DHCP");
			Object currentIpAssignment = ReflectionHelper.callMethod(wifiConf, "getIpAssignment");
			if(currentIpAssignment.equals(ipAssignment))
				return null; //We are using DHCP, not static IP
				
			Object staticIpConf = ReflectionHelper.callMethod(wifiConf, "getStaticIpConfiguration");
			if(staticIpConf == null)
				return null;
			
			// toLinkProperties is given the interface name WLAN0.
			LinkProperties linkProperties = (LinkProperties)ReflectionHelper.callMethod(staticIpConf, "toLinkProperties", 
					new String[]{ "java.lang.String" }, new Object[]{ WLAN0 });
			
			if(linkProperties == null)
				return null;
			
			List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
			if( !linkAddresses.isEmpty() ) {
				LinkAddress linkAddress = linkAddresses.iterator().next();
				ipConfig.ipAddress = linkAddress.getAddress();
				ipConfig.prefixLength = linkAddress.getPrefixLength();
			}
			
			List<RouteInfo> routes = linkProperties.getRoutes();
			for(RouteInfo route : routes)
			{
				//Keep the last route whose gateway is not the wildcard address
				if( !route.getGateway().isAnyLocalAddress() )
					ipConfig.gateway = route.getGateway();
			}

			// The DNS list is taken directly from the link properties, without a copy.
			ipConfig.dnses = linkProperties.getDnsServers();
		}
		return ipConfig;
	}
}
