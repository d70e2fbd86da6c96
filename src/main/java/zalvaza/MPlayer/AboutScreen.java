/*
 * Shows a scrollable about text on a Canvas. The constructor wraps a fixed author line plus text
 * entry 202 (with its variables filled) into a Vector of lines, and paint draws those lines from
 * topLine down, together with a scroll thumb. UP and DOWN start a thread in run() that moves
 * linePixelOffset two pixels per step and steps topLine at each line boundary until keyReleased
 * clears scrolling. LEFT and RIGHT jump a page at once. topLine and linePixelOffset are shared by
 * the key handlers, the scroll thread and paint, and Back hands control to the owning MainCanvas.
 */
package zalvaza.MPlayer;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.ImageLoader;

public final class AboutScreen extends Canvas implements Runnable, CommandListener 
{
    /**
     * Labelled with text entry 3; commandAction matches against this same instance.
     */
    private Command            backCommand = new Command (TextUtil.getText (3), Command.BACK, 0);
    private MainCanvas      owner;
    
    private Font               font                = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Vector           lines                =   null;
    /**
     * Index of the first line painted; paint also derives the scroll thumb's y from it.
     */
    int                            topLine            =   0;
    /**
     * Pixels the first painted line is shifted up. run changes it by 2 per step, and going past
     * the font height forward or below zero backward moves topLine by one and resets it.
     */
    int                            linePixelOffset =   0;
    /**
     * Lines per screen page, used only by LEFT and RIGHT paging.
     */
    private int                 linesPerPage     =   0;
    
    private Thread            thread;
    /**
     * Direction for run: true moves towards later lines.
     */
    private boolean           scrollForward    =   false;
    /**
     * Keeps run's loop going until a key is released.
     */
    private boolean           scrolling            =   false;
    
    private static char[]  authorLine       = {
                                            'a', 'u', 't', 'h', 'o', 'r',
                                            '@', 'm', 'a', 'i', 'l', '.',
                                            'e', 'x', 'a', 'm', 'p', 'l', 'e',
                                            ' ', '(', 'C', ')', ' ',
                                            '2', '0', '1', '0'
                                        };
    
    public AboutScreen (MainCanvas main)
    {
        super ();
        
        setTitle (TextUtil.getText (302));
        
        owner       =   main;
        
        addCommand (backCommand);
        setCommandListener (this);
        
        // Each row uses the font height plus 2 px of spacing, the same step paint adds to yPos;
        // for example 320 / (2 + 14) gives 20 lines.
        linesPerPage  =   getHeight () / ( 2 + font.getHeight () );
        
        // Wrap width leaves room for the 4 px left margin and the scroll bar drawn from getWidth()
        // - 12. The author line becomes element 0, which paint draws with a shadow.
        lines   =   ImageLoader.wrapText (
                        String.valueOf (authorLine)
                        + "\n"
                        + TextUtil.getText (202, true)
                      , font, getWidth () - 14, " "
                    );
    }
    
    public final void commandAction (Command c, Displayable d)
    {
        if (c.equals (backCommand))
        {
            owner.returnToMain (this);
        }
    }
    
