/*
 * Decodes a VP8 stream with a platform MediaCodec and passes results to native code through static
 * native callbacks keyed by an instance id. The caller constructs the wrapper and calls setTexture
 * to configure and start the decoder, which decodes into a SurfaceTexture when allowed and into
 * byte buffers otherwise. The caller then feeds frames through provideInputData, and its first
 * call starts the output thread. That thread dequeues decoded buffers, reports size changes and
 * completions, and delays each release to match the queued timestamps. signalEndOfStream stops the
 * thread and releases the decoder and texture.
 */
package com.belrenor.solstice.server;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class wraps up the core components used for WebRTC video stream decoding.
 */
@SuppressWarnings("deprecation")
public class MediaCodecWrapper implements SurfaceTexture.OnFrameAvailableListener
{
	private Thread mOutputThread;
	private ByteBuffer[] mDecoderInputBuffers;
	private MediaFormat mFormat;
	private MediaCodec mDecoder;
	private SurfaceTexture mTexture;
	private ByteBuffer[] mDecoderOutputBuffers;
	private OutputSyncRunnable mOutputSyncRunnable;
	
	private String mInstanceId;
	
	private final String MIME_TYPE = "video/x-vnd.on2.vp8";
	
	/**
	 * Error codes passed to onErrorNative, each a distinct negative value.
	 */
	private final int UNABLE_TO_CREATE_MEDIA_CODEC = -1;
	private final int ILLEGAL_STATE_ERROR = -2;
	private final int CODEC_ERROR = -3;
	private final int UNABLE_TO_CREATE_SURFACE_TEXTURE = -4;
	private final int ILLEGAL_ARGUMENT_ERROR = -5;

	private boolean mUseSurfaceTexture;
	
	/**
	 * Shared across all instances and grown only by format changes while decoding to a
	 * SurfaceTexture; killMediaServer resets it to zero.
	 */
	private static AtomicInteger mTotalSurfaceTexturePixels = new AtomicInteger(0);
	/**
	 * Largest frame area this instance has so far added to the shared total.
	 */
	private Integer mCurrentPixels;
	
	/**
	 * Drains decoded output buffers and paces their release against the queued
	 * sample timestamps.
	 */
	private class OutputSyncRunnable implements Runnable
	{
		private MediaCodecWrapper mWrapper;
		private MediaCodec mDecoder;
		
		private volatile boolean mContinueRunning = true;
		
		/**
		 * Wall-clock millis that correspond to stream time zero; 0 means unset, so the next timed
		 * frame sets it. setStreamTime writes it from outside this thread.
		 */
		private AtomicLong mSystemBaseTime = new AtomicLong(0);
		
		/**
		 * addTimestamp puts at the head and each decoded buffer takes from the tail, giving
		 * first-in first-out order that pairs one timestamp with one output buffer.
		 */
		private LinkedBlockingDeque<Long> mSampleTimestamps = new LinkedBlockingDeque<Long>();
		
		private String mInstanceId;
		
		OutputSyncRunnable(MediaCodecWrapper wrapper, MediaCodec decoder, String instanceId)
		{
			mWrapper = wrapper;
			mDecoder = decoder;
			mInstanceId = instanceId;
		}
		
		public void signalStop()
		{
			mContinueRunning = false;
		}
		
		public void addTimestamp(long sampleTimeMillis)
		{
			try
			{
				mSampleTimestamps.putFirst(sampleTimeMillis);
			}
			catch (InterruptedException ie)
			{
				Log.e("MediaCodecWrapper", "Interrupted adding timestamp", ie);
				mWrapper.onErrorNative(mInstanceId, ILLEGAL_STATE_ERROR);
			}
		}
		
