/*
 * Wraps a platform IP configuration object through reflection so callers can read and switch
 * between DHCP and static addressing without compile-time access to those classes. The first
 * constructor call loads the platform class and caches its four accessor methods in static fields
 * that every instance shares. Each later accessor call invokes a cached method on the wrapped
 * object. StaticIpConfig holds address, prefix length, gateway and DNS servers as plain fields,
 * and it converts to and from the platform static configuration object by reading and writing that
 * object's fields. Failures are printed and swallowed, so callers get defaults or nulls instead of
 * exceptions.
 */
package com.belrenor.solstice.server;

import android.net.LinkAddress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helper for android.net.IpConfiguration
 */
public class IpConfiguration {

	/**
	 * Filled once by the first constructor; if the class cannot be loaded these stay null and each
	 * accessor below takes its fallback path.
	 */
	static Class<?> ipConfigClass = null;
	static Method getIpAssignment = null;
	static Method setIpAssignment = null;
	static Method getStaticIpConfiguration = null;
	static Method setStaticIpConfiguration = null;

	public static class StaticIpConfig {
		public StaticIpConfig() {
		}

		/**
		 * An empty gateway becomes null and an empty second DNS is skipped, while the first DNS is
		 * added unconditionally; if a lookup throws, the fields after it keep their defaults.
		 */
		public StaticIpConfig(String ip, String gateway, int prefixLength,
				String dns1, String dns2) {
			try {
				ipAddress = InetAddress.getByName(ip);
				this.gateway = gateway.isEmpty() ? null : InetAddress.getByName(gateway);
				this.prefixLength = prefixLength;
				dnses = new ArrayList<InetAddress>();
				dnses.add(InetAddress.getByName(dns1));
				if (!dns2.isEmpty())
					dnses.add(InetAddress.getByName(dns2));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}

		public InetAddress ipAddress;
		public int prefixLength = 0;
		public InetAddress gateway;
		public List<InetAddress> dnses;

		public void initFromObject(Object staticIpConfig) {
			if (staticIpConfig != null) {
				try {
					// Both the address and the prefix come from the stored LinkAddress; if it is
					// absent they keep their current values.
					LinkAddress linkAddr = ReflectionHelper.getField(staticIpConfig, "ipAddress", 
                        android.net.LinkAddress.class);
					if (linkAddr != null) {
						ipAddress = linkAddr.getAddress();
						prefixLength = linkAddr.getPrefixLength();
					}
					gateway = ReflectionHelper.getField(staticIpConfig, "gateway", 
                        InetAddress.class);
					// Copies the platform list, so later edits to dnses here do not change the
					// wrapped object.
					dnses = new ArrayList<>(ReflectionHelper.getField(staticIpConfig, "dnsServers", 
                        ArrayList.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public Object createStaticIpConfig() throws ClassNotFoundException,
				InstantiationException, IllegalAccessException,
				NoSuchMethodException, InvocationTargetException, NoSuchFieldException {
			Object cfg = ReflectionHelper.newInstance("android.net.StaticIpConfiguration");
			android.net.LinkAddress addr = (android.net.LinkAddress) ReflectionHelper.newInstance(
				"android.net.LinkAddress",
				new Class[] { InetAddress.class, 
					int.class }, new Object[] { ipAddress, prefixLength });

			ReflectionHelper.setField(cfg, "ipAddress", addr);
			ReflectionHelper.setField(cfg, "gateway", gateway);

			// The new object's own DNS list is reused in place: it is cleared, then filled from
			// dnses, so a null dnses leaves it empty.
			ArrayList<InetAddress> list = ReflectionHelper.getField(cfg, 
			   "dnsServers", ArrayList.class);
			list.clear();
			if (dnses != null) {
				for (InetAddress dns : dnses) {
					list.add(dns);
				}
			}

			return cfg;
		}
	}

	private Object mRealIpConfig;

	public IpConfiguration(Object ipConfig) {
		try {
			if (ipConfigClass == null) {
				ipConfigClass = Class.forName("android.net.IpConfiguration");
				Method[] methods = ipConfigClass.getMethods();
				for (Method method : methods) {
					if (method.getName().equals("getIpAssignment"))
						getIpAssignment = method;
					else if (method.getName().equals("setIpAssignment"))
						setIpAssignment = method;
					else if (method.getName().equals("getStaticIpConfiguration"))
						getStaticIpConfiguration = method;
					else if (method.getName().equals("setStaticIpConfiguration"))
						setStaticIpConfiguration = method;
				}
			}
			// Only an object of exactly the platform class is kept; any other object leaves
			// mRealIpConfig null.
			if (ipConfig.getClass().equals(ipConfigClass))
				mRealIpConfig = ipConfig;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getDHCPEnabled() {
		// Reports true when the getter is unavailable or the call fails; otherwise it is true only
		// if the current assignment equals the DHCP enum constant.
		boolean dhcpEnabled = true;
		try {
			if (getIpAssignment != null) {
				Object obj = getIpAssignment.invoke(mRealIpConfig);
				Object dhcp = ReflectionHelper.getEnumValue("android.net.IpConfiguration$IpAssignment", "DHCP");	
				dhcpEnabled = (dhcp.equals(obj));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dhcpEnabled;
	}

	public void setDHCPEnabled(boolean enable) {
		try {
			if (setIpAssignment != null) {
				Object ipAssignment = ReflectionHelper.getEnumValue("android.net.IpConfiguration$IpAssignment", 
					enable ? "DHCP" : "STATIC");
				setIpAssignment.invoke(mRealIpConfig, ipAssignment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setStaticIpConfig(StaticIpConfig config) {
		if (setStaticIpConfiguration != null) {
			try {
				setStaticIpConfiguration.invoke(mRealIpConfig, config.createStaticIpConfig());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public StaticIpConfig getStaticIpConfig() {
		StaticIpConfig config = null;
		// Returns null when the getter is missing or invoking it throws; initFromObject catches
		// its own failures, so a partly filled config can still come back.
		if (getStaticIpConfiguration != null) {
			try {
				config = new StaticIpConfig();
				config.initFromObject(getStaticIpConfiguration.invoke(mRealIpConfig));
			} catch (Exception e) {
				e.printStackTrace();
				config = null;
			}
		}
		return config;
	}
}
