package com.belrenor.solstice.server;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertTrue;

/** Each test runs with the app started as the start does it; reads what the app and the engine stand-in log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	ActivityController<ServerDisplay> display;

	/** Runs after the host's part is installed, before the app starts. */
	void beforeStart() throws Exception
	{
	}

	@Before
	public void startApp() throws Exception
	{
		DeviceHost.install();
		beforeStart();
		display = DeviceHost.start();
	}

	@After
	public void stopApp()
	{
		DeviceHost.stop(display);
	}

	/** The tag's log lines that start with prefix. */
	static List<String> logs(String tag, String prefix)
	{
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.startsWith(prefix))
				.collect(Collectors.toList());
	}

	/** The engine stand-in's lines (one per native call) that start with prefix. */
	static List<String> engine(String prefix)
	{
		return logs("SolsticeEngine", prefix);
	}

	static boolean logged(String prefix)
	{
		return !engine(prefix).isEmpty();
	}

	/** Polls every 20 ms until the condition holds, for at most 10 s. */
	static void await(BooleanSupplier ok) throws InterruptedException
	{
		for (int i = 0; i < 500 && !ok.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(ok.getAsBoolean());
	}
}
