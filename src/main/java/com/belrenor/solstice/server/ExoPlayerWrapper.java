package com.belrenor.solstice.server;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultAllocator;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ExoPlayer wrapper with media fragment requests.
 */
public class ExoPlayerWrapper extends MediaPlayerWrapper implements ExoPlayer.Listener, ExtractorSampleSource.EventListener,
        MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener, SurfaceTexture.OnFrameAvailableListener {

    private ExoPlayer mExoPlayer = null;
    private TrackRenderer mVideoRenderer;
    private TrackRenderer mAudioRenderer;
    private SolsticeDataSource mDataSource;

    private volatile Runnable mMediaCodecInitRunnable;
    private volatile CountDownLatch mMediaCodecInitLatch;
    private CountDownLatch mGraphicsThreadLatch;
    private LooperThread mExoPlayerThread = null;
    private boolean mLoopPlayback = false;

    // Looping is handled here by seeking back to the start once playback has ended.
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.i("ExoPlayerWrapper", "onPlayerStateChanged " + playWhenReady + " " + playbackState);
        mPrepared = true;
        if (playbackState == ExoPlayer.STATE_READY) {
            // Called each time the player reaches READY, not just once, for example again after a
            // seek or rebuffer. The duration is in ms, and the int cast wraps past 2,147,483,647
            // ms (about 24.8 days).
            onPreparedNative(mMediaId, (int) mExoPlayer.getDuration());
        }
        else if (playbackState == ExoPlayer.STATE_ENDED) {
            if ( mLoopPlayback ) {
                // playWhenReady is left unchanged, so playback resumes from 0 on its own.
                seekTo(0);
            }
            else {
                onCompletionNative(mMediaId);
            }
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        Log.i("ExoPlayerWrapper", "onPlayWhenReadyCommitted");
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Log.e("ExoPlayerWrapper", "onPlayerError: " + e);
        // Every error callback releases both latches. Without this, setTexture or the blocked
        // renderer could wait forever once setup has failed.
        if (mGraphicsThreadLatch.getCount() > 0) {
            mGraphicsThreadLatch.countDown();
        }
        if (mMediaCodecInitLatch != null && mMediaCodecInitLatch.getCount() > 0) {
            mMediaCodecInitLatch.countDown();
        }
        onErrorNative(mMediaId, 0, 0);
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        Log.e("ExoPlayerWrapper", "onLoadError " + sourceId + " " + e);
        if (mGraphicsThreadLatch.getCount() > 0) {
            mGraphicsThreadLatch.countDown();
        }
        if (mMediaCodecInitLatch != null && mMediaCodecInitLatch.getCount() > 0) {
            mMediaCodecInitLatch.countDown();
        }
        onErrorNative(mMediaId, 0, 0);
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        Log.e("ExoPlayerWrapper", "onDecoderInitializationError: " + e);
        if (mGraphicsThreadLatch.getCount() > 0) {
            mGraphicsThreadLatch.countDown();
        }
        if (mMediaCodecInitLatch != null && mMediaCodecInitLatch.getCount() > 0) {
            mMediaCodecInitLatch.countDown();
        }
        onErrorNative(mMediaId, 0, 0);
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        Log.e("ExoPlayerWrapper", "onCryptoError: " + e);
        if (mGraphicsThreadLatch.getCount() > 0) {
            mGraphicsThreadLatch.countDown();
        }
        if (mMediaCodecInitLatch != null && mMediaCodecInitLatch.getCount() > 0) {
            mMediaCodecInitLatch.countDown();
        }
        onErrorNative(mMediaId, 0, 0);
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        Log.i("ExoPlayerWrapper", "onDecoderInitialized: " + decoderName);
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        Log.i("ExoPlayerWrapper", "onDroppedFrames " + count + " " + elapsed);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float aspectRatio) {
        Log.i("ExoPlayerWrapper", "onVideoSizeChanged width: " + width + " height: " + height);
        mSizeSet = true;
        onVideoSizeChangedNative(mMediaId, width, height);
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        Log.i("ExoPlayerWrapper", "onDrawnToSurface");
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        Log.e("ExoPlayerWrapper", "onAudioTrackInitializationError " + e);
        if (mGraphicsThreadLatch.getCount() > 0) {
            mGraphicsThreadLatch.countDown();
        }
        if (mMediaCodecInitLatch != null && mMediaCodecInitLatch.getCount() > 0) {
            mMediaCodecInitLatch.countDown();
        }
        onErrorNative(mMediaId, 0, 0);
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Log.e("ExoPlayerWrapper", "onAudioTrackUnderrun");
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        Log.e("ExoPlayerWrapper", "onAudioTrackWriteError " + e);
        if (mGraphicsThreadLatch.getCount() > 0) {
            mGraphicsThreadLatch.countDown();
        }
        if (mMediaCodecInitLatch != null && mMediaCodecInitLatch.getCount() > 0) {
            mMediaCodecInitLatch.countDown();
        }
        onErrorNative(mMediaId, 0, 0);
    }

    @Override
    public boolean usesHttpServer() {
        return false;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        onFrameAvailableNative(mMediaId, (int) mExoPlayer.getCurrentPosition());
    }

    /**
     * Called by the video renderer with the codec configuration to run. The Runnable and latch are stored
     * and the thread waiting in setTexture is released so that it can run the configuration. When no
     * setTexture waits any more (it timed out, or the renderer configures a codec again), the
     * configuration runs here, on the renderer's thread.
     * @param mediaCodecInitRunnable: the runnable containing the MediaCodec configuration code
     * @param mediaCodecInitLatch: the latch to count down when the codec is configured
     */
    public void receiveMediaCodecToRun(Runnable mediaCodecInitRunnable, CountDownLatch mediaCodecInitLatch) {
        Log.i("ExoPlayerWrapper", "receiveMediaCodecToRun");

        // Both fields are written before countDown. The latch's happens-before guarantee lets the
        // thread returning from await in setTexture see them.
        mMediaCodecInitRunnable = mediaCodecInitRunnable;
        mMediaCodecInitLatch = mediaCodecInitLatch;
        if (mGraphicsThreadLatch.getCount() == 0) {
            mediaCodecInitRunnable.run();
            mediaCodecInitLatch.countDown();
            return;
        }
        mGraphicsThreadLatch.countDown();
    }

    /**
     * Called from native to set a new texture. The texture is wrapped by a SurfaceTexture and a Surface, which is
     * handed to the video renderer before ExoPlayer is prepared. The calling thread then waits for the video renderer
     * to provide its codec configuration and runs it. onFrameAvailable is set as the OnFrameAvailableListener for the texture.
     * @param textureName: the OpenGL texture name
     */
    @Override
    public synchronized void setTexture(int textureName) {
        mTexture = new SurfaceTexture(textureName);
        mSurface = new Surface(mTexture);
        mTexture.setOnFrameAvailableListener(this);

        // Send the surface to the video renderer, then prepare the player on its own thread.
        Runnable exoPlayerPreparer = new Runnable() {
            @Override
            public void run() {
                Log.i("ExoPlayerWrapper", "Setting surface and calling prepare.");
                // blockingSendMessage makes sure the surface is attached before prepare starts the
                // renderers.
                mExoPlayer.blockingSendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
                mExoPlayer.prepare(mVideoRenderer, mAudioRenderer);
                mExoPlayer.setPlayWhenReady(mPlayOnPrepared);
            }
        };

        // Wait for the video renderer to hand over its codec configuration, then run it on this thread.
        // The ExoPlayer thread stays blocked until the configuration latch is counted down.
        mExoPlayerThread.getHandler().post(exoPlayerPreparer);
        try {
            // The post above must come first, because the renderer hands over its codec
            // configuration only after prepare. The finally block always releases the renderer
            // blocked in configureCodec, on success, on timeout and on interrupt, since that wait
            // has no timeout of its own. The latch is created once per wrapper and covers one
            // hand-over; a timeout closes it, so a later hand-over configures the codec itself.
            if (mGraphicsThreadLatch.await(3, TimeUnit.SECONDS)) {
                // An error callback also releases the latch, with no configuration to run.
                if (mMediaCodecInitRunnable != null) {
                    mMediaCodecInitRunnable.run();
                    Log.i("ExoPlayerWrapper", "Configured MediaCodec");
                }
            }
            else {
                Log.e("ExoPlayerWrapper", "Failed to instantiate codec");
                mGraphicsThreadLatch.countDown();
                // This is the only error report that passes 1. The error callbacks all pass 0.
                onErrorNative(mMediaId, 1, 0);
            }
        }
        catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        finally {
            if (mMediaCodecInitLatch != null) {
                mMediaCodecInitLatch.countDown();
            }
        }
    }

    @Override
    public void provideData(byte[] inputData, long position) {
        mDataSource.write(inputData, position);
    }

    @Override
    public synchronized boolean isPlaying() {
        return mExoPlayer.getPlaybackState() == ExoPlayer.STATE_READY && mExoPlayer.getPlayWhenReady();
    }

    @Override
    public synchronized void play() {
        // Player calls are posted to the looper thread, so they run after the creator runnable and
        // in call order.
        Runnable playRunnable = new Runnable() {
            @Override
            public void run() {
                mExoPlayer.setPlayWhenReady(true);
            }
        };
        mExoPlayerThread.getHandler().post(playRunnable);
    }

    @Override
    public synchronized void pause() {
        Runnable pauseRunnable = new Runnable() {
            @Override
            public void run() {
                mExoPlayer.setPlayWhenReady(false);
            }
        };
        mExoPlayerThread.getHandler().post(pauseRunnable);
    }

    @Override
    public synchronized void seekTo(final int msec) {
        Runnable seekToRunnable = new Runnable() {
            @Override
            public void run() {
                mExoPlayer.seekTo(msec);
            }
        };
        mExoPlayerThread.getHandler().post(seekToRunnable);
    }

    @Override
    public synchronized void setLooping(boolean looping) {
        // Read in onPlayerStateChanged when playback ends, so it takes effect for the current
        // media without restarting.
        mLoopPlayback = looping;
    }

    @Override
    public synchronized void setVolume(final float volume) {
        Runnable volumeRunnable = new Runnable() {
            @Override
            public void run() {
                mExoPlayer.sendMessage(mAudioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
            }
        };
        mExoPlayerThread.getHandler().post(volumeRunnable);
    }

    @Override
    public synchronized void release() {
        Log.d("ExoPlayerWrapper", "In release");

        Runnable releaseRunnable = new Runnable() {
            @Override
            public void run() {
                mExoPlayer.stop();
                mExoPlayer.release();
            }
        };
        mExoPlayerThread.getHandler().post(releaseRunnable);

        // The stop message is queued after releaseRunnable, and quitSafely handles already-queued
        // messages first. After join returns, the player has been stopped and released, and only
        // then are the surface and texture freed underneath it.
        mExoPlayerThread.stopThread();

        if ( mSurface != null ) {
            mSurface.release();
        }
        if ( mTexture != null ) {
            mTexture.release();
        }

        Log.d("ExoPlayerWrapper", "Release complete.");
    }

    /**** CONSTRUCTOR ****/

    ExoPlayerWrapper(URL mediaUrl, String mediaId, boolean playOnPrepared) {
        super(mediaUrl, mediaId, playOnPrepared);

        final Context context = ServerDisplay.getAppContext();
        final Uri uri = Uri.parse(mediaUrl.toString());

        // Start the thread that owns the ExoPlayer and receives its callbacks.
        mExoPlayerThread = new LooperThread();
        mExoPlayerThread.start();

        // Configure the ExoPlayer and its source and renderers on that thread.
        mGraphicsThreadLatch = new CountDownLatch(1);  // For waiting on receiveMediaCodecToRun()
        final ExoPlayerWrapper wrapper = this;
        // The player is created on the looper thread, so its listener callbacks arrive on that
        // thread. Every later post to the same Handler runs after this one, in FIFO order, so
        // mExoPlayer and the renderers exist by then.
        Runnable exoPlayerCreator = new Runnable() {
            @Override
            public void run() {
                // 2 renderers (video and audio), with 1000 ms minimum buffer before starting
                // and 5000 ms after a rebuffer.
                mExoPlayer = ExoPlayer.Factory.newInstance(2, 1000, 5000);
                mExoPlayer.addListener(wrapper);

                // Start with an empty source, then fill as data comes in
                Allocator allocator = new DefaultAllocator(64 * 1024);
                mDataSource = new SolsticeDataSource(mMediaId);
                SampleSource sampleSource = new ExtractorSampleSource(uri,
                        mDataSource,
                        allocator,
                        64 * 1024 * 1024,
                        mExoPlayerThread.getHandler(),
                        wrapper,
                        0);

               // 5000 ms allowed joining time. onDroppedFrames fires after 50 dropped frames.
               mVideoRenderer = new SolsticeVideoTrackRenderer(context,
                        sampleSource,
                        MediaCodecSelector.DEFAULT,
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                        5000L,
                        mExoPlayerThread.getHandler(),
                        wrapper,
                        50,
                        wrapper);  // For receiveMediaCodecToRun()

               // Shares the same sampleSource as the video renderer, which serves both tracks
               // from one extracted stream.
               mAudioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                        MediaCodecSelector.DEFAULT,
                        mExoPlayerThread.getHandler(),
                        wrapper);
            }
        };
        mExoPlayerThread.getHandler().post(exoPlayerCreator);
    }

    /**
     * A DataSource that requests media data from native code in chunks and
     * receives it through a Pipe, from which ExoPlayer reads.
     */
    private class SolsticeDataSource implements DataSource {

        /**
         * Three offsets are tracked. mWritePosition is the next byte native code must deliver.
         * mRequestPosition is where the next chunk request starts. mReadPosition is what ExoPlayer
         * has consumed.
         */
        private Pipe mPipe;
        private long mWritePosition = 0;
        private long mRequestPosition = 0;
        private long mReadPosition = 0;
        private long mFileLength;
        private long mRemainingBytes;
        private static final int READ_SIZE = 131072;
        private String mMediaId;

        public SolsticeDataSource(String mediaId) {
            mMediaId = mediaId;
        }

        @Override
        public synchronized long open(DataSpec dataSpec) throws IOException {
            try {
                mPipe = Pipe.open();
            }
            catch (IOException ie) {
                return 0;
            }
            mWritePosition = dataSpec.position;
            mReadPosition = dataSpec.position;
            mRequestPosition = dataSpec.position;

            mFileLength = getVideoFileLength(mMediaId);
            // -1 means the length is unbounded, so the range runs to end of file. Example: file
            // 1000, position 900, length 200 gives 900 + 200 > 1000, which throws.
            if ( dataSpec.length == -1 ) {
                mRemainingBytes = mFileLength - dataSpec.position;
            }
            else {
                mRemainingBytes = dataSpec.length;
            }


            if ( mRemainingBytes <= 0 || dataSpec.position + mRemainingBytes > mFileLength) {
                throw new IOException("Unsatisfied range: [" + dataSpec.position + ", " + dataSpec.length + "], length: " + mFileLength);
            }

            // Start the media request
            long requestLength = Math.min(mRemainingBytes, READ_SIZE);
            getVideoData(mMediaId, mRequestPosition, (int) requestLength);
            mRequestPosition = mReadPosition + requestLength; // The next read will be requested at this position

            return mRemainingBytes;
        }

        /**
         * Not synchronized: write() holds the lock while it blocks on a full pipe, which only a
         * read or this close ends.
         */
        @Override
        public void close() {
            mWritePosition = 0;
            mReadPosition = 0;
            mRequestPosition = 0;
            mRemainingBytes = 0;
            try {
                mPipe.sink().close();
                mPipe.source().close();
            }
            catch (IOException ie) {
                ie.printStackTrace();
            }

        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) {
            // Check if we're at the end of the file
            if (mRemainingBytes == 0) {
                // -1 tells ExoPlayer the input has ended.
                return -1;
            }

            int bytesRead = 0;
            try {
                // Trim down read length, if too much was requested.
                long length = Math.min(readLength, mRemainingBytes);

                // Read from the pipe and put data in buffer
                ByteBuffer wrapBuffer = ByteBuffer.wrap(buffer, offset, (int) length);
                bytesRead = mPipe.source().read(wrapBuffer);

                // Update byte count
                mReadPosition += bytesRead;
                mRemainingBytes -= bytesRead;

                // Request the next chunk once the requested data has been read
                if ((mReadPosition) >= mRequestPosition) {
                    long requestLength = Math.min(READ_SIZE, mRemainingBytes);
                    getVideoData(mMediaId, mRequestPosition, (int) requestLength);
                    mRequestPosition = mReadPosition + requestLength;
                }
            }
            catch (IOException e) {
                return -1;
            }

            return bytesRead;
        }

        public synchronized void write(byte[] buffer, long position) {
            // Data must arrive in order. A chunk at any other offset, such as one left over from
            // before close() reset the positions, is dropped so the pipe stays contiguous.
            if (position != mWritePosition) {
                Log.e("ExoPlayerWrapper", "position != mWritePosition, " + position + " " + mWritePosition);
                return;
            }

            // A chunk arriving after close() is dropped here rather than written to a closed
            // channel.
            if (!mPipe.sink().isOpen()) {
                Log.e("ExoPlayerWrapper", "Sink pipe is closed.");
                return;
            }

            try {
                // Write data to pipe and update position
                ByteBuffer wrapBuffer = ByteBuffer.wrap(buffer);
                mPipe.sink().write(wrapBuffer);
                mWritePosition += buffer.length;
            }
            catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * A subclass of MediaCodecVideoTrackRenderer that hands its codec configuration
     * to the wrapper, so that it runs on the thread that called setTexture.
     */
    private class SolsticeVideoTrackRenderer extends MediaCodecVideoTrackRenderer {

        private ExoPlayerWrapper mWrapper;

        public SolsticeVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                          int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler,
                                          EventListener eventListener, int maxDroppedFrameCountToNotify, ExoPlayerWrapper wrapper) {
            super(context, source, mediaCodecSelector, videoScalingMode, allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFrameCountToNotify);
            mWrapper = wrapper;
        }

        @Override
        protected void configureCodec(final MediaCodec codec, final boolean codecIsAdaptive, final MediaFormat format, final MediaCrypto crypto) {
            Runnable initRunnable = new Runnable() {
                @Override
                public void run() {
                    configureCodecSuper(codec, codecIsAdaptive, format, crypto);  // Call protected inherited method
                }
            };

            // Waits with no timeout. It relies on setTexture's finally block or an error callback
            // to count this latch down, so configureCodecSuper runs on the thread that called
            // setTexture while this thread stays parked here.
            CountDownLatch runnableLatch = new CountDownLatch(1);
            mWrapper.receiveMediaCodecToRun(initRunnable, runnableLatch);  // Callback
            try {
                runnableLatch.await();  // Returns once the latch is counted down after initRunnable has run or on error.
            }
            catch (InterruptedException ie) {}
            Log.i("SolsticeVideoTrackRenderer", "Finished running configureCodec");
        }

        private void configureCodecSuper(MediaCodec codec, boolean codecIsAdaptive, MediaFormat format, MediaCrypto crypto) {
            super.configureCodec(codec, codecIsAdaptive, format, crypto);  // Able to call protected method
        }
    }

    /**
     * A Thread with its own Looper and Handler, used to run the ExoPlayer and receive its callbacks.
     */
    private class LooperThread extends Thread {
        private Handler mHandler;
        private static final int STOP_LOOPER_WHAT = 123450;

        @Override
        public void run() {
            Looper.prepare();
            synchronized (this) {
                // Created after Looper.prepare, so the Handler binds to this thread's Looper.
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == STOP_LOOPER_WHAT) {
                            Looper.myLooper().quitSafely();
                        }
                        else {
                            super.handleMessage(msg);
                        }
                    }
                };
                notifyAll();
            }
            Looper.loop();
        }

        public Handler getHandler() {
            synchronized (this) {
                // Blocks until run() has created the Handler. Without this wait, a caller racing
                // the thread start would get null.
                if (mHandler == null) {
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {}
                }
            }
            return mHandler;
        }

        public void stopThread() {
            // quitSafely lets messages already in the queue run before the loop ends. join blocks
            // the caller until that happens.
            mHandler.sendEmptyMessage(STOP_LOOPER_WHAT);
            try {
                this.join();
            }
            catch (InterruptedException ie) {}
        }
    }
}
