// Constant tables
interface LevelTables {

    int[] progressSteps = {
        300, 300, 300, 300, 300,
        300, 300, 300, 300, 300,
    };

    // Evaluated during interface initialization
    boolean ready = initTables();

    // Five evenly spaced values from Thresholds.swingStepBaseMin to Thresholds.swingStepBaseMax
    static int[] buildSwingStepBases() {
        // Integer division truncates the middle stops, while stops[0] and stops[4] equal
        // swingStepBaseMin and swingStepBaseMax exactly.
        int[] stops = new int[5];
        int span = Thresholds.swingStepBaseMax - Thresholds.swingStepBaseMin;
        stops[0] = Thresholds.swingStepBaseMin + span * 0 / 4;
        stops[1] = Thresholds.swingStepBaseMin + span * 1 / 4;
        stops[2] = Thresholds.swingStepBaseMin + span * 2 / 4;
        stops[3] = Thresholds.swingStepBaseMin + span * 3 / 4;
        stops[4] = Thresholds.swingStepBaseMin + span * 4 / 4;
        return stops;
    }

    // Builds two local color tables that are not used further; always returns true
    static boolean initTables() {
        int[] colors = {16773120, 0, 0, 16777215, 16777215, 12993312, 1791, 16777215, 16711680, 0, 16711680, 16777215};
        int[] shades = {0, 10460830, 7960953, 15658734};
        return true;
    }

    /**
     * Reading Thresholds here initializes that interface first, since its values are not
     * compile-time constants.
     */
    int[] swingStepBases = buildSwingStepBases();

    // Three-stop color gradient
    int[] redGradient = {
        0xffdf0000, 0xffff9679, 0xffdf0000,
    };

    // Four-stop color gradient
    int[] warmGradient = {
        0xffdf0000, 0xffff9679, 0xfffffcd2, 0xffdf0000,
    };

    int[] weaponStats = {
        12, 50000, 25,
        15, 1, 0,
        12, 50000, 50,
        15, 1, 0,
        4, 4, 200,
        30, 1, 30,
        3, 3, 0,
        30, 1, 9,
        12, 50000, 35,
        15, 1, 0,
        5, 10, 70,
        30, 1, 15,
        5, 10, 70,
        30, 1, 15,
    };

    int[] waveHeights = {
        15, 16, 17, 16, 15,
        14, 13, 14, 15,
    };

    int[] puckTypes = {
        3, -1, 10, 11,
    };

    int[] scoreShifts = {
        4, 16, 32,
        64, 256,
    };

    int[] actionKeys = {
        94, 96, 97,
        98, 100,
    };
}
