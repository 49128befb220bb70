abstract class LayoutConstants {
    /**
     * Evaluated once at class initialization, so it reads GameCanvas.screenWidth and
     * screenHeight as they stand then; later changes to the screen size do not move the HUD.
     */
    static int hudX = GameCanvas.screenWidth - 20;
    static int hudY = GameCanvas.screenHeight - 15;
    static int[] gapSizes = {10, 15, 20};
    static int screenWidth = initScreenWidth();
    static int screenHeight = initScreenHeight();
    static int tileSize = initTileSize();
    /**
     * Two thirds of tileSize, in integer math: 17 gives 34 / 3 = 11.
     */
    static int[] tileOffsets = {0, (tileSize << 1) / 3};
    static int[] columnWeights = {1, 3, 5};
    /**
     * Each weight times 14, giving widths 14, 42 and 70.
     */
    static int[] columnWidths = {columnWeights[0] * 14, columnWeights[1] * 14, columnWeights[2] * 14};
    static int[] rowHeights = {5, 4, 3};
    static int[] frameSequence = {1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 3, 3, 3, 2, 2, 0, 1, 0, 1, 2, 2, 3, 3, 3, 5, 5, 5, 4, 3, 2, 1, 0, 2, 3, 4, 5, 5, 5, 7, 6, 6, 5, 4, 3, 1, 3, 4, 5, 6, 6, 7, 7, 8, 8, 7, 6, 5, 4, 2, 2, 4, 5, 6, 7, 8, 8, 9, 8, 7, 6, 5, 3, 2, 2, 3, 5, 6, 7, 8, 9, 9, 9, 8, 7, 6, 4, 1, 4, 6, 7, 8, 9, 9, 9};
    static int[] thresholds = {0, 25, 55, 100};

    static int initScreenWidth() {
        return 80;
    }

    static int initScreenHeight() {
        return 80;
    }

    static int initTileSize() {
        return 17;
    }
}
