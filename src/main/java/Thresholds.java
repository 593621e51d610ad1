/**
 * Swing angle limits from GameConfig, plus step bases from scaled fixed-point degree values.
 */
interface Thresholds
{
    static final int swingHighAngle = GameConfig.deg105;
    static final int swingLowAngle = GameConfig.deg75;
    static final int swingStepBaseMax = MathUtil.scaleValue(MathUtil.degreesToFixed(50));
    static final int swingStepBaseMin = MathUtil.scaleValue(MathUtil.degreesToFixed(25));
}
