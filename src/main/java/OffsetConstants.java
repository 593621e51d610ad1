/**
 * Shot cone width, taken from GameConfig's thirty-degree angle.
 */
interface OffsetConstants
{
    static final int shotConeWidth = GameConfig.deg30;
}
