package unnamed;

public final class MenuItem
{
  public boolean enabled=true;
  public String label="LMenu";
  public String name="MENU1";
  
  public boolean group=false;
  public boolean checked=false;
  public boolean expanded=false;
  public MenuItem[] items=null;

  
  public MenuItem(String _name,String _title)
  {
     this.name=_name;
     this.label=_title;
  }


  /**
   * Grows the array by exactly one on each call and copies the old entries, so insertion order is
   * kept; it also sets group.
   */
  public final void addItem(MenuItem child)
  {
	  this.group=true;
	  MenuItem items[];
	  if(this.items==null)
	  {
		  items=new MenuItem[1];
	  }
	  else
	  {
	      items=new MenuItem[this.items.length + 1];
		  System.arraycopy(this.items, 0, items, 0, this.items.length);
	  }
	  items[items.length-1]=child;
	  this.items=items;
   }

}
