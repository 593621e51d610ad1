/**
 * Sound effects manager.
 * Channel 0 plays sounds 0-8 from preloaded sample data; channels 1-2 play the other sounds.
 */
public final class SoundPlayer {
    // Sample data for sounds 0-8
    private static byte[][] sampleData = new byte[9][];

    // Sound ID to priority lookup table
    private static byte[][] priorityTable = {
        {0, 1}, {1, 1}, {2, 1},
        {5, 1}, {3, 1}, {4, 1},
        {6, 1}, {7, 1}, {8, 1},
        {13, 5}, {12, 2}, {12, 2},
        {13, 2}, {9, 3}, {10, 3},
        {11, 3}, {35, 2}, {36, 2},
        {42, 4}, {39, 3}, {40, 3},
        {41, 3}, {14, 4}, {15, 4},
        {44, 3}, {16, 4}, {17, 4},
        {18, 4}, {19, 4}, {20, 4},
        {21, 4}, {22, 4}, {23, 5},
        {24, 3}, {25, 3}, {27, 4},
        {26, 5}, {30, 3}, {31, 2},
        {32, 2}, {33, 3}, {34, 3},
        {28, 3}, {29, 3}, {38, 5},
        {43, 3}
    };

    // Length in ms of each sound (IDs 0-44), passed to SpriteEffect.setSoundLength
    private static int[] soundLengths = {
        4359,  6452,  42792,
        53509, 42292, 42011,
        41995, 41792, 30778,
        510,   640,   640,
        510,   70,    130,
        260,   570,   320,
        320,   320,   380,
        510,   380,   130,
        380,   320,   760,
        380,   760,   510,
        640,   260,   450,
        510,   450,   450,
        450,   190,   950,
        450,   640,   260,
        120,   120,   500,
    };

    // ID of the last sound started on channel 1/2
    private static int[] playingIds = new int[2];

    // Initialize sound system: open stream, allocate channels, register samples 9-44
    static void initSounds() {
        // Exceptions are swallowed, so a failure leaves the remaining IDs unregistered, and play
        // goes on without them.
        try {
            MathUtil.openStream("/0");
            SpriteEffect.allocSounds(45);
            // IDs 0-8 are skipped here; playSound feeds them from sampleData instead.
            for (int i = 9; i < 45; i++) {
                if (!SpriteEffect.hasSound(i)) {
                    SpriteEffect.loadSample("/2", i);
                    SpriteEffect.setSoundLength(i, soundLengths[i]);
                }
            }
        } catch (Exception e) {
        }
    }

    // Open the sound archive and read the 9 base sound samples
    static void loadSounds() {
        MathUtil.openArchive("/2");
        // Archive entries 0-8 fill sampleData, indexed by sound ID.
        for (int i = 0; i <= 8; i++) {
            sampleData[i] = MathUtil.readEntry(i);
        }
        MathUtil.closeArchive();
    }

    private static boolean isPlaying(int channel) {
        try {
            return SpriteEffect.isChannelActive(channel);
        } catch (Exception e) {
            return false;
        }
    }

    // Play a sound: IDs 0-8 use channel 0 and replace a playing sound only if their table value is lower;
    // other IDs use a free channel 1 or 2
    static void playSound(int soundIdx, int volume) {
        // Out-of-range IDs and the muted state drop the request.
        if (soundIdx < 0 || soundIdx >= 45 || MathUtil.muted) {
            return;
        }

        int chIdx = 0;

        if (soundIdx < 0 || soundIdx >= 9) {
            chIdx = -1;
            int freeCount = 0;
            // An ID already playing on channel 1 or 2 is not restarted. Among free channels the
            // last one found wins, which is channel 2.
            for (int ch = 0; ch < 2; ch++) {
                if (isPlaying(1 + ch)) {
                    if (soundIdx == SpriteEffect.currentSound(1 + ch)) {
                        return;
                    }
                } else {
                    freeCount++;
                    chIdx = 1 + ch;
                }
            }

            // With both channels free, reuse the channel that last played this ID
            if (freeCount > 1) {
                for (int ch = 0; ch < 2; ch++) {
                    if (playingIds[ch] == soundIdx) {
                        chIdx = 1 + ch;
                    }
                }
            }
            if (chIdx == -1) {
                return;
            }
        } else if (isPlaying(0)) {
            int playing = SpriteEffect.currentSound(0);
            if (soundIdx == playing) {
                chIdx = -1;
            } else if (getPriority(soundIdx) >= getPriority(playing)) {
                chIdx = -1;
            }
            if (chIdx == -1) {
                return;
            }
        }

        // Stopping channel 0 clears the base samples, so the sample is loaded again right after.
        stopChannel(chIdx);

        if (chIdx == 0) {
            try {
                SpriteEffect.startSample(sampleData[soundIdx], 0, soundIdx, true);
            } catch (Exception e) {
            }
        }

        SpriteEffect.play(chIdx, soundIdx, volume, 100, getPriority(soundIdx));

        if (chIdx != 0) {
            // Remembered for the channel-reuse check above.
            playingIds[chIdx - 1] = soundIdx;
        }
    }

    // Stop a sound channel; channel 0 also clears the base samples
    static void stopChannel(int channel) {
        SpriteEffect.releaseChannel(channel);
        if (channel == 0) {
            for (int slot = 0; slot <= 8; slot++) {
                try {
                    SpriteEffect.clearSample(slot);
                } catch (Exception e) {
                }
            }
        }
    }

    static void stopAll() {
        for (int ch = 0; ch < 3; ch++) {
            stopChannel(ch);
        }
    }

    // Look up the priority value for a sound ID from the priority table
    private static int getPriority(int soundIdx) {
        // The first match wins: ID 13 gives 5 and ID 12 gives 2 despite the later duplicates. ID
        // 37 is absent and gives -1.
        for (int slot = 0; slot < priorityTable.length; slot++) {
            if (priorityTable[slot][0] == soundIdx) {
                return priorityTable[slot][1];
            }
        }
        return -1;
    }
}
