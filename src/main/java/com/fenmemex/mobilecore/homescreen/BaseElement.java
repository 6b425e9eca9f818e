/*
 * Abstract model of one home-screen list entry, identified only by its name: equals, hashCode and
 * toString all use the name. The icon is built by the subclass through initIcon on the first
 * getIcon call and cached afterward.
 */
package com.fenmemex.mobilecore.homescreen;

import androidx.fragment.app.FragmentManager;

public abstract class BaseElement {
    protected String name;
    protected LoadableIcon loadableIcon = null;
    protected int id = 0;
    protected boolean favorite = false;
    
    public BaseElement(){
        super();
    }
    
    public BaseElement(String name) {
        super();
        this.name = name;
    }
    
    public BaseElement(String name, int id) {
        super();
        this.name = name;
        this.id = id;
    }

    /**
     * Flips the favorite flag on each call, so two calls restore the original state; applyStar
     * does nothing here.
     */
    public void star(){
    	favorite = !favorite;
    }
    
    public void applyStar(){}

    public String getName() {
		return name;
	}

	public CharSequence getNameAsCharSequence() {
    	return getName();
    }

    /**
     * initIcon runs once unless it returns null, in which case the next call tries again.
     */
    public LoadableIcon getIcon() {
    	if(loadableIcon == null) {
    		loadableIcon = initIcon();
    	}
    	return loadableIcon;
    }
    
    protected abstract LoadableIcon initIcon();
    
    @Override
    public String toString() {
        return name;
    }

    @Override
      public boolean equals(Object obj) {
          if (obj instanceof BaseElement)
          {
              return name.equals(((BaseElement)obj).getName());
          }
          else
          {
              return false;
          }   
      }
    
    @Override
    public int hashCode() {
    		return name.hashCode();
    	}
    
    public abstract void performTransaction(FragmentManager fm); 

	public boolean isFavorite() {
		return favorite;
	}

	public int getId() {
		return id;
	}
}
