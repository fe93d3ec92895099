import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas driven by its own thread, started by the constructor. All state is held in static
 * fields, so a second instance would share and overwrite the first one's owner, thread and key
 * arrays. Clearing running ends the loop, which then calls owner.quit() on the game thread.
 */
public class GameScreen extends GameCanvas implements Runnable {
    /**
     * Index-aligned with spriteResourceIndices: spriteNames[i] + ".png" is
     * resourceFiles[spriteResourceIndices[i]]. For example, "aguila" maps to index 7, which is
     * "aguila.png". Adding a sprite means extending both arrays and resourceFiles.
     */
    public static final String[] spriteNames = {"prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos",
            "tuto", "bola", "f"};
    public static final byte[] emptyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static Menu owner;
    private static Thread gameThread;
    public static boolean running;
    private static int frameCount;
    private static long fpsTimer;
    private static long frameTime;
    private static long lastFrameStart;
    private static Random random;
    public static byte stateByte1;
    private static boolean[] keysHeld;
    private static short[] keyHoldTimes;
    public static boolean[] keysPressed;
    public static boolean stateFlag1;
    public static Graphics graphics;
    private static byte stateByte2;
    private static byte stateByte3;
    private static byte stateByte4;
    private static byte stateByte5;
    public static byte[] byteTable1;
    public static final int[] directGraphicsTransforms;
    public static final int[] spriteTransforms;
    private static int[] intTable1;
    private static Image image1;
    public static SpriteSet[] spriteSets;
    public static byte stateByte6;
    public static byte stateByte7;
    public static boolean stateFlag2;
    private static final String[] soundFiles;
    private static final String[] soundMimeTypes;
    private static final int[] soundLengths;
    public static boolean stateFlag3;
    private static int stateInt1;
    private static long stateLong1;
    private static long stateLong2;
    private static byte[] byteTable2;
    public static boolean[] flagTable1;
    public static boolean[] flagTable2;
    private static Player[] soundPlayers;
    public static RecordStore recordStore;
    public static byte[] byteTable3;
    public static int stateInt2;
    private static byte[] byteTable4;
    private static int[] intTable2;
    private static final int[] intTable3;
    public static byte[] byteTable5;
    public static byte[] byteTable6;
    public static short[] shortTable1;
    public static byte[] byteTable7;
    public static byte[] byteTable8;
    public static byte[] byteTable9;
    public static byte[] byteTable10;
    public static byte[] byteTable11;
    public static byte[] byteTable12;
    private static byte[] byteTable13;
    private static byte[] byteTable14;
    private static byte[] byteTable15;
    private static int[] intTable4;
    private static int stateInt3;
    private static int stateInt4;
    public static byte[] byteTable16;
    public static byte[] byteTable17;
    public static byte[] byteTable18;
    public static int[] intTable5;
    public static int[] intTable6;
    public static byte[] byteTable19;
    public static byte[] byteTable20;
    private static Image[] imageTable1;
    private static Object[] objectTable1;
    private static int stateInt5;
    private static int stateInt6;
    private static int stateInt7;
    public static int stateInt8;
    public static int stateInt9;
    public static int stateInt10;
    private static int stateInt11;
    public static int stateInt12;
    private static int stateInt13;
    private static int stateInt14;
    public static int stateInt15;
    public static int stateInt16;
    private static int stateInt17;
    private static int stateInt18;
    private static int stateInt19;
    private static boolean stateFlag4;
    public static int stateInt20;
    public static int stateInt21;
    private static int stateInt22;
    private static int stateInt23;
    private static boolean stateFlag5;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int stateInt24;
    private static int stateInt25;
    private static int stateInt26;
    private static int stateInt27;
    private static int stateInt28;
    private static boolean stateFlag6;
    private static int stateInt29;
    private static int stateInt30;
    private static boolean stateFlag7;
    private static boolean stateFlag8;
    private static boolean stateFlag9;
    private static boolean stateFlag10;
    private static int stateInt31;
    private static int stateInt32;
    private static int stateInt33;
    private static int stateInt34;
    private static int stateInt35;
    private static int stateInt36;
    private static int stateInt37;
    private static int stateInt38;
    private static int stateInt39;
    private static int stateInt40;
    private static int stateInt41;
    private static int stateInt42;
    private static int stateInt43;
    private static int stateInt44;
    private static int stateInt45;
    private static int stateInt46;
    private static int stateInt47;
    public static Object[] objectTable2;
    public static int[] intTable7;
    public static int[] intTable8;
    public static byte[] byteTable21;
    public static byte[] byteTable22;
    public static int[] intTable9;
    private static Object[] objectTable3;
    private static Object[] objectTable4;
    private static Object[] objectTable5;
    public static boolean[] flagTable3;
    private static byte[] byteTable23;
    public static int[] intTable10;
    public static int[] intTable11;
    private static byte[] byteTable24;
    public static int[] intTable12;
    private static byte[] byteTable25;
    public static byte[] byteTable26;
    public static final String[] resourceFiles;
    private static byte[] byteTable27;
    private static short[] shortTable2;
    private static short[] shortTable3;
    private static byte[] byteTable28;
    private static byte[] byteTable29;
    private static byte[] byteTable30;
    private static boolean[] flagTable4;
    private static final int[] intTable13;
    private static int[] intTable14;
    private static int[] intTable15;
    private static int[] intTable16;
    private static int[] intTable17;
    private static int stateInt48;
    public static final short[] mapPathX;
    public static final short[] mapPathY;
    public static final byte[] mapPathStarts;
    private static int stateInt49;
    private static int stateInt50;
    private static int stateInt51;
    private static int stateInt52;
    private static int stateInt53;
    private static int stateInt54;
    private static int stateInt55;
    private static int stateInt56;
    private static int stateInt57;
    private static byte stateByte8;
    private static int stateInt58;
    private static int stateInt59;
    private static int stateInt60;
    private static int stateInt61;
    private static int stateInt62;
    private static int stateInt63;
    private static int stateInt64;
    private static boolean stateFlag11;
    private static Graphics auxGraphics;
    private static int stateInt65;
    private static int stateInt66;
    private static int stateInt67;
    private static int stateInt68;
    private static int stateInt69;
    private static int stateInt70;
    private static int stateInt71;
    private static int stateInt72;
    private static int stateInt73;
    private static int stateInt74;
    private static int stateInt75;
    private static boolean stateFlag12;
    private static int stateInt76;
    private static int stateInt77;
    private static int stateInt78;
    private static int stateInt79;
    private static int stateInt80;
    private static boolean stateFlag13;
    private static int stateInt81;
    private static final int[] intTable18;
    private static int[] intTable19;
    private static int stateInt82;
    private static Image image2;
    private static Image image3;
    private static int stateInt83;
    private static final int[] intTable20;
    private static final int[] intTable21;
    private static int stateInt84;
    private static boolean stateFlag14;
    private static int stateInt85;
    private static int stateInt86;
    private static int stateInt87;
    private static int stateInt88;
    private static int stateInt89;
    private static int stateInt90;
    private static int stateInt91;
    private static int stateInt92;
    private static int stateInt93;
    private static int stateInt94;
    private static int stateInt95;
    private static int stateInt96;
    private static int stateInt97;
    private static int stateInt98;
    private static int stateInt99;
    private static int stateInt100;
    private static int stateInt101;
    private static int stateInt102;
    private static int stateInt103;
    private static int stateInt104;
    private static int stateInt105;
    private static int stateInt106;
    private static int stateInt107;
    private static int stateInt108;
    private static int stateInt109;
    private static int stateInt110;
    private static int stateInt111;
    private static int stateInt112;
    private static int stateInt113;
    private static int stateInt114;
    private static int stateInt115;
    private static int stateInt116;
    private static final int intConst1;
    public static final int intConst2;
    private static boolean stateFlag15;
    private static short[] shortTable4;
    private static Object[] objectTable6;
    private static final int[] intTable22;
    private static final int[] intTable23;
    private static final int[] intTable24;
    private static final int[] intTable25;
    private static final int[] intTable26;
    private static int stateInt117;
    private static int stateInt118;
    private static int[] intTable27;
    private static int stateInt119;
    private static int stateInt120;
    private static int stateInt121;
    public static boolean[] flagTable5;
    private static byte stateByte9;
    public static final byte[] byteTable31;
    private static int stateInt122;
    private static int stateInt123;
    private static int stateInt124;
    private static int stateInt125;
    private static boolean stateFlag16;
    private static final byte[] byteTable32;
    private static final int intConst3;
    private static final int intConst4;
    private static final int intConst5;
    private static final int intConst6;
    private static int stateInt126;
    private static int stateInt127;
    private static boolean stateFlag17;
    private static boolean stateFlag18;
    private static int stateInt128;
    private static int stateInt129;
    private static int stateInt130;
    private static int stateInt131;
    private static int stateInt132;
    private static int stateInt133;
    private static boolean stateFlag19;
    private static boolean stateFlag20;
    private static boolean stateFlag21;
    private static boolean stateFlag22;
    private static boolean stateFlag23;
    private static byte[] byteTable33;
    private static byte[] byteTable34;
    private static byte[] byteTable35;
    private static byte[] byteTable36;
    private static int[] intTable28;
    private static int[] intTable29;
    private static int[] intTable30;
    private static int[] intTable31;
    private static int[] intTable32;
    private static int[] intTable33;
    private static int[] intTable34;
    private static int[] intTable35;
    private static byte[] byteTable37;
    private static byte[] byteTable38;
    private static Object[] objectTable7;
    private static int[] intTable36;
    private static int[] intTable37;
    private static int[] intTable38;
    private static int[] intTable39;
    private static int[] intTable40;
    private static int[] intTable41;
    private static int[] intTable42;
    private static int[] intTable43;
    private static int[] intTable44;
    private static int stateInt134;
    private static int[] intTable45;
    private static int[] intTable46;
    private static int[] intTable47;
    private static int[] intTable48;
    private static int[] intTable49;
    private static int stateInt135;
    private static int stateInt136;
    private static int stateInt137;
    private static int stateInt138;
    private static int stateInt139;
    private static int stateInt140;
    private static int stateInt141;
    private static int stateInt142;
    private static int stateInt143;
    private static int stateInt144;
    private static int stateInt145;
    private static int stateInt146;
    private static int stateInt147;
    private static int stateInt148;
    private static int stateInt149;
    private static int stateInt150;
    private static boolean stateFlag24;
    private static short[] shortTable5;
    private static int stateInt151;
    private static boolean stateFlag25;
    private static int stateInt152;
    private static int stateInt153;
    private static int stateInt154;
    private static int stateInt155;
    private static int stateInt156;
    private static int stateInt157;
    private static int stateInt158;
    private static int stateInt159;
    private static int stateInt160;
    private static int stateInt161;
    private static int stateInt162;
    private static int stateInt163;
    private static int stateInt164;
    private static int stateInt165;
    private static int stateInt166;
    private static int stateInt167;
    private static int stateInt168;
    private static int stateInt169;
    private static int stateInt170;
    private static int stateInt171;
    private static int stateInt172;
    private static int stateInt173;
    private static int stateInt174;
    private static int stateInt175;
    private static int stateInt176;
    private static int stateInt177;
    private static final int[] intTable50;
    private static int[] intTable51;
    private static int stateInt178;
    private static final int[] intTable52;
    private static final int[] intTable53;
    private static final int[] intTable54;
    private static final int[] intTable55;
    private static final int[] intTable56;
    private static final int[] intTable57;
    private static final int[] intTable58;
    private static final int[] intTable59;
    private static final int[] intTable60;
    private static final int[] intTable61;
    private static final int[] intTable62;
    private static final int[] intTable63;
    private static final int[] intTable64;
    private static final int[] intTable65;
    private static final int[] intTable66;
    private static final int[] intTable67;
    private static final int[] intTable68;
    private static final int[] intTable69;
    private static final int[] intTable70;
    private static final int[] intTable71;
    private static final int[] intTable72;
    private static final int[] intTable73;
    private static final int[] intTable74;
    private static final int[] intTable75;
    private static final Object[] objectTable8;
    private static final int[] intTable76;
    private static final int[] intTable77;
    private static final int[] intTable78;
    private static final int[] intTable79;
    // Index of each sprite's .png entry in resourceFiles
    public static final int[] spriteResourceIndices;

