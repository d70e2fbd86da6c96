package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import zalvaza.MPlayer.PlayerCanvas;

/**
 * The soft-key menu drawn over the player screen: a list of items and groups, one level deep.
 * The name of a chosen item goes to the listener's handleCommand.
 */
public final class MenuView
{
   /**
    * Set by setMetrics before the menu is painted. paintList derives every row position from them.
    */
   private static int width=0,height=0;
   private static Font font=ImageLoader.fonts[0];

   public MenuItem[] menuItems=new MenuItem[0];
   /** The group that holds the top list; its addItem grows menuItems. */
   private MenuItem top=new MenuItem("MENU","");
   public boolean menuVisible=false;
   /** The group, and the item in it, under the cursor. */
   public int[] cursorIndex=new int[2];
   /** 0 on the top list, 1 inside the group under cursorIndex[0]. */
   private int level=0;
   private boolean keyTaken=false;
   private PlayerCanvas listener;

   public static void setMetrics(int w,int h,Font f)
   {
      width=w;
      height=h;
      font=f;
   }

   public final void setListener(PlayerCanvas listener)
   {
      this.listener=listener;
   }

   public final void addItem(MenuItem item)
   {
      top.addItem(item);
      menuItems=top.items;
   }

   /**
    * Returns true when the menu took the key. Closed, it takes the two soft keys only: the left
    * one opens it, the right one is "System.Right".
    */
   public final boolean handleKey(int keyCode,int gameAction)
   {
      keyTaken=true;
      if(!menuVisible)
      {
         // -6 and -7 are the left and right soft keys, as in Phone's key codes.
         if(keyCode==-6)
         {
            menuVisible=true;
            level=0;
            listener.handleCommand("System.Hide");
         }
         else if(keyCode==-7)
         {
            listener.handleCommand("System.Right");
         }
         else keyTaken=false;
         return keyTaken;
      }
      // At level 1 the list is the group under cursorIndex[0].
      MenuItem[] list=level==0?menuItems:menuItems[cursorIndex[0]].items;
      if(keyCode==-6||keyCode==-7)
      {
         close();
      }
      else if(gameAction==Canvas.UP)
      {
         // Adding length-1 wraps upwards without a negative remainder. Example with 3 items: 0
         // becomes 2.
         cursorIndex[level]=(cursorIndex[level]+list.length-1)%list.length;
      }
      else if(gameAction==Canvas.DOWN)
      {
         cursorIndex[level]=(cursorIndex[level]+1)%list.length;
      }
      else if(gameAction==Canvas.LEFT)
      {
         // Returns to the top list and keeps its cursor.
         level=0;
      }
      else if(gameAction==Canvas.FIRE)
      {
         MenuItem item=list[cursorIndex[level]];
         // Groups open only from the top list, so menus are one level deep.
         if(item.group&&level==0)
         {
            level=1;
            // The submenu always opens at its first item.
            cursorIndex[1]=0;
         }
         else
         {
            close();
            listener.handleCommand(item.name);
         }
      }
      // An open menu takes every key, so none reaches the screen beneath it.
      return true;
   }

   private void close()
   {
      menuVisible=false;
      listener.handleCommand("System.Show");
   }

   /** True for the release of a key that the menu took. */
   public final boolean handleKeyRelease()
   {
      boolean taken=keyTaken;
      keyTaken=false;
      return taken;
   }

   public final void paint(Graphics g)
   {
      if(!menuVisible)return;
      g.setFont(font);
      paintList(g,menuItems,0,cursorIndex[0]);
      // The submenu is drawn a third of the width to the right, over the top list.
      if(level==1)paintList(g,menuItems[cursorIndex[0]].items,width/3,cursorIndex[1]);
   }

   /** Draws a list upwards from the soft-key bar, checked items marked with "*". */
   private void paintList(Graphics g,MenuItem[] list,int x,int cursor)
   {
      int lineHeight=font.getHeight()+2;
      int w=width*2/3;
      // Rows end just above the soft-key bar, one font height tall. Example: height 320, font 16,
      // 3 items gives lineHeight 18 and top 320-16-54 = 250.
      int top=height-font.getHeight()-lineHeight*list.length;
      for(int i=0;i<list.length;i++)
      {
         g.setColor(i==cursor?0x27537C:0x2E451B);
         g.fillRect(x,top+i*lineHeight,w,lineHeight);
         g.setColor(0xFFFFFF);
         // Width and height minus 1 keep the border inside the filled row.
         g.drawRect(x,top+i*lineHeight,w-1,lineHeight-1);
         g.drawString((list[i].checked?"* ":"  ")+list[i].label+(list[i].group?" >":""),
               x+2,top+i*lineHeight+1,Graphics.TOP|Graphics.LEFT);
      }
   }
}
