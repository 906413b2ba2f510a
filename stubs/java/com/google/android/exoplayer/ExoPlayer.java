// Stand-in for ExoPlayer r1's ExoPlayer (written from its callers): a plain player that decodes nothing.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A player with a playback thread of its own. Its Listener events arrive on the Looper of the thread
 * that created it (the main Looper when that thread has none). prepare prepares the renderers on the
 * playback thread (the source reads the whole stream there), then the player goes BUFFERING and
 * READY. The position counts wall-clock time while READY and playWhenReady, and the player goes
 * ENDED when it reaches the duration.
 */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayWhenReadyCommitted();
        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    long getDuration();

    long getCurrentPosition();

    void seekTo(long positionMs);

    void stop();

    void release();

    void sendMessage(TrackRenderer target, int messageType, Object message);

    void blockingSendMessage(TrackRenderer target, int messageType, Object message);

    final class Factory {

        private Factory() {
        }

        /**
         * This stub ignores rendererCount, minBufferMs and minRebufferMs, whereas ExoPlayer r1
         * uses them to size the player's renderer slots and its buffering thresholds.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new Player();
        }

        private static final class Player implements ExoPlayer, Runnable {

            private final Handler eventHandler;
            private final List<Listener> listeners = new CopyOnWriteArrayList<>();
            private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
            private final Thread thread = new Thread(this, "ExoPlayer playback");

            private volatile int state = STATE_IDLE;
            private volatile boolean playWhenReady;     // as last set by the application
            private volatile long positionUs;
            private volatile long durationUs = -1;
            private volatile boolean released;

            // Playback thread only.
            private TrackRenderer[] renderers = new TrackRenderer[0];
            private boolean playing;                    // playWhenReady as the playback thread has it
            private long clockNanos;
            private boolean quit;

            Player() {
                Looper looper = Looper.myLooper();
                eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
                thread.setDaemon(true);
                thread.start();
            }

            @Override
            public void addListener(Listener listener) {
                listeners.add(listener);
            }

            @Override
            public void prepare(final TrackRenderer... renderers) {
                tasks.add(() -> prepareInternal(renderers));
            }

            @Override
            public void setPlayWhenReady(final boolean playWhenReady) {
                if (this.playWhenReady != playWhenReady) {
                    this.playWhenReady = playWhenReady;
                    final int playbackState = state;
                    notifyListeners(l -> l.onPlayerStateChanged(playWhenReady, playbackState));
                    tasks.add(() -> {
                        playing = playWhenReady;
                        notifyListeners(Listener::onPlayWhenReadyCommitted);
                    });
                }
            }

            @Override
            public boolean getPlayWhenReady() {
                return playWhenReady;
            }

            @Override
            public int getPlaybackState() {
                return state;
            }

            /** The duration in ms from the stream's header; -1 until prepared. */
            @Override
            public long getDuration() {
                return durationUs < 0 ? -1 : durationUs / 1000;
            }

            @Override
            public long getCurrentPosition() {
                return positionUs / 1000;
            }

            @Override
            public void seekTo(final long positionMs) {
                tasks.add(() -> {
                    positionUs = Math.max(0, positionMs * 1000);
                    if (durationUs >= 0) {
                        positionUs = Math.min(positionUs, durationUs);
                    }
                    if (state == STATE_ENDED) {
                        setState(STATE_READY);
                    }
                });
            }

            @Override
            public void stop() {
                tasks.add(this::stopInternal);
            }

            /** Stops the player and ends its thread, waiting for it; no Listener events follow. */
            @Override
            public void release() {
                released = true;
                tasks.add(() -> {
                    stopInternal();
                    quit = true;
                });
                try {
                    thread.join();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void sendMessage(final TrackRenderer target, final int messageType, final Object message) {
                tasks.add(() -> target.handleMessage(messageType, message));
            }

            /** Like sendMessage, and waits until the playback thread has handled the message. */
            @Override
            public void blockingSendMessage(final TrackRenderer target, final int messageType, final Object message) {
                if (released) {
                    return;
                }
                final CountDownLatch handled = new CountDownLatch(1);
                tasks.add(() -> {
                    target.handleMessage(messageType, message);
                    handled.countDown();
                });
                try {
                    handled.await();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            /** The playback thread: runs the tasks in order and counts the position while playing. */
            @Override
            public void run() {
                clockNanos = System.nanoTime();
                while (!quit) {
                    advance();
                    if (isPlaying() && positionUs >= durationUs) {
                        setState(STATE_ENDED);
                    }
                    Runnable task;
                    try {
                        task = isPlaying() ? tasks.poll(10, TimeUnit.MILLISECONDS) : tasks.take();
                    }
                    catch (InterruptedException e) {
                        continue;
                    }
                    if (task != null) {
                        advance();
                        task.run();
                        clockNanos = System.nanoTime();   // time spent in a task is not played
                    }
                }
            }

            private boolean isPlaying() {
                return state == STATE_READY && playing;
            }

            private void advance() {
                long now = System.nanoTime();
                if (isPlaying()) {
                    positionUs = Math.min(durationUs, positionUs + (now - clockNanos) / 1000);
                }
                clockNanos = now;
            }

            private void prepareInternal(TrackRenderer[] toPrepare) {
                renderers = toPrepare;
                setState(STATE_PREPARING);
                long duration = 0;
                try {
                    for (TrackRenderer renderer : renderers) {
                        duration = Math.max(duration, renderer.prepare());
                    }
                }
                catch (final ExoPlaybackException e) {
                    notifyListeners(l -> l.onPlayerError(e));
                    stopInternal();
                    return;
                }
                durationUs = duration;
                positionUs = Math.min(positionUs, duration);
                setState(STATE_BUFFERING);
                setState(STATE_READY);
            }

            private void stopInternal() {
                for (TrackRenderer renderer : renderers) {
                    renderer.release();
                }
                renderers = new TrackRenderer[0];
                setState(STATE_IDLE);
            }

            private void setState(final int newState) {
                if (state != newState) {
                    state = newState;
                    final boolean playWhenReadyNow = playWhenReady;
                    notifyListeners(l -> l.onPlayerStateChanged(playWhenReadyNow, newState));
                }
            }

            private void notifyListeners(final Consumer<Listener> event) {
                eventHandler.post(() -> {
                    if (!released) {
                        for (Listener listener : listeners) {
                            event.accept(listener);
                        }
                    }
                });
            }
        }
    }
}