    static {
        byte[] unusedBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        running = false;
        frameCount = 0;
        fpsTimer = 0L;
        frameTime = 0L;
        lastFrameStart = 0L;
        stateByte1 = 20;
        stateFlag1 = false;
        stateByte2 = -1;
        stateByte3 = -1;
        stateByte5 = 0;
        // Eight entries, index-aligned with spriteTransforms. Each value combines the flip flags
        // 8192 and 16384 with a 90-degree rotation term. For example, 24576 is 8192 + 16384, and
        // 24666 adds 90 to that.
        directGraphicsTransforms = new int[]{0, 90, 24576, 24666, 8192, 16474, 16384, 8282};
        // Sprite TRANS_ constants in this order: none, rot90, rot180, rot270, mirror,
        // mirror+rot90, mirror+rot180, mirror+rot270. Reordering either table breaks the pairing
        // with directGraphicsTransforms.
        spriteTransforms = new int[]{0, 5, 3, 6, 2, 7, 1, 4};
        int[] rotationTable = {0, 270, 180, 90, 8192, 8282, 16384, 16474};
        intTable1 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        stateByte6 = -1;
        stateByte7 = 0;
        stateFlag2 = true;
        // soundFiles, soundMimeTypes and soundLengths are read by the same index and all hold 11
        // entries. Only s0 is MIDI; the rest are AMR. A new sound needs an entry in all three
        // arrays.
        soundFiles = new String[]{"/s0.bin", "/s1.bin", "/s2.bin", "/s3.bin", "/s4.bin", "/s5.bin", "/s6.bin", "/s7.bin",
                "/s8.bin", "/s9.bin", "/s10.bin"};
        soundMimeTypes = new String[]{"audio/midi", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr",
                "audio/amr", "audio/amr", "audio/amr", "audio/amr"};
        soundLengths = new int[]{500, 1500, 500, 800, 500, 1000, 1000, 1000, 500, 1000, 500};
        intTable3 = new int[]{0, 2, 1, 3};
        (new String[1])[0] = "/selva.png";
        resourceFiles = new String[]{"textosa.tx", "anims.bin", "arcps.bin", "whipps.bin", "prota.png", "prota.bin", "prota.flh",
                "aguila.png", "aguila.bin", "aguila.flh", "chaman.png", "chaman.bin", "chaman.flh", "mono.png",
                "mono.bin", "mono.flh", "piranya.png", "piranya.bin", "piranya.flh", "planta.png", "planta.bin",
                "planta.flh", "serpiente.png", "serpiente.bin", "serpiente.flh", "objetos.png", "objetos.bin",
                "objetos.flh", "tuto.png", "tuto.bin", "tuto.flh", "bola.png", "bola.bin", "bola.flh", "f.png", "f.bin",
                "mapa.png", "selva.png", "logow4u.png", "logop2m.png", "logocom.png", "portada.png", "loading.png",
                "menu.png", "mano.png", "final.png", "fondo.png"};
        intTable13 = new int[]{343, 345, 347, 349, 351, 353, 355, 357, 359, 361};
        mapPathX = new short[]{100, 113, 119, 124, 127, 130, 135, 144, 152, 160, 169, 177, 184, 190, 205, 217, 226, 233,
                243, 254, 264, 274, 283, 293, 303, 312, 319, 327, 334, 343, 353, 365, 381, 390, 398, 404, 406, 403, 399,
                396, 395, 403, 411, 417, 416, 403, 394, 383, 373, 368, 361, 355, 345, 335, 325, 307, 296, 288, 280, 274,
                270, 268, 266, 264, 260, 252, 243, 234, 219, 221, 224, 224, 224, 222, 217, 212, 205, 200, 191, 183, 173,
                164, 154, 144, 134, 118, 109, 107, 103, 94, 84, 75, 68, 65, 70, 80, 89, 98, 108, 115, 116, 107, 118,
                122, 122, 121, 118, 113, 106, 98, 89, 79, 61};
        mapPathY = new short[]{291, 285, 278, 269, 259, 250, 242, 234, 230, 224, 220, 216, 209, 201, 197, 201, 205, 210,
                213, 213, 212, 212, 211, 210, 212, 215, 223, 230, 236, 240, 242, 241, 235, 231, 226, 218, 209, 199, 190,
                182, 171, 163, 158, 151, 136, 131, 133, 135, 133, 126, 118, 111, 107, 106, 106, 106, 107, 102, 96, 88,
                78, 69, 60, 50, 41, 34, 31, 36, 46, 56, 66, 76, 86, 95, 104, 113, 120, 128, 133, 138, 140, 143, 145,
                146, 146, 144, 134, 124, 115, 112, 111, 107, 101, 91, 82, 79, 77, 76, 75, 68, 58, 41, 144, 158, 169,
                179, 188, 196, 204, 210, 213, 215, 214};
        // Ascending offsets from 0 to 112 into mapPathX and mapPathY.
        mapPathStarts = new byte[]{0, 14, 31, 44, 55, 67, 85, 101, 102, 112};
        stateInt57 = -1;
        stateFlag11 = false;
        stateInt75 = 1;
        intTable18 = new int[]{261, 268, 275, 282, 289, 296, 303, 310, -1, 317};
        intTable20 = new int[]{486, 514, 535, 625, 683};
        intTable21 = new int[]{512, 533, 623, 681, 809};
        stateInt116 = 4;
        // stateInt116 must already hold 4 here, so intConst1 is 14. Reordering these static
        // assignments changes the constants.
        intConst1 = 10 + stateInt116;
        // (14 << 1) + 4 = 32.
        intConst2 = (intConst1 << 1) + stateInt116;
        stateFlag15 = true;
        intTable22 = new int[]{72, 22, 85, 28, 33, 38};
        intTable23 = new int[]{22, 85, 28, 33, 38};
        intTable24 = new int[]{94, 101, 115, 85, 126};
        intTable25 = new int[]{94, 139, 85, 126};
        intTable26 = new int[]{899, 908, 917, 926, 94};
        // Taken from the table's length, so it is 6. It must come after intTable22 is built.
        stateInt117 = intTable22.length;
        flagTable5 = new boolean[]{false, false, false};
        byteTable31 = new byte[]{2, 11, 7, 3, 7};
        stateInt122 = -1;
        stateInt123 = -1;
        byteTable32 = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // byteTable32 has 10 entries, so intConst3..intConst6 are 11, 12, 13 and 14. The table
        // must be assigned first.
        intConst3 = 1 + byteTable32.length;
        intConst4 = intConst3 + 1;
        intConst5 = intConst4 + 1;
        intConst6 = intConst5 + 1;
        shortTable5 = new short[]{3, 206, -31706, 0, 0, 0};
        stateInt154 = 128;
        stateInt176 = 32;
        intTable50 = new int[]{0, 0, 0, 48, 0, 4};
        intTable51 = new int[]{0, 5, 0, 80, 5, 5};
        intTable52 = new int[]{0, 0, 4, 2, -32, 32, -192, 0, 0, 0, 0, 0, 4};
        intTable53 = new int[]{25, -1, -1, -1, 0, 0, 0, 0, 28, 0, 0, 0, 0};
        intTable54 = new int[]{20, 7, -1, 1, -32, 64, -64, 32, 22, 0, 12, 1, 2};
        intTable55 = new int[]{23, 9, 170, 0, -128, 128, -256, 0, 26, 9, 13, 1, 3};
        intTable56 = new int[]{7, 4, 87, 0, -32, 32, -32, 0, 12, 1, 10, 1, 6};
        intTable57 = new int[]{6, 5, 213, 4, -56, 56, -128, 0, 13, 3, 13, 1, 0, 195, 188, 1};
        intTable58 = new int[]{24, 5, 243, 4, -160, -64, -96, 0, 13, 3, 13, 1, 0, 180, 173, 0};
        intTable59 = new int[]{11, 7, -1, 7, -32, 32, -64, 0, 22, 4, 0, 1, 0};
        intTable60 = new int[]{12, 7, -1, 8, -32, 32, -64, 0, 22, 5, 0, 1, 0};
        intTable61 = new int[]{13, 7, -1, 6, -32, 32, -64, 0, 22, 6, 0, 1, 0};
        intTable62 = new int[]{14, 7, -1, 9, -32, 32, -384, 0, 22, 7, 0, 1, 0};
        intTable63 = new int[]{15, 7, -1, 9, -16, 16, -192, 0, 22, 8, 0, 1, 0};
        intTable64 = new int[]{21, 8, 97, 2, -32, 32, -64, 0, 22, 0, 0, 1, 0};
        intTable65 = new int[]{21, 8, 65, 2, -32, 32, -64, 0, 22, 0, 0, 1, 0};
        intTable66 = new int[]{21, 8, 47, 2, -32, 32, -64, 0, 22, 0, 0, 1, 0};
        intTable67 = new int[]{22, 7, 145, 2, 0, 0, 0, 0, 25, 0, 0, 1, 3};
        intTable68 = new int[]{4, 1, 183, 2, -64, 64, -64, 16, 20, 1, 11, 1, 3, 2, 8, 0, 1};
        intTable69 = new int[]{3, 6, 17, 2, -32, 32, -64, 0, 20, 1, 11, 1, 3, 2, 8, 0, 1};
        // The bounds -128 and 128 copy stateInt154 at class load. Changing stateInt154 later does
        // not alter intTable70 or intTable71.
        intTable70 = new int[]{10, 7, -1, 0, -stateInt154, stateInt154, 0, 0, 20, 0, 0, 1, 3, 0, 8, 0, 0};
        intTable71 = new int[]{10, 7, -1, 0, -stateInt154, stateInt154, 0, 0, 20, 0, 0, 1, 3, 0, 8, 1, 0};
        intTable72 = new int[]{8, 3, 133, 0, -16, 16, -16, 16, 19, 2, 0, 1, 3, 16, 0, -1};
        intTable73 = new int[]{9, 2, 68, 2, -16, 16, -16, 16, 19, 2, 0, 1, 3, 16, 1, 7};
        intTable74 = new int[]{18, 7, -1, 4, -16, 16, -16, 16, 19, 2, 0, 1, 3, 32, 1, -1};
        intTable75 = new int[]{19, 7, -1, 5, -16, 16, -16, 16, 19, 2, 0, 1, 3, 32, 2, -1};
        // Holds references to intTable72 to intTable75, so it must be built after them or its
        // entries would be null.
        objectTable8 = new Object[]{intTable72, intTable73, intTable74, intTable75};
        intTable76 = new int[]{2, 2, 1, 2, -64, 64, -128, 0, 17, 1, 14, 1, 3, 89, 2, 2, 140, 96, 1, 6, 1, 2};
        intTable77 = new int[]{1, 3, 42, 4, -64, 64, -128, 0, 17, 1, 14, 1, 3, 226, 2, 2, 100, 128, 0, 8, 1, 1};
        intTable78 = new int[]{16, 7, -1, 2, -64, 64, -128, 0, 17, 0, 13, 1, 3, -1, 0, 0, 32, 108, 2, 8, 0, 0};
        intTable79 = new int[]{17, 7, -1, 3, -64, 64, -128, 0, 17, 0, 13, 1, 3, -1, 0, 0, 0, 184, 3, 8, 0, 0};
        // Each sprite from "prota" to "bola" owns a .png, .bin, .flh triple in resourceFiles, so
        // the indices step by 3 from 4. "f" at 34 has only .png and .bin, so "mapa.png" follows at
        // 36.
        spriteResourceIndices = new int[]{4, 7, 10, 13, 16, 19, 22, 25, 28, 31, 34};
    }

