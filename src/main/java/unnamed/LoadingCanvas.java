/*
 * Shows one status line while a screen is prepared: it takes that screen's title, fills the whole
 * canvas with one colour and draws the latest setText text in white, centred, with its baseline at
 * mid-height.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shown while a screen is being prepared; it shows the text of each setText.
 */
public final class LoadingCanvas extends Canvas
{
   private String text="";

   public LoadingCanvas(Displayable preparing)
   {
      setTitle(preparing.getTitle());
   }

   public final void setText(String text)
   {
      this.text=text;
      // Without this repaint, a new text would only show when the system next repaints the canvas.
      repaint();
   }

   protected final void paint(Graphics g)
   {
      g.setColor(0x405F25);
      g.fillRect(0,0,getWidth(),getHeight());
      g.setColor(0xFFFFFF);
      g.setFont(ImageLoader.fonts[0]);
      g.drawString(text,getWidth()/2,getHeight()/2,Graphics.BASELINE|Graphics.HCENTER);
   }
}