		@Override
		public void run()
		{
			while (mContinueRunning)
			{
				try
				{
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

					int decoderStatus = 0;
					
					// Loop through available decoded buffers. As soon as the decoder returns
					// a negative status, exit the loop and wait for more data
					while (decoderStatus >= 0)
					{
						// Waits up to 10000 microseconds (10 ms); INFO_TRY_AGAIN_LATER is
						// negative, so it ends this inner loop and the outer loop polls again.
						decoderStatus = mDecoder.dequeueOutputBuffer(info, 10000);
					
						switch (decoderStatus)
						{
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							break;
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							// Output buffers are only used when not decoding to a SurfaceTexture
							Log.i("MediaCodecWrapper", "Output buffers changed.");
							
							if (!mUseSurfaceTexture)
							{
								mWrapper.mDecoderOutputBuffers = mDecoder.getOutputBuffers();
							}
							
							// The status constants are negative, so resetting to zero keeps the
							// inner loop draining.
							decoderStatus = 0;
							
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							MediaFormat fmt = mDecoder.getOutputFormat();
							
							int width = fmt.getInteger("width");
							int height = fmt.getInteger("height");
							int cropLeft = fmt.getInteger("crop-left");
							int cropRight = fmt.getInteger("crop-right");
							int cropTop = fmt.getInteger("crop-top");
							int cropBottom = fmt.getInteger("crop-bottom");
							
							// Crop bounds are inclusive: crop-left 0 and crop-right 639 give a
							// visible width of 640.
							int actualWidth = cropRight - cropLeft + 1;
							int actualHeight = cropBottom - cropTop + 1;
							
							int newPixelCount = width * height;
							
							// The shared total only grows, by the difference from this instance's
							// previous largest area; going from 640x480 to 1280x720 adds 921600 -
							// 307200 = 614400.
							if (newPixelCount > mCurrentPixels && mUseSurfaceTexture)
							{
								// Account for the larger frame in the shared SurfaceTexture pixel total
								mTotalSurfaceTexturePixels.addAndGet(newPixelCount - mCurrentPixels);
								mCurrentPixels = newPixelCount;
							}
							
							mWrapper.onFrameSizeChangedNative(mInstanceId, width, height, actualWidth, actualHeight);
							
							break;
						default:
							if (decoderStatus < 0)
							{
								// If decoderStatus is negative, an error has occurred
								Log.e("MediaCodecWrapper", "provideInputData CODEC_ERROR with status " + decoderStatus);
								mWrapper.onErrorNative(mInstanceId, CODEC_ERROR);
							}
							else
							{
								try
								{
									// Each decoded buffer consumes one timestamp; an empty deque
									// throws NoSuchElementException, which the catch below
									// handles.
									long sampleTime = mSampleTimestamps.removeLast();

									ByteBuffer decodedBuffer = null;
									
									// Decoded data is only handed over when decoding to byte buffers.
									if (!mUseSurfaceTexture)
									{
										decodedBuffer = mWrapper.mDecoderOutputBuffers[decoderStatus];
									}
									
									mWrapper.onDecodeCompletedNative(mInstanceId, decodedBuffer);

									if (sampleTime < 0)
									{
										// Reset clocking
										mSystemBaseTime.set(0);
										
										// Render buffer
										mDecoder.releaseOutputBuffer(decoderStatus, mUseSurfaceTexture);
										
										// Leaves only the switch, so the inner loop goes on
										// draining.
										break;
									}

									long systemTimeMillis = System.currentTimeMillis();
									
									if (mSystemBaseTime.get() == 0)
									{
										// First run, set base time. Class variable is an Atomic Long
										// so we don't have to synchronize.
										mSystemBaseTime.set(systemTimeMillis);
									}
									
									// Example: with the base set 1000 ms ago and a sample time of
									// 1060, the offset is 1000 and the frame is 60 ms early; a
									// zero sample time is replaced by the offset, so such a frame
									// is released at once.
									long systemTimeOffset = systemTimeMillis - mSystemBaseTime.get();
									if (sampleTime == 0)
									{
										sampleTime = systemTimeOffset;
									}
									
									if (systemTimeOffset >= sampleTime)
									{
										mDecoder.releaseOutputBuffer(decoderStatus, mUseSurfaceTexture);
										
										break;
									}
									
									long sleepyTime = sampleTime - systemTimeOffset;
									
									// Wakes this many ms early to leave time for rendering: the 60
									// ms wait above becomes a 45 ms sleep, and waits of 15 ms or
									// less release without sleeping.
									int renderTimeMillis = 15;
									
									if (sleepyTime > renderTimeMillis)
									{
										sleepyTime -= renderTimeMillis;
										
										Thread.sleep(sleepyTime);
									}
									
									mDecoder.releaseOutputBuffer(decoderStatus, mUseSurfaceTexture);
								}
								catch (NoSuchElementException nsee)
								{
									// Default to just displaying as fast as possible.	
									mSystemBaseTime.set(0);
									mDecoder.releaseOutputBuffer(decoderStatus, mUseSurfaceTexture);
	
									// In surface mode a null completion is sent for this buffer
									// before the error is reported.
									if (mUseSurfaceTexture)
									{
										mWrapper.onDecodeCompletedNative(mInstanceId, null);
									}

									mWrapper.onErrorNative(mInstanceId, ILLEGAL_STATE_ERROR);
								}
							}
						}
					}
				}
				catch (IllegalStateException ise)
				{
					Log.e("MediaCodecWrapper", "output thread ILLEGAL_STATE_ERROR", ise);
					mWrapper.onErrorNative(mInstanceId, ILLEGAL_STATE_ERROR);
					// Either failure ends the outer loop, so the thread exits after one error
					// report.
					mContinueRunning = false;
				}
				catch (InterruptedException ie)
				{
					Log.e("MediaCodecWrapper", "output thread interrupted", ie);
					mWrapper.onErrorNative(mInstanceId, ILLEGAL_STATE_ERROR);
					mContinueRunning = false;
				}
			}
		}
	}
	
