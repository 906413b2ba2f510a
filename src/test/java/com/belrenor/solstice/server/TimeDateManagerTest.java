/*
 * Tests the TimeDateManager of the running display. The time-zone list is checked as JSON: unique
 * ids, offsets that never fall, 38 zones, and labels in the requested language. The auto date-time
 * flag and the zone are each set and read back. Setting the clock is checked through the alarm
 * manager's service, which is swapped for a proxy that records the time it is given.
 */
package com.belrenor.solstice.server;

import android.app.IAlarmManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.*;

public class TimeDateManagerTest extends AppTest
{
	private TimeDateManager time;
	/**
	 * Taken when the test object is built, before any test changes it, because TimeZone.setDefault
	 * affects the whole JVM and would otherwise carry over into later tests.
	 */
	private final TimeZone defaultZone = TimeZone.getDefault();

	@Before
	public void setUp()
	{
		time = display.get().mTimeDateManager;
	}

	@After
	public void tearDown()
	{
		TimeZone.setDefault(defaultZone);
	}

	/** id to name of each zone, checking that every zone comes once and offsets never fall. */
	private Map<String, String> zones(String lang) throws Exception
	{
		Map<String, String> names = new HashMap<>();
		int last = Integer.MIN_VALUE;
		for (String s : time.getAvailableTimeZones(lang)) {
			JSONObject zone = new JSONObject(s);
			// put returns the previous value for the key, so null proves this id was not seen
			// before.
			assertNull(names.put(zone.getString("id"), zone.getString("name")));
			// last starts at Integer.MIN_VALUE, so the first zone always passes.
			assertTrue(zone.getInt("offset") >= last);
			last = zone.getInt("offset");
		}
		assertEquals(38, names.size());
		return names;
	}

	@Test
	public void timeZonesSortedAndLabelledInTheAskedLanguage() throws Exception
	{
		Map<String, String> en = zones("en"), de = zones("de");
		assertEquals("GMT+5:45, Kathmandu", en.get("Asia/Kathmandu"));
		assertEquals("GMT-9:30, Marquesas Islands", en.get("Pacific/Marquesas"));
		assertEquals("GMT-11:00, Midway Island", en.get("Pacific/Midway"));
		assertEquals("GMT-11:00, Midway-Inseln", de.get("Pacific/Midway"));
	}

	@Test
	public void autoTimeZoneAndClock()
	{
		time.setAutoDateTime(true);
		assertTrue(time.getAutoDateTime());
		time.setAutoDateTime(false);
		assertFalse(time.getAutoDateTime());

		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		// With the JVM default at plain GMT, the manager is expected to report Europe/London.
		assertEquals("Europe/London", time.getTimeZone());
		time.setTimeZone("Asia/Tokyo");
		assertEquals("Asia/Tokyo", time.getTimeZone());

		// The third argument is the allowed difference: within 1000 ms of the wall clock.
		assertEquals(System.currentTimeMillis(), time.getTime(), 1000);
		// The device's alarm service, which sets the clock.
		long[] clock = new long[1];
		// Every call on the proxy records its first argument as the new time and returns true,
		// whichever IAlarmManager method the manager uses.
		ReflectionHelpers.setField(time.mAlarmManager, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IAlarmManager.class }, (proxy, method, args) -> {
					clock[0] = (Long) args[0];
					return true;
				}));
		time.setTime(1500000000000L);
		assertEquals(1500000000000L, clock[0]);
	}
}
