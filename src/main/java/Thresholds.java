interface Thresholds
{
    static final int leftMargin = GameConfig.deg105;
    static final int topMargin = GameConfig.deg75;
    /**
     * Computed through MathUtil when the interface initializes; this is not a compile-time
     * constant.
     */
    static final int scaledWidth = MathUtil.scaleValue(MathUtil.degreesToFixed(50));
    static final int scaledHeight = MathUtil.scaleValue(MathUtil.degreesToFixed(25));
}