	public static void killMediaServer()
	{
		// Runs a shell command that kills the process whose ps line matches mediaserver, then
		// zeroes the pixel total shared by all instances.
		ServerDisplay.runShellCommand("set `ps | grep mediaserver`; kill $2");
		
		mTotalSurfaceTexturePixels.set(0);
	}
	
	/**
	 * Decides surface or buffer decoding once here, from the device model and the shared pixel
	 * total, before creating the decoder and a default 640x480 format. The output thread is
	 * created but not started; the first input call starts it.
	 */
	MediaCodecWrapper(String instanceId)
	{		
		// On the Nuvola NP-1, SurfaceTexture decoding is limited to a total pixel budget
		mUseSurfaceTexture = !Build.MODEL.equals("Nuvola NP-1") || mTotalSurfaceTexturePixels.get() < 20736000;
		
		mCurrentPixels = 0;
		
		mInstanceId = instanceId;
				
		try
		{
			mDecoder  = MediaCodec.createDecoderByType(MIME_TYPE);
			
			mDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			
			// Default native width.
			mFormat = MediaFormat.createVideoFormat(MIME_TYPE, 640, 480);	
		}
		catch (IOException ie)
		{
			Log.e("MediaCodecWrapper", "Constructor IOException");
			onErrorNative(mInstanceId, UNABLE_TO_CREATE_MEDIA_CODEC);			
		}
		
		mOutputSyncRunnable = new OutputSyncRunnable(this, mDecoder, mInstanceId);
		mOutputThread = new Thread(mOutputSyncRunnable);
	}
	
	public void provideInputData(byte[] input, int inputLength)
	{
		provideInputDataWithTimestamp(0, input, inputLength);
	}
	
	public void provideInputDataWithTimestamp(long timestampMillis, byte[] input, int inputLength)
	{
		try
		{
			// The timestamp is queued before the frame, so it is already in the deque when this
			// frame's output is dequeued.
			mOutputSyncRunnable.addTimestamp(timestampMillis);
			
			// Blocks without timeout until an input buffer is free; setTexture must have run first
			// to fill mDecoderInputBuffers.
			int inputIndex = mDecoder.dequeueInputBuffer(-1);
			
			ByteBuffer inputBuffer = mDecoderInputBuffers[inputIndex];
			inputBuffer.clear();
			inputBuffer.put(input);

			mDecoder.queueInputBuffer(inputIndex, 0 /* offset */, input.length, 0 /* presentationTimeUs */, 0 /* flags */);

			// Only the first call starts the thread; once it has ended it is no longer alive, and
			// start then throws IllegalThreadStateException, which is caught below.
			if (!mOutputThread.isAlive())
			{
				mOutputThread.start();
			}
		}
		catch (IllegalStateException ise)
        {
			Log.e("MediaCodecWrapper", "provideInputdata ILLEGAL_STATE_ERROR", ise);
			onErrorNative(mInstanceId, ILLEGAL_STATE_ERROR);
			
			mOutputSyncRunnable.signalStop();
        }
		catch (IllegalThreadStateException ie)
		{
			Log.e("MediaCodecWrapper", "Output thread already started", ie);
			onErrorNative(mInstanceId, ILLEGAL_STATE_ERROR);
			
			mOutputSyncRunnable.signalStop();
		}
	}
	
