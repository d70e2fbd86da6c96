/*
 * Describes one skin graphic: a region of the skin's iconImage drawn at a position when its target
 * matches the action passed to draw and its condition holds. The constructor parses a
 * "|"-separated spec with TextUtil.split and PlayerCanvas.parseBox. draw reads the owning
 * PlayerCanvas's live state on every call (controls, A-B loop points, lyrics, play position) to
 * decide whether and where to draw. Some conditions overwrite posX or posY, so the fields keep the
 * last computed position. CTRL conditions with a draw mode paint a partial bar themselves instead
 * of the full region.
 */
package zalvaza.MPlayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.StringUtil;

public final class SkinSprite
{
    // 用来描述皮肤的图像部件(sprites)
    private PlayerCanvas skin;
    
    /**
     * Source x, y, width and height within iconImage; the width is also the step for tiled
     * drawing.
     */
    private int[]             srcRegion;
    private int                posX, posY, anchor;    //绘图所在坐标和anchor
    private String        condition;        //绘图所需要的条件
    private String        target;            //显示到哪里?可以设定
    
    /**
     * Bit value 1 inverts the condition's result; bit value 2 tiles the region horizontally up to
     * repeat.
     */
    private int                flags      = 0;
    // bit 1: invert    bit 2: repeat
    // 当设置为2时, 将会横向平铺绘制, 直到 x 达到 repeat.
    private int                repeat = 0;

    // data 以 | 分隔: 位置|源区域|条件|目标[|flags,repeat]
    public SkinSprite (PlayerCanvas skin, String data)
    {
        this.skin   =   skin;
        
        anchor      =    Graphics.TOP | Graphics.LEFT;
        
        condition   =    "";
        target      =   "";
        flags       =   0;
        repeat      =   0;
        
        String[]   params  = TextUtil.split (data, "|");
        // The first field gives three ints: x, y and the anchor.
        int[]          buff        = skin.parseBox (params [0], 3);
        
        posX        =   buff [0];
        posY        =   buff [1];
        anchor      =   buff [2];
        
        srcRegion = skin.parseBox (params [1], 4, false);    
        
        // Uppercased once here, so the prefix checks in draw match whatever case the spec used.
        condition = params [2].toUpperCase ();
        target    = params [3].toUpperCase ();
        
        // The fifth field is optional; without it flags and repeat stay 0, meaning no inversion
        // and no tiling.
        if (params.length >= 5)
        {
            buff           =   skin.parseBox (params [4], 2);
            flags       =   buff [0];
            repeat   =   buff [1];
        }
    }
    
