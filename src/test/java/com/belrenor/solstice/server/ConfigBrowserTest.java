/*
 * Drives the configuration activity through its lifecycle under Robolectric and checks what its
 * WebView does. The first test follows the loaded page across pause, stop, restart and resume by
 * reading the last URL from the WebView's shadow. The second calls the long-click listener that
 * the activity installed, then checks the layout once the main looper has run.
 */
package com.belrenor.solstice.server;

import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ConfigBrowserTest extends AppTest
{
	private static final String URL = "http://127.0.0.1:8080/Config/config.html";

	@Test
	public void pageLoadsOnResumeBlanksOnStopAndKeepsAppFlags()
	{
		ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
		// The flags are raised before the activity is built, so the later equality shows that the
		// activity left both bits as they were.
		info.flags |= ApplicationInfo.FLAG_DEBUGGABLE | ApplicationInfo.FLAG_ALLOW_BACKUP;
		int flags = info.flags;
		ActivityController<ConfigBrowser> browser = Robolectric.buildActivity(ConfigBrowser.class).setup();
		WebView web = browser.get().findViewById(R.id.webview);
		assertEquals(R.id.content, ((View) web.getParent()).getId());
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		assertEquals(flags, browser.get().getApplicationInfo().flags);

		browser.pause().stop();
		// Stopping replaces the config page with a blank page, and resuming loads the config URL
		// again.
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		browser.restart().resume();
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		browser.pause().stop().destroy();
	}

	@Test
	public void longPressConsumedExceptOnTextFieldsAndContentFitsVisibleFrame()
	{
		ActivityController<ConfigBrowser> browser = Robolectric.buildActivity(ConfigBrowser.class).setup();
		WebView web = browser.get().findViewById(R.id.webview);
		View.OnLongClickListener longPress = shadowOf(web).getOnLongClickListener();
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, URL));
		assertTrue(longPress.onLongClick(web));
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
		// A link's long press is consumed, but false for a text field leaves that press to the
		// WebView itself.
		assertFalse(longPress.onLongClick(web));

		// Runs the work queued on the main looper, so the content view's height has been set
		// before it is compared with the visible frame.
		ShadowLooper.idleMainLooper();
		View content = (View) web.getParent();
		Rect frame = new Rect();
		content.getWindowVisibleDisplayFrame(frame);
		assertEquals(frame.bottom, content.getLayoutParams().height);
		browser.pause().stop().destroy();
	}
}