	/**
	 * Stops the output thread and releases the decoder and the texture.
	 */
	public void signalEndOfStream()
	{
		try
		{
			if (mOutputSyncRunnable != null)
			{
				mOutputSyncRunnable.signalStop();
			
				// Waits for the thread to exit so the decoder is not released while it is
				// draining; the release in finally runs even if this wait is interrupted.
				mOutputThread.join();
			}
		}
		catch (InterruptedException ie)
		{
			Log.e("MediaCodecWrapper", "signalEndOfStream", ie);
			onErrorNative(mInstanceId, ILLEGAL_STATE_ERROR);
		}
		finally
		{
			mDecoder.release();
		}
				
		if (mTexture != null)
		{
			mTexture.release();
		}
	}
	
	@Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		// Forwards each new-frame notification from the texture to native code by instance id.
		onFrameAvailableNative(mInstanceId);
	}
	
	// Configures and starts the decoder, decoding into a SurfaceTexture on the given
	// texture when possible and falling back to byte buffer output otherwise.
	public synchronized void setTexture(int textureId)
	{
		// The Surface only serves to configure the decoder and is released in finally on every
		// path.
		Surface videoSurface = null;
		
		if (mUseSurfaceTexture)
		{
			mTexture = new SurfaceTexture(textureId);
			videoSurface = new Surface(mTexture);
		}
		
        try
        {
        	mDecoder.configure(mFormat, videoSurface, null, 0);
			
			// Need to do this before we start the thread so we don't drop the
			// first frame
			if (mUseSurfaceTexture)
			{
				mTexture.setOnFrameAvailableListener(this);
			}
			
			mDecoder.start();
			
			mDecoderInputBuffers = mDecoder.getInputBuffers();
			
			// Only get this if we can't use SurfaceTexture for decoding
			if (!mUseSurfaceTexture)
			{
				mDecoderOutputBuffers = mDecoder.getOutputBuffers();
			}
        }
        catch (MediaCodec.CryptoException ce)
        {
			Log.e("MediaCodecWrapper", "setTexture CODEC_ERROR");
			onErrorNative(mInstanceId, CODEC_ERROR);
			
			mOutputSyncRunnable.signalStop();
        }
		catch (IllegalArgumentException iae)
		{
			Log.e("MediaCodecWrapper", "setTexture ILLEGAL_ARGUMENT_ERROR");
			onErrorNative(mInstanceId, ILLEGAL_ARGUMENT_ERROR);
			
			mOutputSyncRunnable.signalStop();
		}
		catch (IllegalStateException ise)
		{
			// Retry without a surface, decoding into byte buffers
			if (mUseSurfaceTexture)
			{
				Log.w("MediaCodecWrapper", "Configuring for surface decode failed, attempting fallback.");
				try
				{
					// If this fallback fails, control falls through to the error report below with
					// mUseSurfaceTexture still true.
					mDecoder.configure(mFormat, null, null, 0);
					mDecoder.start();
					
					mDecoderInputBuffers = mDecoder.getInputBuffers();
					mDecoderOutputBuffers = mDecoder.getOutputBuffers();
					
					// Only modify outside scope if we succeeded.
					mUseSurfaceTexture = false;
					
					return;
				}
				catch (Exception e)
				{
					// Fall through and report the error
				}
			}

			Log.e("MediaCodecWrapper", "setTexture ILLEGAL_STATE_ERROR");
			onErrorNative(mInstanceId, ILLEGAL_STATE_ERROR);
			
			mOutputSyncRunnable.signalStop();
		}
		finally
        {
			if (videoSurface != null)
			{
				videoSurface.release();	
			}
        }
	}
	
    public synchronized void updateTexture()
	{	
        // Only valid after setTexture has created mTexture in surface mode; in buffer mode
        // mTexture is null.
        mTexture.updateTexImage();
	}
    
    public synchronized void setStreamTime(long timestampMillis)
    {
		// Sets the base so that the current wall-clock time maps to timestampMillis: now 5000 and
		// timestamp 200 give a base of 4800.
		mOutputSyncRunnable.mSystemBaseTime.set(System.currentTimeMillis() - timestampMillis);
    }
        
    private static native void onDecodeCompletedNative(String instanceId, ByteBuffer info);
    
	private static native void onErrorNative(String instanceId, int errorId);
	
    public synchronized void getTransformationMatrix(float[] transform)
   	{        
           // SurfaceTexture fills a 16-element 4x4 matrix, so the caller's array needs at least 16
           // entries.
           mTexture.getTransformMatrix(transform);
   	}
    
	private static native void onFrameSizeChangedNative(String instanceId, int width, int height, int actualWidth, int actualHeight);
	
	private static native void onFrameAvailableNative(String instanceId);
}
