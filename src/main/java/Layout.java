/**
 * Holds shared layout and tuning constants: edges derived from the GameEngine screen size, speed
 * and step tables, and fixed road breakpoints 0, 25, 55 and 100. For example, offsets holds 0 and
 * (45 << 1) / 3 = 90 / 3 = 30, and stepScales multiplies each step size by 14, giving 14, 42 and
 * 70.
 */
interface Layout {
    int rightEdge = GameEngine.screenWidth - 20;
    int bottomEdge = GameEngine.screenHeight - 60;
    int[] speedSteps = {10, 15, 20};
    int lineLimit = 45;
    int[] offsets = {0, (lineLimit << 1) / 3};
    int[] stepSizes = {1, 3, 5};
    int[] stepScales = {stepSizes[0] * 14, stepSizes[1] * 14, stepSizes[2] * 14};
    int[] stepCounts = {5, 4, 3};
    int[] roadBreakpoints = buildRoadBreakpoints();

    static int[] buildRoadBreakpoints() {
        // this profile is built but never used
        int[] roadProfile = {1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 3,
                             3, 3, 2, 2, 0, 1, 0, 1, 2, 2, 3, 3, 3, 5, 5, 5,
                             4, 3, 2, 1, 0, 2, 3, 4, 5, 5, 5, 7, 6, 6, 5, 4, 3,
                             1, 3, 4, 5, 6, 6, 7, 7, 8, 8, 7, 6, 5, 4, 2, 2, 4,
                             5, 6, 7, 8, 8, 9, 8, 7, 6, 5, 3, 2, 2, 3, 5, 6, 7,
                             8, 9, 9, 9, 8, 7, 6, 4, 1, 4, 6, 7, 8, 9, 9, 9};
        return new int[]{0, 25, 55, 100};
    }
}
