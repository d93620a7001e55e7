/*
 * Holds a set of named text pages delivered under a Content object, copying each entry into a map
 * at construction and serving lookups from that map. The PAGE_ and LOGOUT_TA constants are keys
 * into it. Parcelling writes the full JSON, and the Parcel constructor rebuilds the map by
 * re-running the JSON constructor.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PageContent extends MCObject implements Parcelable 
{
	/**
	 * The initializer runs after super(json) returns and before the constructor body, so the map
	 * exists when the loop fills it.
	 */
	private HashMap<String, String> mPages = new HashMap<String, String>();
	
	public static final String PAGE_INFORMATION = "Info";
	public static final String PAGE_MENU = "Menu";
	public static final String PAGE_TERMS = "Terms of use";
	public static final String PAGE_WHATS_ON = "Whats new";
	public static final String PAGE_RESERVATION = "Reservation";
	public static final String PAGE_DELIVERY = "delivery";
	public static final String PAGE_PICKUP = "pickup";
	public static final String PAGE_BOOK_A_TABLE = "Book-a-Table";
    public static final String PAGE_MASTERPASS = "masterpass_integration";
	public static final String LOGOUT_TA = "logout_TA";
	public static final String PAGE_PICK_AND_MIX = "PickMix";
	public static final String PAGE_CLICK_COLLECT = "ClickCollect";

	public PageContent(JSONObject json) 
    {
		super(json);
		
		try
		{
			JSONObject content = json.getJSONObject("Content");
			Iterator<String> iter = content.keys();
			while (iter.hasNext())
			{
				String key = iter.next();
				mPages.put(key, content.getString(key));
			}
		}
		catch(Exception e)
		{
			// If Content is missing or an entry can't be read, the error is logged and the map
			// keeps whatever entries were copied before it, possibly none.
			Logger.l(e);
		}
    }
	
	@Override 
    public String getString(String key)
	{
		// Unlike the base class, this reads the Content map rather than the root JSON, and returns
		// null for a key the map lacks.
		return mPages.get(key);
	}

	
	/*********************** PARCELABLE *******************************
     * 
     * Parcelable interface implementation.
     * Classes implementing the Parcelable interface must also have a static field called CREATOR
     * 
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(getJSON().toString());
    }
    
    public HashMap getPageContent()
    {
    	// Returns the live map, so changes made by callers show in later getString calls.
    	return mPages;
    }

    public static final Creator<PageContent> CREATOR = new Creator<PageContent>() {
        public PageContent createFromParcel(Parcel p) {
            PageContent pageContent = null;
            try {
                pageContent = new PageContent(p);
            } catch (JSONException e) {
                Logger.l(e);
            }
            return pageContent;
        }

        public PageContent[] newArray(int size) {
            return new PageContent[size];
        }
    };

    protected PageContent(Parcel p) throws JSONException {
        this(new JSONObject(p.readString()));
    }

}
