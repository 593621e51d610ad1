interface OffsetConstants
{
    /**
     * Equals GameConfig.deg30 and is read when this interface initializes.
     */
    static final int baseOffset = GameConfig.deg30;
}
