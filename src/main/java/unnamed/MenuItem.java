package unnamed;

public final class MenuItem
{
  public boolean enabled=true;
  public String title="LMenu";
  public String name="MENU1";
  
  public boolean hasChildren=false;
  public boolean expanded=false;
  public MenuItem[] children=null;

  
  public MenuItem(String _name,String _title)
  {
     this.name=_name;
     this.title=_title;
  }


  /**
   * Grows the array by exactly one on each call and copies the old entries, so insertion order is
   * kept; it also sets hasChildren.
   */
  public final void addChild(MenuItem child)
  {
	  this.hasChildren=true;
	  MenuItem items[];
	  if(children==null)
	  {
		  items=new MenuItem[1];
	  }
	  else
	  {
	      items=new MenuItem[children.length + 1];
		  System.arraycopy(this.children, 0, items, 0, this.children.length);
	  }
	  items[items.length-1]=child;
	  this.children=items;
   }

}
