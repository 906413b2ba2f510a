/*
 * Holds a session's status as six independent bit flags in one int, with a getter and a setter for
 * each flag. isBusy reports whether any of the audio, video, photo or mirror flags is set; for
 * example, state 0x0A (video and mirror) is busy, while 0x30 (DRM lost and error) is not.
 */
package com.belrenor.solstice.server;

public class SessionState
{
	private static final int MASK_AUDIO		 = 0x01;
	private static final int MASK_VIDEO		 = 0x02;
	private static final int MASK_PHOTO		 = 0x04;
	private static final int MASK_MIRROR 	 = 0x08;
	private static final int MASK_DRM_LOST	 = 0x10;
	private static final int MASK_ERROR  	 = 0x20;
	
	private int mState;
	
	public SessionState()
	{
		set(0);
	}
	public SessionState(int state)
	{
		set(state);
	}
	/**
	 * Replaces all flags at once. Bits above 0x20 are kept and returned by get, but no accessor
	 * tests them.
	 */
	public void set(int state)
	{
		mState = state;
	}
	public int get()
	{
		return mState;
	}
	public boolean isAudioStart()
	{
		// The > 0 test works because each mask is a single low bit, so the masked value is either
		// 0 or the positive mask.
		return (mState & MASK_AUDIO)>0;
	}
	public boolean isVideoStart()
	{
		return (mState & MASK_VIDEO)>0;
	}	
	public boolean isPhotoStart()
	{
		return (mState & MASK_PHOTO)>0;
	}	
	public boolean isMirrorStart()
	{
		return (mState & MASK_MIRROR)>0;
	}		
	public boolean isDrmLost()
	{
		return (mState & MASK_DRM_LOST)>0;
	}		
	public boolean isError()
	{
		return (mState & MASK_ERROR)>0;
	}
	public boolean isBusy()
	{
		return isAudioStart()||isVideoStart()||isPhotoStart()||isMirrorStart();
	}
	
	public void setAudioStart(boolean isStart)
	{
		// Sets or clears one flag and leaves the other bits as they are; for example, 0x03 with
		// setAudioStart(false) becomes 0x02.
		if (isStart)
			mState |= MASK_AUDIO;
		else
			mState &= (~MASK_AUDIO);
	}
	public void setVideoStart(boolean isStart)
	{
		if (isStart)
			mState |= MASK_VIDEO;
		else
			mState &= ~(MASK_VIDEO);
	}		
	public void setPhotoStart(boolean isStart)
	{
		if (isStart)
			mState |= MASK_PHOTO;
		else
			mState &= ~(MASK_PHOTO);
	}			
	public void setMirrorStart(boolean isStart)
	{
		if (isStart)
			mState |= MASK_MIRROR;
		else
			mState &= ~(MASK_MIRROR);
	}
	public void setDrmLost(boolean isLost)
	{
		if (isLost)
			mState |= MASK_DRM_LOST;
		else
			mState &= ~(MASK_DRM_LOST);
	}		
	public void setError(boolean isError)
	{
		if (isError)
			mState |= MASK_ERROR;
		else
			mState &= ~(MASK_ERROR);
	}	
	
}