    public final void draw (Graphics g, String action)
    {
        // Only sprites whose target equals the current action (ignoring case) draw anything.
        if (!StringUtil.equalsIgnoreCase(target, action))
            return;
            
        if (skin.iconImage == null)
            return;
        
        boolean trig = true;

        // An empty or one-character condition always draws.
        if (condition.length () < 2)   trig    =   true;
        else if (StringUtil.equalsIgnoreCase(condition, "VIDEO"))
            trig    =   skin.videoControl != null;
        else if (StringUtil.equalsIgnoreCase(condition, "SLEEP"))
            trig    =   skin.sleepTimerActive;
        else if (StringUtil.equalsIgnoreCase(condition, "FULLSCR"))
            trig    =   skin.fullScreen;
        else if (condition.startsWith ("PLAY=")) //repeat Mode
            trig    =   skin.repeatMode == Integer.parseInt (condition.substring (5));
        else if (StringUtil.equalsIgnoreCase(condition, "FX=EQ")) // fx mode
            trig    =   skin.app.effects == null ? false : skin.app.effects.equalizer;
        else if (StringUtil.equalsIgnoreCase(condition, "FX=ECHO"))
            trig    =   skin.app.effects == null ? false : skin.app.effects.echo;
        else if (StringUtil.equalsIgnoreCase(condition, "REPEAT"))
            trig    =   skin.abLoopSet;
        else if (condition.startsWith ("REPEAT")) {
            // "REPEAT" followed by a digit: 1 moves the sprite to the x of the loop start, 2 to
            // the x of the loop end, and other values keep posX.
            trig    =   skin.abLoopSet;
            if (trig) {
                int phase = Integer.parseInt (condition.substring (6));
                if (phase > 0) {
                    if (phase == 1) {
                        posX = skin.timeToX (skin.abLoopStart);
                    }
                    else if (phase == 2) {
                        posX = skin.timeToX (skin.abLoopEnd);
                    }
                }
            }
        }
        else if (condition.startsWith ("CTRL=")) // 满血,半格什么的啊.. 
        {
            // Format is CTRL=<type digit><mode>; for example "CTRL=13" gives type 1 (rate) and
            // mode 3.
            int controlType= Integer.parseInt (condition.substring (5, 6)), drawMode = Integer.parseInt (condition.substring (6));
            
            if (controlType == 0)     trig    =   skin.volumeControl != null;
            else if (controlType == 1)  trig    =   skin.rateControl != null;
            else if (controlType == 2)  trig    =   skin.pitchControl != null;
                
            // With a draw mode, the bar is drawn here and trig is cleared, so the full region is
            // not drawn below unless flag bit 1 inverts it.
            if (trig & (drawMode > 0))  //显示一下?
            {            
                trig                =   false;
                int[]           region  =   new int [4];
                int                precent;
                // Works on a copy so that srcRegion keeps its full size for the next call.
                System.arraycopy (srcRegion, 0, region, 0, 4);
                
                // Volume uses its level directly; rate and pitch map their value into 0 to 100
                // over their range. For example, rate 150 with min 50 and max 250 gives 50.
                if (controlType == 0)  precent =   skin.volumeControl.getLevel ();
                else if (controlType == 1)
                    precent   =  (skin.controller.rateValue - skin.controller.minRate) * 100
                                        / (skin.controller.maxRate - skin.controller.minRate);
                else if (controlType == 2)
                    precent   =  (skin.controller.pitchValue - skin.controller.minPitch) * 100
                                        / (skin.controller.maxPitch - skin.controller.minPitch);
                else 
                    precent =    100;
                
                if ((drawMode == 1) | (drawMode == 3)) // vertical bar, mode 1 grows from the bottom
                {
                    // For example, a height of 40 at 50% gives 20, and mode 1 moves the source y
                    // down by 20 so the bottom half is shown.
                    region [3]  =    region [3] * precent / 100;
                    if (drawMode == 1)
                        region [1]  =   region [1] + srcRegion [3] - region [3];
                }
                else if ((drawMode == 2) | (drawMode == 4)) // horizontal bar, mode 4 grows from the right
                {
                    // Width scales the same way; mode 4 moves the source x right so the rightmost
                    // part is shown.
                    region [2]  =    region [2] * precent / 100;
                    if (drawMode == 4)
                        region [0] =   region [0] + srcRegion [2] - region [2];
                }
                    
                g.drawRegion (skin.iconImage,
                        region [0], region [1], region [2], region [3],
                        Sprite.TRANS_NONE, posX, posY, anchor);
            }
        }
        else if (condition.startsWith ("LRC=")) {
            // LRC=1 places the sprite below all three lyric line lists (total line count times the
            // lyric font height plus the box top); LRC=2 places it at the box top.
            trig    =   skin.lrcShown;
            if (trig) {
                int phase = Integer.parseInt (condition.substring (4));
                if (phase > 0) {
                    if (phase == 1) {
                        posY = (skin.lrcLines [0].size () + skin.lrcLines [1].size () + skin.lrcLines [2].size ()) * PlayerCanvas.fonts [skin.lrcBox [3]].getHeight () + skin.lrcBox [1];
                    }
                    else if (phase == 2) {
                        posY = skin.lrcBox [1];
                    }
                }
            }
        }
        else if (StringUtil.equalsIgnoreCase(condition, "NOWPOINT"))
        {
            // Follows the current playback pixel; trig stays true, so it always draws.
            posX    =   skin.currentPixelX ();
        }

        if ((flags & 1) == 1)   trig    =   !trig;
        
        if (!trig)  return;
    
        if ((flags & 2) == 2) // repeat
        {
            // Tiles from posX in steps of the region width while x is below repeat; for example,
            // posX 10, width 8 and repeat 40 draw at 10, 18, 26 and 34.
            for (int i = posX; i < repeat; i += srcRegion [2])
                g.drawRegion (skin.iconImage,
                        srcRegion [0], srcRegion [1], srcRegion [2], srcRegion [3],
                        Sprite.TRANS_NONE, i, posY, anchor);
        }
        else // normal.
            g.drawRegion (skin.iconImage,
                    srcRegion [0], srcRegion [1], srcRegion [2], srcRegion [3],
                    Sprite.TRANS_NONE, posX, posY, anchor);
    }
}