    /**
     * Order matters: running is set true before start(), otherwise run() would see false and quit
     * at once. fpsTimer is reset just before the thread starts, so the first one-second window is
     * counted from here.
     */
    public GameScreen(Menu menu) {
        super(false);
        setFullScreenMode(true);
        owner = menu;
        initResources();
        keysHeld = new boolean[20];
        keyHoldTimes = new short[15];
        keysPressed = new boolean[15];
        // Seeded from the clock, so each game gets a different sequence.
        random = new Random(System.currentTimeMillis());
        initScreen();
        initGameData();
        resetState();
        fpsTimer = System.currentTimeMillis();
        System.gc();
        gameThread = new Thread(this);
        if (gameThread != null) {
            running = true;
            gameThread.start();
        }
    }

    /**
     * Clears key state while another screen is shown, so a key released in the meantime does not
     * stay down when the canvas returns.
     */
    public final void hideNotify() {
        setForeground((byte) 0);
        for (int index = 0; index < 20; index++) {
            keysHeld[index] = false;
            if (index < 14) {
                keyHoldTimes[index] = 0;
                keysPressed[index] = false;
            }
        }
    }

    public final void showNotify() {
        setForeground((byte) 1);
    }

    /**
     * frameCount counts frames within the current one-second window and restarts at 0 when the
     * window rolls over. frameTime covers render, flush and bookkeeping since lastFrameStart was
     * set after the previous sleep. On the first pass lastFrameStart is 0, so frameTime is huge
     * and no sleep happens.
     */
    public final void run() {
        while (running) {
            renderFrame();
            flushGraphics();
            if (System.currentTimeMillis() - fpsTimer > 1000L) {
                fpsTimer = System.currentTimeMillis();
                frameCount = 0;
            } else {
                frameCount++;
            }
            frameTime = System.currentTimeMillis() - lastFrameStart;
            // Cap the loop at roughly 16 frames per second
            if (frameTime < 62L) {
                try {
                    // For example, a 40 ms frame sleeps 22 ms, so each iteration takes about 62
                    // ms, which is 1000 / 62, or about 16 frames per second.
                    Thread.sleep(62L - frameTime);
                } catch (InterruptedException interrupted) {}
            }
            // Taken after the sleep, so the next frameTime excludes the time spent sleeping.
            lastFrameStart = System.currentTimeMillis();
        }
        owner.quit();
    }

