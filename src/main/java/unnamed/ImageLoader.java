/*
 * Static drawing helpers for the UI. They cover a fixed set of three system fonts, image loading
 * that yields null on failure, text measuring, greedy wrapping of text into a Vector of lines,
 * nearest-neighbour image scaling and filling a rectangle with a semi-transparent colour. Apart
 * from the fonts array, no method keeps state between calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader
{ 
   /**
    * Index 0 is the small font used for the status bar and index 1 the medium size;
    * other code selects fonts by these indices.
    */
   public final static Font[] fonts={Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL),
                        Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM),
                        Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE)};

   public static Image loadImage(String path)
   {
      try
      {
         // The argument is a resource path. Any failure, including a missing resource, gives null,
         // so callers must check the result.
         return Image.createImage(path);
      }
      catch(Exception err)
      {
    	  return null;
      }
   }



   public static int measureWidth(String text,Font font)
   {
      char chars[]=new char[text.length()];
      text.getChars(0,text.length(),chars,0);
      return font.charsWidth(chars, 0, chars.length);
   }

    // Splits text into lines that fit the width, preferring to break after one of splitChars
    public static Vector wrapText(String paragraph,Font font,int width,String splitChars)
    {
          Vector lines=new Vector();
          
          // Carries the previous line's length into the next search as a starting guess, so lines
          // of similar length need only a few width measurements.
          int computedSplitIndex=1;
          int newlineIndex=0;
          try
          { 
	         // Each pass cuts one line off the front of paragraph until none is left. Any
	         // exception ends wrapping, and the lines found so far are returned.
	         while(!paragraph.equals("")) 
	         { 
	            int splitIndex=-1;	            
	            CHECK:
	            {
		            // a line break is used only if the text before it fits
		            if((newlineIndex=paragraph.indexOf("\n"))>0)
		            {
		            	if(font.stringWidth(paragraph.substring(0,newlineIndex-1))>=width)
		            	{
		            		newlineIndex=-1;
		            	}
		            }
		           
		            // A newline at index 0 leaves newlineIndex at 0, which skips the width search and
		            // emits an empty line for a blank line.
		            if(newlineIndex==-1) 
		            {
		               // The guess already covers all the remaining text, so the rest becomes one
		               // line without being measured. For example, a guess of 40 with 25
		               // characters left gives a final 25-character line.
		               if(computedSplitIndex>paragraph.length()) 
		               {
		                  splitIndex=paragraph.length();
		               } 
		               else 
		               {
		                  // start from the previous line length and step until the text just fits
		                  splitIndex=computedSplitIndex;
		                  int inc=1;
		                  if (font.stringWidth(paragraph.substring(0,splitIndex))>width) 
		                  {
		                     inc=-1;
		                  } 
		                  if(splitIndex<paragraph.length()) 
		                  {
		                     // Stops at the longest prefix that fits, where one more character
		                     // would not. For example, at width 100 with 9- and 10-character
		                     // prefixes measuring 96 and 104, splitIndex ends at 9.
		                     while(font.stringWidth(paragraph.substring(0,splitIndex))>width||font.stringWidth(paragraph.substring(0,splitIndex+1))<=width) 
		                     {
		                        splitIndex+=inc;
		                        if(splitIndex==paragraph.length())
		                        {
		                           break;
		                        }
		                     }
		                  }
		                  // A first char wider than the width still takes a line of its own.
		                  if(splitIndex==0)
		                  {
		                     splitIndex=1;
		                  }
		               }
		               // Searches back from the fitted length for the last prefix that ends in a
		               // split character. If none is found down to index 1, the fitted length is
		               // kept. For example, "Hello, wo" fitting 9 characters is cut back to
		               // "Hello," at 6.
		               if(!splitChars.equals("")) 
		               {
		                  int tmpSplitIndex=splitIndex;
		                  if(splitIndex<paragraph.length())
		                  {
		                     while(true) 
		                     {
		                        if(splitChars.indexOf(paragraph.substring(tmpSplitIndex-1,tmpSplitIndex))!=-1) 
		                        {
		                           splitIndex=tmpSplitIndex;
		                           break CHECK;
		                        }
		                        tmpSplitIndex--;
		                        if(tmpSplitIndex==0) 
		                        {
		                           break;
		                        }
		                     } 
		                  } 
		               }
		               break CHECK;
		            }		       
		            // Reached for a newline that fits, or for one at index 0. The line ends just
		            // before the newline.
		            splitIndex=newlineIndex;
	            } 
	            computedSplitIndex=splitIndex;
	            lines.addElement(paragraph.substring(0,splitIndex));
	            if(splitIndex==paragraph.length()) 
	            {
	               paragraph="";
	            } 
	            else 
	            {
	               paragraph=paragraph.substring(splitIndex);
	               // One newline directly after the cut is dropped, so the next line does not
	               // start with it.
	               if(paragraph.substring(0,1).equals("\n")) 
	               {
	                  paragraph=paragraph.substring(1);
	               }
	            }  
	         }
         }
         catch(Exception s){}
         return lines;
    }

   

    // Nearest-neighbour scaling: columns first, then rows, in 16.16 fixed point
    public static Image scaleImage(Image from,int dw,int dh)
    {
        int source_width=from.getWidth();
        int source_height=from.getHeight();

        int destination_width=dw;
        int destination_height=dh;

        Image nx=Image.createImage(destination_width,source_height);
        Graphics g_nx=nx.getGraphics();

        // p is the source step per destination pixel, and Cx starts half a step in to sample the
        // centre of each span. For example, scaling from 100 to 50 wide gives a step of 2.0 and
        // samples source columns 1, 3, 5 and so on.
        int p  =(source_width<<16)/destination_width;
        int Cx =p/2;
        for(int x=0;x<destination_width;x++)
        {
                g_nx.setClip(x,0,1,source_height);
                // Shifting the whole image left by the sample column minus x places source column
                // Cx>>16 under the one-pixel clip at x.
                g_nx.drawImage(from,x-(Cx>>16),0,Graphics.TOP|Graphics.LEFT);
                Cx+=p;
        }
        Image des=Image.createImage(destination_width,destination_height);
        Graphics g_des=des.getGraphics();

        // The same stepping is applied to rows, reading from the column-scaled image nx rather
        // than the original.
        int p1  =(source_height<<16)/destination_height;
        int  Cs =p1/2;
        for(int x=0;x<destination_height;x++)
        {
                g_des.setClip(0,x,destination_width,1);
                g_des.drawImage(nx,0,x-(Cs>>16),Graphics.TOP|Graphics.LEFT);
                Cs+=p1;
        }
        return des;
    }
    public static void fillTranslucentRect(Graphics g,int x,int y,int rw,int rh,int rc,int ra)
    { 
          int rectPixels[]=null;
          // The colour is the low 24 bits of rc, and ra is shifted into the top byte as alpha. For
          // example, rc 0x336699 with ra 128 gives 0x80336699.
          int pixelColor=rc&0xffffff;
          int alpha=ra<<24;
          pixelColor|=alpha;
          // One ARGB int per pixel, so memory grows with rw*rh. The true flag passed to drawRGB
          // makes the alpha blend with what is already drawn.
          rectPixels=new int[rw*rh];
          int i=0;
          while(i<rectPixels.length) 
          {
             rectPixels[i]=pixelColor;
             i++;
          }
          g.drawRGB(rectPixels,0,rw,x,y,rw,rh,true);
    }
     
}
