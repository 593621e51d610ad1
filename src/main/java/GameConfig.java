/**
 * Interface of angle constants. Each constant is a degree value converted once with
 * MathUtil.degreesToFixed. Because each value comes from a method call and not a literal, the
 * values are computed when the interface is first initialized. OffsetConstants and Thresholds
 * build their own angles from these fields.
 */
interface GameConfig
{
    static final int deg0 =                               MathUtil.degreesToFixed(0);
    static final int deg15 =                              MathUtil.degreesToFixed(15);
    static final int deg30 =                              MathUtil.degreesToFixed(30);
    static final int deg45 =                              MathUtil.degreesToFixed(45);
    static final int deg60 =                              MathUtil.degreesToFixed(60);
    static final int deg75 =                              MathUtil.degreesToFixed(75);
    static final int deg90 =                              MathUtil.degreesToFixed(90);
    static final int deg105 =                             MathUtil.degreesToFixed(105);
    static final int deg120 =                             MathUtil.degreesToFixed(120);
    static final int deg135 =                             MathUtil.degreesToFixed(135);
    static final int deg165 =                             MathUtil.degreesToFixed(165);
    static final int deg180 =                             MathUtil.degreesToFixed(180);
    static final int deg195 =                             MathUtil.degreesToFixed(195);
    static final int deg225 =                             MathUtil.degreesToFixed(225);
    static final int deg255 =                             MathUtil.degreesToFixed(255);
    static final int deg270 =                             MathUtil.degreesToFixed(270);
    static final int deg285 =                             MathUtil.degreesToFixed(285);
    static final int deg315 =                             MathUtil.degreesToFixed(315);
    static final int deg345 =                             MathUtil.degreesToFixed(345);
    /**
     * deg360 is a full turn; check degreesToFixed before assuming it compares equal to deg0.
     */
    static final int deg360 =                             MathUtil.degreesToFixed(360);
    /**
     * deg23 breaks the fifteen-degree sequence above and sits last, after deg360.
     */
    static final int deg23 =                              MathUtil.degreesToFixed(23);
}