    /**
     * Input is read before logic so the logic step sees this frame's key state, and sound is
     * updated after logic.
     */
    private static final void update() {
        processInput();
        updateLogic();
        updateSound();
    }

    private final void renderFrame() {
        // Skip the frame while a previous one still holds the graphics context
        if (graphics != null) {
            return;
        }
        update();
        // update() runs before the context is taken, so drawScreen draws the state just computed.
        // Clearing graphics afterwards marks the frame as finished for the guard above.
        graphics = getGraphics();
        // Fixed 176x220 drawing area, regardless of the canvas's reported size.
        graphics.setClip(0, 0, 176, 220);
        drawScreen(graphics);
        graphics = null;
    }

    /**
     * Releases resources before stopping audio.
     */
    public static final void shutdown() {
        releaseResources();
        stopAudio();
    }

    /**
     * mapKeyCode must return 0..20. keysHeld has 20 slots, so 20 itself is never stored there.
     * keysPressed and keyHoldTimes have 15 slots (0..14), so codes 15 to 19 are tracked only in
     * keysHeld, and an unmapped 20 fails the key <= 14 test.
     */
    public final void keyPressed(int keyCode) {
        int key;
        // 20 marks a key code with no game mapping
        if ((key = mapKeyCode(keyCode)) != 20) {
            keysHeld[key] = true;
        }
        if (key <= 14) {
            keysPressed[key] = true;
        }
    }

    /**
     * Mirrors keyPressed. Releasing a key also restarts its hold time at 0, so the next press
     * counts from zero.
     */
    public final void keyReleased(int keyCode) {
        int key;
        if ((key = mapKeyCode(keyCode)) != 20) {
            keysHeld[key] = false;
        }
        if (key <= 14) {
            keysPressed[key] = false;
            keyHoldTimes[key] = 0;
        }
    }
}
