package com.belrenor.solstice.server;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * In a full-screen window adjustResize does not shrink the content when the on-screen keyboard
 * opens, so this keeps the content's height equal to the visible part of the window instead.
 */
public class AndroidBug5497Workaround
{
	public static void assistActivity(Activity activity)
	{
		new AndroidBug5497Workaround(activity);
	}

	private final Activity mActivity;
	private final View mChildOfContent;
	private int mUsableHeightPrevious;

	private AndroidBug5497Workaround(Activity activity)
	{
		mActivity = activity;
		FrameLayout content = activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				possiblyResizeChildOfContent();
			}
		});
	}

	private void possiblyResizeChildOfContent()
	{
		int usableHeightNow = computeUsableHeight();
		if (usableHeightNow != mUsableHeightPrevious)
		{
			ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
			params.height = usableHeightNow;
			mChildOfContent.requestLayout();
			mUsableHeightPrevious = usableHeightNow;
		}
	}

	private int computeUsableHeight()
	{
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		// A full-screen window starts at the top of the display, so its visible height is r.bottom.
		boolean fullScreen = (mActivity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		return fullScreen ? r.bottom : r.bottom - r.top;
	}
}
