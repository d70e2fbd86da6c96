package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The list of one folder of the memory cards, or of the cards themselves at the roots level.
 */
public final class FileBrowser extends List
{
   /**
    * The roots, the current path and the entries listed by refreshList all come from this model.
    */
   public FileSystem model=new FileSystem();
   /** Opens a file whole into memory before it is played (load mode 2). */
   public FileSystem ram=new FileSystem();

   public Image driveIcon,folderIcon,fileIcon,mediaIcon;
   /** Pairs: an Image, then the extension it marks, such as ".txt". */
   public Vector extIcons=new Vector();
   /** Every extension stands between commas: ",.mp3,.wav,". */
   public String supportedExts=",";
   public boolean supportedOnly=false;
   /** Puts a ".." entry at the top of each folder. */
   public boolean showRoot=false;

   public FileBrowser(String title,boolean showHidden)
   {
      super(title,List.IMPLICIT);
      model.showHidden=showHidden;
   }

   /**
    * False for a name without a dot. Example: "Song.MP3" is looked up as ",.mp3,", so ".mp" can
    * never match ".mp3".
    */
   public final boolean isSupported(String name)
   {
      int dot=name.lastIndexOf('.');
      return dot>=0&&supportedExts.indexOf(","+name.substring(dot).toLowerCase()+",")>=0;
   }

   public final void refreshList()
   {
      deleteAll();
      // An empty path is the roots level, which lists only the cards.
      if(model.currentPath.length()==0)
      {
         for(int i=0;i<model.roots.size();i++)
         {
            append(model.roots.elementAt(i).toString(),driveIcon);
         }
         return;
      }
      if(showRoot)append("..",folderIcon);
      for(int i=0;i<model.entries.size();i++)
      {
         String name=model.entries.elementAt(i).toString();
         // Folders end in "/" and are always listed, even when supportedOnly is set.
         if(name.endsWith("/"))
         {
            append(name,folderIcon);
            continue;
         }
         boolean supported=isSupported(name);
         if(supportedOnly&&!supported)continue;
         Image icon=supported?mediaIcon:fileIcon;
         // Every pair is checked, so a later pair overrides an earlier one. The k+1 bound skips an
         // unpaired last element.
         for(int k=0;k+1<extIcons.size();k+=2)
         {
            if(name.toLowerCase().endsWith(extIcons.elementAt(k+1).toString()))
            {
               icon=(Image)extIcons.elementAt(k);
            }
         }
         append(name,icon);
      }
   }

   /**
    * ".." goes up one folder, from a card such as "e/" to the roots level; a name ending in "/"
    * goes into that folder.
    */
   public final void changeDirectory(String name)
   {
      String path=model.currentPath;
      if(name.equals(".."))
      {
         // At the roots level ".." does nothing.
         if(path.length()==0)return;
         // Example: "e/music/" becomes "e/music", then "e/". From "e/", lastIndexOf gives -1, so
         // the path becomes "" (the roots).
         path=path.substring(0,path.length()-1);
         path=path.substring(0,path.lastIndexOf('/')+1);
      }
      else if(name.endsWith("/"))
      {
         path=path+name;
      }
      // Any other name reopens the unchanged path.
      model.openDirectory(path);
   }

   /** Selects the first entry that starts with text, ignoring case. */
   public final void selectFirstMatch(String text)
   {
      // An empty text matches the first entry. With no match the selection stays where it was.
      text=text.toLowerCase();
      for(int i=0;i<size();i++)
      {
         if(getString(i).toLowerCase().startsWith(text))
         {
            setSelectedIndex(i,true);
            return;
         }
      }
   }
}
