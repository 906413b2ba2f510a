/*
 * Wraps an Android MediaPlayer that decodes one media URL into a SurfaceTexture and forwards each
 * player event to native code, tagged with mMediaId. createInstance picks this class for one
 * device model and ExoPlayerWrapper for every other device. After construction, setTexture must
 * run first: it binds the texture, registers the listeners, sets the data source and starts
 * asynchronous preparation. When mPlayOnPrepared is set, playback starts once both onPrepared and
 * onVideoSizeChanged have fired, in either order. The public controls are synchronized on the
 * instance.
 */
package com.belrenor.solstice.server;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.net.URL;

public class MediaPlayerWrapper implements
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener,
        SurfaceTexture.OnFrameAvailableListener {

    protected MediaPlayer mPlayer = null;
    protected Surface mSurface;
    protected SurfaceTexture mTexture;
    protected String mMediaId;
    protected boolean mPlayOnPrepared;

    protected boolean mPrepared = false;
    protected boolean mSizeSet = false;
    protected URL mMediaUrl;

    /**
     * Runs a shell pipeline that finds the mediaserver line in the ps output. The set builtin
     * splits that line into positional parameters, so $2 is the process id that kill receives.
     */
    public void crashMediaServerProcess()
    {
        ServerDisplay.runShellCommand("set `ps | grep mediaserver`; kill $2");
    }

    /**
     * Fixed to true for this player, which reads the media itself from mMediaUrl, so provideData
     * does nothing here.
     */
    public boolean usesHttpServer()
    {
        return true;
    }

    /**
     * Compares Build.MODEL exactly, case included, with one model string. Every other device gets
     * an ExoPlayerWrapper built from the same three arguments.
     */
    public static MediaPlayerWrapper createInstance(URL url, String id, boolean playOnPrepared)
    {
        MediaPlayerWrapper instance = null;
        if (Build.MODEL.equals("Nuvola NP-1")) {
            Log.i("MediaPlayerWrapper", "Creating MediaPlayerWrapper instance");
            instance = new MediaPlayerWrapper(url, id, playOnPrepared);
        }
        else {
            Log.i("MediaPlayerWrapper", "Creating ExoPlayerWrapper instance");
            instance = new ExoPlayerWrapper(url, id, playOnPrepared);
        }

        return instance;
    }

    /**
     * Only stores the arguments and creates the MediaPlayer. No listener or data source is set
     * until setTexture runs.
     */
    MediaPlayerWrapper(URL url, String id, boolean playOnPrepared)
    {
        mMediaId = id;
        mMediaUrl = url;
        mPlayOnPrepared = playOnPrepared;
        mPlayer = new MediaPlayer();
    }

    /**
     * Passes the error codes to native code unchanged. Returning false tells MediaPlayer the error
     * was not handled, so it goes on to call onCompletion, which reports a completion for the same
     * id.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e("MediaPlayerWrapper", mMediaId + " had an error occurr.");
        Log.e("MediaPlayerWrapper", "what = " + what + " extra = " + extra);
        onErrorNative(mMediaId, what, extra);
        return false;
    }

    /**
     * Marks the size as known and starts playback if preparation already finished. onPrepared
     * checks the same two flags, so whichever callback comes last does the start; for example,
     * size first and then prepared starts playback in onPrepared.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
    {
        Log.d("MediaPlayerWrapper", "Video size changed to " + width + " " + height);
        onVideoSizeChangedNative(mMediaId, width, height);
        mSizeSet = true;
        if (mPrepared && mPlayOnPrepared) {
            mPlayer.start();
        }
    }

    /**
     * Reports the duration in ms before setting mPrepared. If no size callback ever comes,
     * mSizeSet stays false and playback waits for an explicit play call.
     */
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        Log.d("MediaPlayerWrapper", "MediaPlayer prepared.");

        onPreparedNative(mMediaId, mediaPlayer.getDuration());
        mPrepared = true;
        if (mSizeSet && mPlayOnPrepared) {
            mPlayer.start();
        }
    }

    public void onCompletion(MediaPlayer mp) {
        onCompletionNative(mMediaId);
    }

    /**
     * Runs for each new decoded frame and reports the current playback position in ms with it.
     */
    public void onFrameAvailable(SurfaceTexture st)
    {
        onFrameAvailableNative(mMediaId, mPlayer.getCurrentPosition());
    }
    /**
     * Needs texture to name an existing GL texture. It should run once per instance: setDataSource
     * is only valid in the idle state, so a second call throws and is reported as the error below.
     */
    public synchronized void setTexture(int texture)
    {
        mTexture = new SurfaceTexture(texture);
        mSurface = new Surface(mTexture);
        mTexture.setOnFrameAvailableListener(this);
        mPlayer.setSurface(mSurface);
        mSurface.release();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnCompletionListener(this);

        // A bad URL or a failing source is reported as what -1, extra -2, and prepareAsync is
        // skipped, so onPrepared never fires.
        try {
            mPlayer.setDataSource(mMediaUrl.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            onErrorNative(mMediaId, -1, -2);
            return;
        }

        Log.d("MediaPlayerWrapper", "Calling prepare.");
        // Preparation runs in the background, and onPrepared or onError reports the outcome.
        mPlayer.prepareAsync();
    }

    public void provideData(byte[] data, long len)
    {
        // this is a no-op
    }

    /**
     * Implemented in native code. Each callback passes mMediaId so the native side can tell the
     * wrappers apart.
     */
    protected native void onPreparedNative(String id, int duration);
    protected native void onVideoSizeChangedNative(String id, int width, int height);
    protected native void onErrorNative(String id, int what, int extra);
    protected native void onCompletionNative(String id);
    protected native void getVideoData(String id, long offset, int len);
    protected native long getVideoFileLength(String id);
    protected native void onFrameAvailableNative(String id, int position);

    /**
     * Latches the newest frame into the GL texture. The GL context that owns the texture must be
     * current on the calling thread, and setTexture must have run, since mTexture is null until
     * then.
     */
    public synchronized void updateTexture() {
        mTexture.updateTexImage();
    }

    /**
     * Fills matrix, which must hold at least 16 floats, with the transform for the frame latched
     * by the last updateTexture.
     */
    public synchronized void getTransformationMatrix(float[] matrix) {

        mTexture.getTransformMatrix(matrix);
    }

    public synchronized boolean isPlaying()
    {
        return mPlayer.isPlaying();
    }

    public synchronized void play()
    {
        mPlayer.start();
    }

    public synchronized void pause()
    {
        mPlayer.pause();
    }

    public synchronized void seekTo(int msec)
    {
        mPlayer.seekTo(msec);
    }

    public synchronized void setLooping(boolean looping)
    {
        mPlayer.setLooping(looping);
    }

    public synchronized void setVolume(float volume)
    {
        mPlayer.setVolume(volume, volume);
    }

    /**
     * Stops and resets where the player's state allows it, then always releases the player, and
     * the texture too if setTexture ran. The instance cannot be used afterwards.
     */
    public synchronized void release()
    {
        Log.d("MediaPlayerWrapper", "In release");
        try {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();
        }
        catch (IllegalStateException e) {
            // The player may be in a state where stop or reset is not allowed; release it anyway.
        }

        mPlayer.release();
        if (mTexture != null) {
            mTexture.release();
        }
    }
}
