/**
 * Dialog music: a music sound (ids 0-8, channel 0) that key-wait dialog panels play while open.
 */
final class MusicTrack {
    /**
     * Only holds the id; Game plays and stops the music.
     */
    private final int soundId;

    MusicTrack(int soundId) {
        this.soundId = soundId;
    }

    void play() {
        Game.playMusic(soundId);
    }

    void stop() {
        Game.stopMusic();
    }
}