    protected final void paint (Graphics g)
    {
        // 直接绘制, 无缓冲区.
        g.setColor (0x405F25);
        g.fillRect (0, 0, getWidth (), getHeight ());
        
        g.setColor (0x6DA440);
        g.fillRect (1, 1, getWidth () - 10, getHeight () - 2);
        // Thumb y grows in proportion to topLine over the last index; for example, height 320 with
        // topLine 10 of 21 lines gives 1 + 304 * 10 / 20 = 153.
        g.fillRect (getWidth () - 12, 1 + (getHeight () - 16) * topLine / (lines.size () - 1), 10, 14);
        g.setColor (0x8CC464);
        g.fillRect (2, 2, getWidth () - 12, getHeight () - 4);
        g.fillRect (getWidth () - 12, 2 + (getHeight () - 16) * topLine / (lines.size () - 1), 9, 12);
        
        // Starting above 4 by linePixelOffset shifts every drawn line up together, which gives the
        // smooth pixel scrolling.
        int yPos   =   4 - linePixelOffset;
        g.setColor (0);
        g.setFont (font);
        
        String nowLine  =   null;
                
        for (int i = topLine; i < lines.size (); i++)
        {
            nowLine = lines.elementAt (i).toString ();
            
            // A line starting with "." is shown as a heading: the dot is dropped and a strip in
            // the panel's darker green is filled behind it.
            if (nowLine.startsWith ("."))
            {
                nowLine =   nowLine.substring (1);
                g.setColor (0x6DA440);
                g.fillRect (1, yPos, getWidth () - 12, font.getHeight ());
                g.setColor (0);
            }
            else if (i == 0)
            {
                // The first line gets a green copy one pixel to the right before the black text is
                // drawn over it, which gives it a shadow.
                g.setColor (0x6DA440);
                g.drawString (nowLine, 4 + 1, yPos, Graphics.TOP | Graphics.LEFT);
                g.setColor (0);
            }
            
            g.drawString (nowLine, 4, yPos, Graphics.TOP | Graphics.LEFT);
            
            yPos += font.getHeight () + 2;
            
            // Stops once the next row would start within 8 px of the bottom edge, so rows past the
            // screen are not drawn.
            if (yPos >= getHeight () - 8)   break;
        }
    }
    
    protected final void keyPressed (int key)
    {
        if (getGameAction (key) == DOWN)
        {
            scrollForward = true;
            
            scrolling       =   true;
            // Each press starts a fresh thread running run(); it keeps scrolling until keyReleased
            // sets scrolling to false.
            thread             =   new Thread (this);
            thread.start ();
        }
        else if (getGameAction (key) == UP)
        {
            scrollForward = false;
            
            scrolling     =   true;
            thread           =   new Thread (this);
            thread.start ();
        }
        else if (getGameAction (key) == LEFT)
        {
            // Pages back by one screen, clamped at the first line.
            topLine     -=  linesPerPage;
            
            if (topLine < 0)    topLine =   0;
            
            repaint ();
        }
        else if (getGameAction (key) == RIGHT)
        {
            topLine        +=  linesPerPage;
            
            // Pages forward by one screen but never past the last index; for example, with 25
            // lines, topLine 20 plus 20 becomes 24.
            if (topLine >= lines.size ())   topLine =   lines.size () - 1;
            
            repaint ();
        }
    }
    
    protected final void keyReleased (int key)
    {
        // Any key release ends scrolling; the running loop finishes its current step and exits.
        scrolling   =   false;
        thread         =   null;
    }
    
    public final void run ()
    {        
        // A do-while, so even a quick tap scrolls at least one 2 px step.
        do
        {
            if (scrollForward) {
                if (linePixelOffset >= font.getHeight ()) {
                    linePixelOffset = 0;
                    // Scrolling forward past the last line wraps to the top, and scrolling back
                    // wraps to the bottom. topLine is read once and set once, in range, so paint
                    // and a second scroll thread never see it out of range.
                    int next    =   topLine + 1;
                    topLine =   next < lines.size () ? next : 0;
                }
                else
                    linePixelOffset += 2;
            }
            else {
                if (linePixelOffset < 0)
                {
                    // Going backward into the previous line starts 2 px short of its full height,
                    // so the motion continues without a jump.
                    linePixelOffset = font.getHeight () - 2;
                    int previous    =   topLine - 1;
                    topLine =   previous >= 0 ? previous : lines.size () - 1;
                }
                else
                    linePixelOffset -= 2;
            }
            
            // A 30 ms pause between 2 px steps sets the scrolling speed.
            try {Thread.sleep (30);} catch (InterruptedException ie) {}
            
            repaint ();
        } while (scrolling);
    }
}
