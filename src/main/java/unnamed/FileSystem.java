/*
 * Wraps the JSR-75 file API for browsing. The constructor records the filesystem roots.
 * openDirectory replaces entries with a directory's listing and sets currentPath, and getFiles
 * filters that listing down to names that are not directories. A single file is handled through
 * the shared fileConnection field, which openFile must set before readFile or closeFile use it.
 * Errors are swallowed throughout, so callers see empty lists, unchanged fields or a null stream
 * instead of exceptions.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileSystem
{
   private FileConnection dirConnection=null;
   public FileConnection fileConnection;
   public Vector entries=new Vector();
   public String currentPath="";
   public Vector roots=new Vector();

   public boolean showHidden=false;
   
   public FileSystem()
   {
      try
      {
          
         Enumeration e=FileSystemRegistry.listRoots();
         while(e.hasMoreElements())
         {
             String path=e.nextElement().toString();
            roots.addElement(path);
         }  
      }
      catch(Exception err)
      {
    	  
      }
   }
   public final void openDirectory(String path)
   {
      try
      {
         
          // An empty path stands for the roots level: the listing is cleared and no connection is
          // opened.
          if(path.length()==0)
          {
             entries.removeAllElements();
             currentPath="";
             return;
          }  
            
          dirConnection=(FileConnection)Connector.open("file:///"+path,Connector.READ);
          entries.removeAllElements();
          currentPath=path;
          Enumeration e=dirConnection.list("*",showHidden);
          while(e.hasMoreElements())
          { 
              entries.addElement(e.nextElement().toString());
          }
          dirConnection.close();

      }
      catch(IOException err) {}
      catch(Exception err){System.out.println("Read File List Error!!!");System.out.println(path);}
   }
   
   public final Vector getFiles()
   {
	   Vector list=new Vector(); 
	   String name=null;
	   for(int i=0;i<this.entries.size();i++)
	   {
		   name=entries.elementAt(i).toString();
		   // FileConnection.list marks directories with a trailing "/", so they are left out here.
		   if(!name.endsWith("/"))
		   {
			   list.addElement(name);
		   }
	   }
	   return list;
   }
   
   public final InputStream readFile()
   {
              
          try 
          {
        	  // If openFile failed and left fileConnection null, the resulting exception is caught
        	  // below and null is returned.
        	  return  fileConnection.openInputStream();
          } 
          catch (IOException ex) 
          {
              ex.printStackTrace();
              return null;
          }
          catch (Exception ex) 
          {
              ex.printStackTrace();
              return null;
          }
   }
   
   public final void closeFile()
   {
       try 
       {
           fileConnection.close();
       }
       catch (Exception ex) 
       {
       }
   }
   public final void openFile(String file)
   { 
     // Cleared first, so a failed open leaves it null rather than pointing at the previous file.
     fileConnection=null;
      try
      {
        fileConnection=(FileConnection)Connector.open(file,Connector.READ_WRITE);
      }
      catch(IOException err) {err.printStackTrace();}
      catch(Exception err){err.printStackTrace();}
      
   }
   
    
}
