package briverel.quran.misharialbaghli;

/**
 * How the episode screen plays a remote episode that is not downloaded: stream it, or download it
 * first. PodcastPreferences stores the choice by name.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
