package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import zalvaza.MPlayer.MainCanvas;

/**
 * Full-screen reader that shows wrapped text, scrolls by line or by page, and draws a status bar
 * with the percentage and the back label.
 */
public final class TextViewer extends Canvas
{
   private Display display;
   private Displayable previous;
   private MainCanvas context;  
   private int bgColor=0xC0F8C7;
   private int textColor=0x1F343A;
   private int fontIndex=1;
   private int statusBgColor=0x9BF2A6;
   private int statusColor=0x319B28;
   private int selectedIndex=0;
   private Vector lines=new Vector(); 
   private int scrollTop=0; 
   
   /**
    * fonts is static, so it is already set when this instance initializer runs; each line gets one
    * extra pixel of spacing.
    */
   private int lineHeight=1+fonts[fontIndex].getHeight();
   private int linesPerScreen=getHeight()/lineHeight;

   private static Font fonts[]=ImageLoader.fonts;
   private  int bufferSize=16*1024;  
   public TextViewer(MainCanvas context)
   {
      this.context=context;
      this.display=this.context.display;
      this.setTitle(this.context.viewCommand.getLabel());
      this.setFullScreenMode(true);
   }

   /**
    * Counts the lines again at the new height, such as the full-screen one once shown.
    */
   protected final void sizeChanged(int w,int h)
   {
      linesPerScreen=h/lineHeight;
   }


   
   /**
    * Keeps scrollTop within 0..lines.size()-linesPerScreen, e.g. 100 lines at 12 per screen allow
    * tops 0 to 88; lines must already be loaded.
    */
   private void scrollBy(int delta)
   {
	  scrollTop+=delta;
      if(scrollTop<0)
      {
    	  scrollTop=0;
      }
      else if(scrollTop>lines.size()-linesPerScreen)
      {
    	  scrollTop=lines.size()-linesPerScreen;
    	  // text shorter than one screen
    	  if(scrollTop<0)
    	  {
    		  scrollTop=0;
    	  }
      }
      this.repaint();
   }
    
   
   
   /**
    * Reads and decodes the whole stream, then wraps it to the width minus 10 pixels, preferring
    * breaks after "?!.,". Any failure is swallowed and lines keeps its previous value, which is
    * empty if nothing was loaded before.
    */
   public final void load(InputStream input) {
		String decoded;
		System.gc();
		try {
			System.out.println("Size=" + input.available());

			long start = System.currentTimeMillis();
			System.out.println("LOAD Used ms " + (System.currentTimeMillis() - start));

			start = System.currentTimeMillis();
			decoded = StringUtil.readText(input);
			System.out.println("DECODE Used ms " + (System.currentTimeMillis() - start));

			start = System.currentTimeMillis();
			lines = ImageLoader.wrapText(decoded, fonts[fontIndex], getWidth() - 10, "?!.,");
			System.out.println("SPLIT Used ms " + (System.currentTimeMillis() - start));
		} catch (Exception ex) {
		}
		scrollTop = 0;
		System.gc();
	}
   
   /**
    * Remembers the screen being replaced so the back key can return to it.
    */
   public final void show()
   {
      previous=display.getCurrent();
      display.setCurrent(this);
   }
   protected final void paint(Graphics g)
   {
      g.setColor(bgColor);
      g.fillRect(0,0,this.getWidth(),this.getHeight());  
      g.setColor(textColor);
      g.setFont(fonts[fontIndex]);      
      // Draws from scrollTop until the lines run out or the next line would start below the
      // screen; the status bar is painted over the bottom rows afterwards.
      for(int index=scrollTop,top=0;index<lines.size()&&top<=this.getHeight();top+=lineHeight,index++)
      {
         String line=(String)lines.elementAt(index);
         g.drawString(line,2,top,Graphics.TOP|Graphics.LEFT);
      } 
      g.setColor(statusBgColor);
      g.fillRect(0,this.getHeight()-fonts[0].getHeight(),this.getWidth(),fonts[0].getHeight());
      g.setFont(fonts[0]);    
      g.setColor(statusColor);
      // Position as a share of the last top, e.g. top 44 of 100 lines at 12 per screen gives
      // 100*44/88 = 50%; the size check avoids dividing by zero on text of one screen or less.
      g.drawString((lines.size()>linesPerScreen?100*scrollTop/(lines.size()-linesPerScreen):0)+"%",0,this.getHeight(),Graphics.BOTTOM|Graphics.LEFT);
      g.drawString(context.backCommand.getLabel(),this.getWidth(),this.getHeight(),Graphics.BOTTOM|Graphics.RIGHT);
      
   }
    
   protected final void keyPressed(int keyCode)
   {
       
       if(keyCode==-6 | keyCode==21 | keyCode==-21)
       {   
    	   // left soft key: no action
       } 
       else if(keyCode==-7 | keyCode==22 | keyCode==-22)
       {
    	   // Returns to the screen saved by show().
    	   display.setCurrent(previous);
       }
       
	   else
	   {
		   // Other keys go through game actions: up and down move one line, left and right move
		   // one page.
		   switch(this.getGameAction(keyCode))
		   {
		   case Canvas.UP:
			   this.scrollBy(-1);
			   break;
		   case Canvas.DOWN:
			   this.scrollBy(1);
			   break;
		   case Canvas.LEFT:
			   this.scrollBy(-linesPerScreen);
			   break;
		   case Canvas.RIGHT:
			   this.scrollBy(linesPerScreen);
			   break;
		   }
	   } 
   }
   
}
