class Sprite
{
    int state;
    int subState;
    int type;
    // world position in 8-bit fixed point
    int posX;
    int posY;
    int facing;
    private int aux;
    int drawX;
    int drawY;
    int velocityY;
    int flags;
    int[] attributes;
    public static Vec2[] entities = new Vec2[1000];
    public static int pendingCount = 0;
    int[] boundsBuf = new int[4];
    private static int[] scratchBounds = new int[4];
    private int mode;
    int priority;
    SpriteEffect effect;
    SpriteEffect overlayEffect;
    private SpriteEffect ambientEffect;
    int groupId;
    Sprite linkedActor;
    int pendingAction = -1;
    private static int counter = 0;
    public static int totalCount;
    
    // Reads a spawn record: [1] group, [2]/[3] tile position, the rest depends on the type
    private void init(final int type, final short[] data) {
        this.type = type;
        this.groupId = data[1];
        // For example, tile 5 becomes 1280, and computeTile shifts it back to 5.
        this.posX = data[2] << 8;
        this.posY = data[3] << 8;
        // This must run before the switch, because case 108 and the effect creation after the
        // switch both read drawX and drawY.
        this.computeTile();
        int anim = 0;
        int animFlag = -1;
        int sheetIndex = -1;
        switch (this.type) {
            case 0: {
                this.attributes = new int[17];
                anim = (this.attributes[0] = data[4]);
                this.flags = data[5];
                this.priority = data[6];
                final int base = data[7];
                int scaled;
                // Difficulty 0 doubles the value and 2 halves it with an arithmetic shift, so 7
                // becomes 14 or 3, and -7 becomes -4 at difficulty 2. Any other difficulty keeps
                // it. Both attributes[1] and [2] receive the result.
                if (Game.difficulty == 0) {
                    scaled = data[7] << 1;
                }
                else if (Game.difficulty == 2) {
                    scaled = data[7] >> 1;
                }
                else {
                    scaled = base;
                }
                // This is the same array as this.attributes, so indexes 1 and 2 both end up
                // holding the scaled value.
                final int[] attributes = this.attributes;
                this.attributes[1] = scaled;
                attributes[2] = scaled;
                this.attributes[5] = 100;
                this.attributes[6] = this.attributes[5];
                this.attributes[12] = data[8];
                this.attributes[16] = 1;
                this.facing = 12800;
                this.state = 0;
                break;
            }
            case 1: {
                this.attributes = new int[9];
                anim = (this.attributes[0] = data[4]);
                this.flags = data[5];
                this.priority = data[6];
                this.attributes[1] = data[7];
                this.mode = data[8];
                this.attributes[2] = data[9];
                this.attributes[3] = data[10];
                this.attributes[4] = data[11];
                this.attributes[5] = this.attributes[4];
                this.attributes[6] = 100;
                this.attributes[8] = Options.resolveGroup(this.groupId);
                this.state = 0;
                // attributes[5] was already copied from data[11] above, so it keeps the record
                // value while attributes[4] is forced to 30. Swapping these steps would change
                // attributes[5].
                if (data[10] == 3) {
                    this.velocityY = -60;
                    this.attributes[4] = 30;
                }
                break;
            }
            case 9: {
                this.attributes = new int[10];
                anim = (this.attributes[0] = data[4]);
                this.attributes[1] = data[7];
                this.attributes[2] = data[8];
                this.attributes[3] = 0;
                this.attributes[4] = data[9];
                this.attributes[5] = data[10];
                this.attributes[6] = data[11];
                this.attributes[7] = data[12];
                this.attributes[8] = data[13];
                this.attributes[9] = data[14];
                this.flags = data[5];
                this.priority = data[6];
                break;
            }
            case 10: {
                this.attributes = new int[14];
                this.attributes[0] = data[5];
                this.attributes[1] = data[6];
                this.attributes[2] = data[7];
                this.attributes[4] = data[8];
                this.attributes[5] = data[9];
                this.attributes[7] = data[10];
                this.attributes[10] = data[11];
                // The short is scaled by 1000. The largest short gives 32767000, which still fits
                // in an int.
                this.attributes[11] = data[12] * 1000;
                this.attributes[12] = 0;
                this.attributes[13] = data[13];
                this.flags = data[4];
                // State is set only for attributes[5] equal to 0 or 1. Any other value leaves
                // state as it was.
                if (this.attributes[5] == 0) {
                    this.state = 0;
                }
                else if (this.attributes[5] == 1) {
                    this.state = 3;
                }
                sheetIndex = 4;
                this.priority = 100;
                break;
            }
            case 7: {
                this.attributes = new int[26];
                anim = (this.attributes[1] = data[5]);
                sheetIndex = (this.attributes[0] = data[4]);
                this.attributes[3] = -1;
                for (int i = 0; i < 15; ++i) {
                    this.attributes[10 + i] = 0;
                }
                this.priority = 100;
                this.flags = 12;
                animFlag = 1;
                break;
            }
            case 4: {
                this.attributes = new int[3];
                this.attributes[0] = data[4];
                anim = (this.attributes[1] = data[5]);
                this.flags = data[6];
                this.priority = data[7];
                this.attributes[2] = data[8];
                // attributes[0] indexes Game.itemSheets outside the try, so a value outside the
                // table throws out of init.
                sheetIndex = Game.itemSheets[this.attributes[0]];
                switch (sheetIndex) {
                    // On sheet 3, animations 0 to 4 are started with animFlag 1. Other sheets and
                    // animations keep -1.
                    case 3: {
                        switch (anim) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4: {
                                animFlag = 1;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 39: {
                this.attributes = new int[5];
                anim = data[4];
                this.flags = data[6];
                this.priority = data[7];
                this.attributes[0] = data[5];
                this.attributes[1] = data[8];
                this.attributes[2] = data[9];
                this.attributes[3] = data[10];
                this.attributes[4] = data[11];
                break;
            }
            case 101: {
                this.attributes = new int[2];
                this.attributes[0] = data[4];
                this.attributes[1] = data[6];
                this.flags = data[5];
                break;
            }
            case 30: {
                this.attributes = new int[36];
                this.attributes[0] = Options.resolveGroup(this.groupId);
                anim = data[4];
                this.flags = data[5];
                this.priority = data[6];
                this.attributes[1] = data[7];
                this.attributes[2] = this.attributes[1];
                this.attributes[3] = data[8];
                this.attributes[4] = data[9];
                this.attributes[6] = 1;
                this.attributes[7] = data[10];
                this.attributes[8] = data[11];
                this.attributes[9] = data[12];
                this.attributes[10] = data[13];
                this.attributes[21] = data[14];
                this.mode = data[15];
                this.attributes[24] = data[16];
                this.attributes[25] = data[17];
                this.attributes[26] = data[18];
                this.attributes[12] = data[19];
                this.attributes[30] = data[20];
                this.configure(this.attributes[10]);
                this.setActionState(0);
                break;
            }
            case 31: {
                this.attributes = new int[28];
                this.attributes[0] = Options.resolveGroup(this.groupId);
                anim = data[4];
                this.flags = data[5];
                this.priority = data[6];
                this.attributes[1] = data[7];
                this.attributes[2] = this.attributes[1];
                this.attributes[3] = data[8];
                this.attributes[5] = 1;
                this.attributes[6] = data[9];
                this.attributes[7] = data[10];
                this.attributes[8] = data[11];
                this.attributes[9] = data[12];
                this.attributes[10] = data[13];
                this.attributes[12] = data[14];
                this.mode = data[15];
                this.attributes[17] = data[16];
                this.attributes[14] = data[17];
                this.attributes[21] = data[18];
                this.attributes[23] = data[19];
                this.configure(this.attributes[9]);
                this.setActionState(0);
                break;
            }
            case 26: {
                this.attributes = new int[19];
                this.attributes[0] = Options.resolveGroup(this.groupId);
                anim = data[4];
                this.flags = data[5];
                this.priority = data[6];
                this.attributes[1] = data[7];
                this.attributes[2] = this.attributes[1];
                this.attributes[3] = data[8];
                this.attributes[4] = data[9];
                this.attributes[5] = data[10];
                this.attributes[6] = data[11];
                this.attributes[9] = data[12];
                this.attributes[8] = data[13];
                this.attributes[18] = data[14];
                this.setStoneState(0);
                break;
            }
            case 27: {
                this.attributes = new int[22];
                this.attributes[0] = Options.resolveGroup(this.groupId);
                anim = data[4];
                this.mode = data[5];
                this.flags = data[6];
                this.priority = data[7];
                this.attributes[1] = data[8];
                this.attributes[2] = this.attributes[1];
                this.attributes[3] = data[9];
                this.attributes[5] = 1;
                this.attributes[6] = data[10];
                this.attributes[7] = data[11];
                this.attributes[8] = data[12];
                this.attributes[9] = data[13];
                this.attributes[10] = data[14];
                this.attributes[12] = data[15];
                this.attributes[17] = data[16];
                if (this.isChasing()) {
                    this.attributes[14] = 5;
                }
                else {
                    this.attributes[14] = data[17];
                }
                this.setThwompState(0);
                break;
            }
            case 8: {
                this.attributes = new int[2];
                anim = data[4];
                this.flags = data[5];
                this.priority = data[6];
                this.attributes[0] = data[7];
                // Stored in the same 8-bit fixed point as the position, so 3 becomes 768.
                this.attributes[1] = data[8] << 8;
                break;
            }
            case 5: {
                this.attributes = new int[3];
                anim = (this.attributes[0] = data[4]);
                this.flags = data[5];
                this.priority = data[6];
                this.initCoin();
                break;
            }
            case 2: {
                this.attributes = new int[23];
                this.attributes[0] = data[0];
                this.attributes[1] = data[2];
                this.attributes[2] = data[3];
                // attributes[1] and [2] keep the raw tile position, while [3] and [4] are
                // converted to fixed point. For example, 6 becomes 1536.
                this.attributes[3] = data[4] << 8;
                this.attributes[4] = data[5] << 8;
                this.attributes[7] = 178;
                this.attributes[14] = data[8];
                this.attributes[19] = data[9];
                this.attributes[20] = data[10];
                this.facing = data[6];
                this.priority = data[7];
                // This ORs in 0x8 and 0x10000 and keeps any bits already set. Type 2 is skipped
                // below, so it never gets an effect.
                this.flags |= 0x10008;
                this.state = 0;
                break;
            }
            case 13: {
                this.attributes = new int[4];
                this.attributes[0] = data[4];
                anim = (this.attributes[1] = data[5]);
                this.flags = data[6];
                this.flags |= 0x10000;
                this.priority = data[7];
                this.attributes[2] = data[8];
                this.attributes[3] = data[2];
                sheetIndex = Game.itemSheets[this.attributes[0]];
                break;
            }
            case 32: {
                this.attributes = new int[8];
                anim = (this.attributes[0] = data[4]);
                this.flags = data[5];
                this.priority = data[6];
                this.attributes[5] = data[11];
                this.attributes[6] = data[12];
                this.attributes[7] = data[13];
                this.attributes[1] = data[7];
                this.attributes[2] = data[8];
                this.attributes[3] = data[9];
                this.attributes[4] = data[10];
                break;
            }
            case 33: {
                anim = data[4];
                this.mode = data[5];
                this.flags = data[6];
                this.priority = data[7];
                this.attributes = new int[7];
                this.attributes[0] = data[8];
                this.attributes[1] = data[9];
                sheetIndex = Game.bombSheets[this.attributes[1]];
                this.attributes[2] = data[10];
                this.attributes[3] = 0;
                this.attributes[4] = data[11];
                this.state = 0;
                // Game.activeBomb is replaced only in bomb mode and only when a target exists.
                // Otherwise any earlier value is kept.
                if (Game.isBombMode() && !this.hasNoTarget()) {
                    Game.activeBomb = this;
                    break;
                }
                break;
            }
            case 34: {
                this.attributes = new int[3];
                anim = (this.attributes[0] = data[4]);
                this.flags = data[5];
                this.priority = data[6];
                // Each type 34 record overwrites Game.player, so the last one read wins.
                Game.player = this;
                break;
            }
            case 35: {
                this.attributes = new int[9];
                anim = data[4];
                this.flags = data[5];
                this.priority = data[6];
                this.attributes[0] = data[7];
                this.mode = data[8];
                break;
            }
            case 36: {
                this.attributes = new int[11];
                anim = data[4];
                this.flags = data[5];
                this.priority = data[6];
                this.attributes[0] = data[7];
                this.attributes[1] = data[8];
                this.attributes[2] = data[9];
                this.attributes[3] = data[10];
                this.attributes[4] = data[11];
                this.attributes[5] = data[12];
                this.attributes[6] = data[13];
                this.attributes[7] = data[14];
                this.attributes[8] = 0;
                this.attributes[10] = 100;
                break;
            }
            case 37: {
                this.attributes = new int[1];
                anim = data[4];
                this.flags = data[5];
                this.priority = data[6];
                this.attributes[0] = data[7];
                break;
            }
            case 38: {
                this.attributes = new int[13];
                anim = data[4];
                this.flags = data[5];
                this.priority = data[6];
                this.attributes[3] = data[9];
                this.attributes[9] = data[8];
                this.attributes[1] = data[7];
                this.attributes[0] = data[10];
                this.attributes[4] = data[11];
                this.attributes[5] = data[12];
                this.attributes[6] = data[13];
                this.attributes[7] = data[14];
                this.attributes[8] = data[15];
                break;
            }
            case 102: {
                Vec2 vec2;
                (vec2 = new Vec2(this.posX, this.posY)).score = this.groupId;
                vec2.prevIndex = data[5];
                vec2.frame = data[7];
                vec2.syncFrame();
                // The entities array is static and holds 1000 entries, and pendingCount is never
                // checked against it, so a 1001st record of this type throws outside the try
                // below. This Sprite itself gets no attributes and no effect.
                Sprite.entities[Sprite.pendingCount++] = vec2;
                break;
            }
            case 200:
            case 201:
            case 202:
            case 203: {
                this.priority = data[4];
                // 0x20 marks the sprite inactive (see isActive), so types 200 to 203 start
                // inactive and stay that way until updateFlags clears the bit. Their attributes
                // array is never allocated.
                this.flags |= 0x28;
                break;
            }
            case 100: {
                this.flags = data[6];
                this.attributes = new int[9];
                this.attributes[0] = data[7];
                this.attributes[1] = data[4];
                this.attributes[2] = data[5];
                this.attributes[3] = data[8];
                this.attributes[4] = data[9];
                this.attributes[5] = data[10];
                this.attributes[6] = data[11];
                this.attributes[7] = data[12];
                this.attributes[8] = data[13];
                break;
            }
            case 109: {
                this.attributes = new int[10];
                this.flags = data[4];
                this.attributes[0] = data[5];
                this.attributes[1] = data[6];
                this.attributes[2] = data[7];
                this.attributes[3] = data[8];
                this.attributes[4] = data[9];
                this.attributes[5] = data[10];
                this.attributes[6] = data[11];
                this.attributes[7] = data[12];
                this.attributes[8] = data[13];
                this.attributes[9] = data[14];
                break;
            }
            case 108: {
                this.attributes = new int[6];
                this.priority = data[4];
                this.flags = data[5];
                this.attributes[0] = data[6];
                this.attributes[1] = data[7];
                // Both values are halved with a shift, so 9 becomes 4.
                this.attributes[3] = data[8] >> 1;
                this.attributes[4] = data[9] >> 1;
                this.attributes[2] = data[11];
                this.attributes[5] = data[10];
                // The overlay uses sheet 3 and starts at the current draw position. The mirror bit
                // 1 is set below when facing left.
                this.overlayEffect = new SpriteEffect(Game.spriteSheets[3], this.drawX, this.drawY);
                this.overlayEffect.setAnimation(62, 1);
                if (this.isFacingLeft()) {
                    this.overlayEffect.flags |= 1;
                }
                break;
            }
            case 106: {
                this.attributes = new int[1];
                this.attributes[0] = data[4];
                this.flags = data[5];
                break;
            }
            case 103: {
                this.attributes = new int[4];
                this.attributes[0] = data[5];
                this.attributes[1] = data[6];
                this.attributes[3] = data[8];
                this.attributes[2] = data[7];
                this.flags = data[4];
                // Bit 0x4 is added when data[7] is at least 288 or data[8] is at least 384. For
                // example, 300 and 100 set it, while 200 and 300 do not.
                if (this.attributes[2] < 288 && this.attributes[3] < 384) {
                    break;
                }
                this.flags |= 4;
                break;
            }
            case 105: {
                this.attributes = new int[3];
                this.attributes[0] = data[4];
                this.attributes[1] = data[5];
                this.flags = data[6];
                this.attributes[2] = data[7];
                break;
            }
            case 23: {
                this.attributes = new int[6];
                anim = (this.attributes[0] = data[4]);
                this.attributes[1] = data[5];
                this.attributes[2] = data[6];
                this.attributes[3] = data[7];
                this.attributes[4] = 1;
                this.attributes[5] = 1;
                break;
            }
            case 29: {
                break;
            }
            case 107: {
                this.attributes = new int[5];
                this.attributes[0] = data[4];
                this.attributes[1] = data[6];
                this.attributes[2] = data[7];
                this.attributes[3] = data[8];
                this.attributes[4] = data[9];
                this.flags = data[5];
                break;
            }
            case 11: {
                this.attributes = new int[10];
                anim = data[4];
                this.flags = data[5];
                this.priority = data[6];
                this.attributes[1] = data[7];
                this.attributes[3] = data[8];
                this.attributes[5] = data[9];
                this.attributes[7] = data[10];
                this.attributes[9] = data[11];
                break;
            }
            case 16: {
                this.attributes = new int[3];
                anim = (this.attributes[0] = data[4]);
                this.attributes[1] = data[5];
                this.attributes[2] = data[6];
                animFlag = 1;
                sheetIndex = 9;
                this.flags |= 0xc;
                break;
            }
            case 20: {
                this.attributes = new int[15];
                anim = (this.attributes[1] = data[5]);
                this.attributes[0] = data[14];
                this.attributes[2] = data[6];
                this.attributes[3] = data[15];
                this.priority = data[7];
                this.flags = data[4];
                this.attributes[4] = data[8];
                this.attributes[5] = data[9];
                this.attributes[6] = data[10];
                this.attributes[7] = data[11];
                this.attributes[8] = data[12];
                this.attributes[9] = data[13];
                this.attributes[10] = data[16];
                break;
            }
            case 19: {
                this.attributes = new int[6];
                anim = (this.attributes[1] = data[5]);
                this.attributes[4] = data[8];
                // A value inside the objectTypes table is mapped through it. A larger value is
                // used directly as the sheet index.
                if (data[4] < Game.objectTypes.length) {
                    sheetIndex = (this.attributes[0] = Game.objectTypes[data[4]]);
                }
                else {
                    sheetIndex = (this.attributes[0] = data[4]);
                }
                this.flags = data[6];
                this.priority = data[7];
                // Sheet 33 also resets the global Game.objectState, so each such record restarts
                // it.
                if (sheetIndex == 33) {
                    this.state = 0;
                    Game.objectState = 0;
                }
                break;
            }
            case 15: {
                this.attributes = new int[14];
                anim = (this.attributes[0] = data[4]);
                this.attributes[1] = data[7];
                this.attributes[13] = data[8];
                this.attributes[2] = 240;
                int shotIndex;
                // shotParams holds six values per entry, and the first two are copied. For index 2
                // that is elements 12 and 13. If no index is found, both attributes are -1.
                if ((shotIndex = findShotIndex(anim)) >= 0) {
                    final int first = GameData.shotParams[shotIndex * 6];
                    final int second = GameData.shotParams[shotIndex * 6 + 1];
                    this.attributes[11] = first;
                    this.attributes[12] = second;
                }
                else {
                    this.attributes[11] = -1;
                    this.attributes[12] = -1;
                }
                this.flags = data[5];
                this.priority = data[6];
                this.state = 0;
                break;
            }
            case 25: {
                this.attributes = new int[3];
                // The same record value serves as both the flags and attributes[0].
                this.flags = (this.attributes[0] = data[5]);
                this.attributes[1] = data[7];
                this.priority = 100;
                break;
            }
            case 24: {
                this.attributes = new int[12];
                anim = (this.attributes[0] = data[4]);
                this.attributes[1] = data[7];
                this.attributes[2] = data[8];
                this.attributes[3] = data[9];
                this.attributes[4] = data[10];
                // The starting fixed-point position is stored twice, in [8]/[9] and again in
                // [10]/[11].
                this.attributes[8] = this.posX;
                this.attributes[9] = this.posY;
                this.attributes[10] = this.posX;
                this.attributes[11] = this.posY;
                this.flags = data[5];
                this.priority = data[6];
                this.state = 0;
                break;
            }
            case 22: {
                this.attributes = new int[22];
                this.attributes[0] = Options.resolveGroup(this.groupId);
                anim = data[4];
                this.flags = data[5];
                this.priority = data[6];
                // Both attributes start from the same record value.
                this.attributes[2] = this.attributes[3] = data[7];
                this.attributes[4] = data[8];
                this.attributes[6] = data[9];
                this.attributes[9] = data[10];
                this.attributes[10] = data[11];
                this.attributes[11] = data[12];
                this.attributes[5] = 1;
                break;
            }
            case 28: {
                this.attributes = new int[6];
                anim = (this.attributes[0] = data[4]);
                this.flags = data[5];
                this.priority = data[6];
                // An inactive record (0x20) is also made locked (0x10), matching updateFlags,
                // which clears both bits together.
                if ((this.flags & 0x20) != 0) {
                    this.flags |= 0x10;
                }
                this.attributes[1] = data[7];
                this.attributes[2] = data[8];
                this.attributes[3] = data[9];
                this.attributes[4] = data[10];
                this.attributes[5] = data[11];
                // Subtypes 2 and 3 start in state 2. Every other value starts in state 0.
                if (this.attributes[1] != 2 && this.attributes[1] != 3) {
                    this.state = 0;
                    break;
                }
                this.state = 2;
                break;
            }
            case 104: {
                this.attributes = new int[15];
                this.attributes[0] = data[4];
                this.attributes[1] = data[5];
                this.attributes[2] = data[7];
                this.attributes[3] = data[8];
                this.attributes[5] = data[9];
                this.attributes[6] = data[10];
                this.attributes[7] = this.attributes[8] = data[11];
                this.attributes[9] = data[12];
                this.attributes[10] = data[13];
                this.attributes[13] = data[14];
                this.attributes[14] = data[15];
                this.flags = data[6];
                break;
            }
            // A type of -1 fails the range test after the switch, so unknown records get no effect
            // and no attributes.
            default: {
                this.type = -1;
                break;
            }
        }
        // Only types 0 to 99 other than 2 get an effect here, so types 100 and up, type 2 and
        // unknown types keep a null effect. Any exception from creating the effect or setting its
        // animation is swallowed, which can leave effect null or half set up.
        try {
            if (this.type >= 0 && this.type < 100 && !isSkippedType(this.type)) {
                // A case that does not pick a sheet leaves -1, and then the per-type default from
                // Game.typeSheets is used.
                if (sheetIndex < 0) {
                    sheetIndex = Game.typeSheets[this.type];
                }
                this.effect = new SpriteEffect(Game.spriteSheets[sheetIndex], this.drawX, this.drawY);
                this.setTarget(anim, animFlag);
                // The sprite is selected exactly when isMirrored() is true.
                if (!this.isMirrored()) {
                    this.setSelected(false);
                }
                else {
                    this.setSelected(true);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Only type 2 is excluded from effect creation in init.
     */
    static boolean isSkippedType(final int n) {
        return n == 2;
    }
    
    /**
     * Active means bit 0x20 is clear. Bit 0x10 is tested separately by isLocked.
     */
    final boolean isActive() {
        return (this.flags & 0x20) == 0x0;
    }
    
    private boolean isLocked() {
        return (this.flags & 0x10) != 0x0;
    }
    
    /**
     * The type 4 frame check runs on every call, before the inactive test, and needs a non-null
     * effect. Frame 18 plays the sound and moves to animation 19. Frame 50 destroys the sprite.
     */
    private void updateFlags() {
        if (this.type == 4 && Game.itemSheets[this.attributes[0]] == 29) {
            switch (this.effect.currentFrame()) {
                case 18: {
                    Game.playSound(29);
                    this.setTarget(19, 1);
                    this.clearIfExpired(false);
                    break;
                }
                case 50: {
                    this.destroy();
                    break;
                }
            }
        }
        // Everything below runs only for an inactive sprite and makes it active and unlocked in
        // one call.
        if (this.isActive()) {
            return;
        }
        // This mask clears 0x20 (inactive), and the next one clears 0x10 (locked).
        this.flags &= 0xFFFFFFDF;
        this.flags &= 0xFFFFFFEF;
        if (this.type == 101 || this.type == 25 || (this.type == 104 && this.attributes[2] == 11)) {
            this.flags |= 0x4;
        }
        if (this.type == 25) {
            this.flags |= 0x8;
        }
        // The 90000 start value is applied only when totalCount is zero or negative, so a count
        // already running is not restarted.
        if (this.type == 100 && this.attributes[0] == 6) {
            this.flags |= 0x4;
            if (Sprite.totalCount <= 0) {
                Sprite.totalCount = 90000;
            }
        }
    }
    
    /**
     * This reverses updateFlags: it sets 0x20, drops the 0x4 that type 100 subtype 6 received
     * there, and clears every global reference that points at this sprite.
     */
    final void deactivate() {
        this.flags |= 0x20;
        if (this.type == 100 && this.attributes[0] == 6) {
            this.flags &= 0xFFFFFFFB;
        }
        if (Game.focusSprite != null && Game.focusSprite == this) {
            Game.focusSprite = null;
            // Focus goes back to Game.defaultFocus rather than being left empty.
            Game.setFocus(Game.defaultFocus);
        }
        if (Game.heldSprite != null && Game.heldSprite == this) {
            Game.heldSprite = null;
            Player.resetLimits();
        }
        if (Game.selectedSprite == this) {
            Game.selectedSprite = null;
        }
    }
    
    /**
     * Converts the fixed-point position to whole units and subtracts the layer 1 scroll. For
     * example, posX 1280 with scroll 3 gives drawX 2.
     */
    final void computeTile() {
        this.drawX = (this.posX >> 8) - SpriteEffect.getScrollX(1);
        this.drawY = (this.posY >> 8) - SpriteEffect.getScrollY(1);
    }
}
