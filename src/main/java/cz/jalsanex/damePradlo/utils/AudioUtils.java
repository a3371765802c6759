package cz.jalsanex.damePradlo.utils;

import cz.jalsanex.damePradlo.ExceptionHandler;

import java.net.URL;

import javafx.scene.media.AudioClip;

/**
 * Plays the spoken prompts. A clip plays on the thread "audioThread", which stops it when
 * interrupted, so a scene switch cuts the previous scene's prompt short.
 */
public class AudioUtils {

    /**
     * Returns the playing clip, or null when the resource is missing or no audio can be played.
     */
    public static AudioClip playSound(String resourcePath) {
        URL url = AudioUtils.class.getResource(resourcePath);
        if (url == null) {
            ExceptionHandler.logException(new IllegalArgumentException("Missing sound " + resourcePath));
            return null;
        }
        try {
            AudioClip clip = new AudioClip(url.toExternalForm());
            Thread audioThread = new Thread(() -> {
                clip.play();
                try {
                    while (clip.isPlaying()) {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    clip.stop();
                }
            }, "audioThread");
            audioThread.setDaemon(true);
            audioThread.start();
            return clip;
        } catch (Exception | LinkageError e) {
            ExceptionHandler.logException(e);
            return null;
        }
    }

    public static void stopPlayback(AudioClip clip) {
        stopPlayback(clip, true);
    }

    /**
     * Stops the clip when stop is true; false leaves it playing.
     */
    public static void stopPlayback(AudioClip clip, boolean stop) {
        if (clip != null && stop) {
            clip.stop();
        }
    }
}
