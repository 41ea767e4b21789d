package musicbox.one.material.blue.music.mp3.downloader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
