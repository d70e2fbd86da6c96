/*
 * A form that shows a file's name, its readable, writable and hidden flags, and its size. The
 * constructor starts run on its own thread. run opens the connection, fills the form and shows it,
 * or closes and shows an error alert if anything fails. save later writes the chosen flags back
 * and renames the file when the name field changed, returning false on any error. The connection
 * stays open from run through save until close releases it.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import zalvaza.MPlayer.TextUtil;

public final class RenameForm extends Form implements Runnable
{
  private static final Displayable errorAlert=new Alert("Error",TextUtil.getText(221) ,null,AlertType.ERROR);
  
  private Display display;
  private FileConnection connection=null;
  public String path;
  private ChoiceGroup attributes=null;
  public TextField nameField=null;
  public String originalName;
  
  public RenameForm(Display display,String path)
  {
     super(TextUtil.getText(305) );
     this.path=path;
     this.display=display;
     Thread thread=new Thread(this);
     thread.start();

  }
  
  public final boolean save()
  {
      try
      {
          // Choice indices 0, 1 and 2 follow the append order in run: readable, writable, hidden.
          connection.setReadable(attributes.isSelected(0));
          connection.setWritable(attributes.isSelected(1));
          connection.setHidden(attributes.isSelected(2));
          // A rename is attempted only when the name differs by more than letter case, so a change
          // of case alone is not applied.
          if(!StringUtil.equalsIgnoreCase(originalName,nameField.getString()))
          {
              connection.rename(nameField.getString());
          }
          return true;

      }
      catch (Exception ex)
      {
    	  ex.printStackTrace();
    	  System.out.println("FileATTRIB ERROR! @SaveIt");
          return false;
      }
  }
   
   public final void run()
   {
      try
      {
          // path is handed to Connector.open unchanged, so it must already be a full file URL.
          connection=(FileConnection)Connector.open(path,Connector.READ_WRITE);
          LoadingCanvas loading=new LoadingCanvas(this);
          display.setCurrent(loading);
          loading.setText("装载UI(1)");
          
          System.out.println("Attrib_Load:"+path);

          
          loading.setText("装载数据");
          
          attributes=new ChoiceGroup("文档属性",Choice.MULTIPLE);
          attributes.append("可读[can read]",null);
          attributes.append("可写[can write]",null);
          attributes.append("隐藏的[hidden]",null);
          attributes.setSelectedIndex(0,connection.canRead());
          attributes.setSelectedIndex(1,connection.canWrite());
          attributes.setSelectedIndex(2,connection.isHidden());

          originalName=connection.getName();
          nameField=new TextField("文件名",originalName,255,TextField.ANY);
          // directories cannot be renamed here
          if(!originalName.endsWith("/"))this.append(nameField);
          this.append(attributes);
          try
          {
              // Shows whole kilobytes rounded down, so 3000 bytes shows as 2KB. If fileSize fails,
              // only this line is left out.
              this.append("Size:"+(connection.fileSize()/1024)+"KB");
          }
          catch(Exception ex)
          {
        	  
          }
          display.setCurrent(this);
      }
      catch(Exception err)
      {
    	  // The connection may still be null if the open itself failed; close swallows that case.
    	  close();
    	  display.setCurrent(errorAlert);
      }
   }

   /**
    * Closes the file's connection once the form is left, saved or not.
    */
   public final void close()
   {
      try
      {
          connection.close();
      }
      catch(Exception ex)
      {
      }
   }
  
}
