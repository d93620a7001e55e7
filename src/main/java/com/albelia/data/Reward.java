/*
 * Wraps one reward record held as JSON and reads its fields by key, with setters writing Type and
 * redeemed back. Image paths come back as full addresses by prefixing a server base. Parceling
 * writes the whole JSON as one string, which the creator parses back into a new Reward.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.albelia.Logger;
import com.albelia.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class Reward extends MCObject implements Parcelable
{
	/**
	 * Values for the Type field read by getType and written by setType.
	 */
	public static final int TYPE_OVERALL = 1;
	public static final int TYPE_NIKOV = 2;

	public Reward( JSONObject o )
	{
		super( o );
	}

	public int getId()
	{
		return getInt( "ID" );
	}

	public String getTitle()
	{
		return getString( "DisplayTitle" );
	}

	public String getSubtitle()
	{
		return getString( "Subtitle" );
	}

	/**
	 * A server base from APIMethod.onRelevantServer is prepended only to a non-empty path; null or
	 * an empty string comes back unchanged.
	 */
	public String getImage()
	{
		String retVal = getString( "Image" );

		if( !TextUtils.isEmpty( retVal ) )
		{
			retVal = APIMethod.onRelevantServer(APIMethod.REWARD_URL) + retVal;
		}

		return retVal;
	}

	public int getType()
	{
		return getInt( "Type" );
	}

	public void setType( int type )
	{
		setInt( "Type", type );
	}

	/**
	 * IsAuto is stored as a number, and only 1 counts as true, so 0 or 2 both give false.
	 */
	public boolean isAuto()
	{
		return 1 == getInt( "IsAuto" );
	}

	public boolean isRedeemed()
	{
		return getBoolean( "redeemed" );
	}

	public void setRedeemed( boolean redeemed )
	{
		setBoolean( "redeemed", redeemed );
	}

	public String getName()
	{
		return getString( "Name" );
	}

	public String getLogo()
	{
		return getString( "Logo" );
	}

	public String getText()
	{
		return getString( "Text" );
	}

	public int getCount()
	{
		return getInt( "Count" );
	}

	/**
	 * These counts arrive as strings and are parsed, so a missing or non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getQuantity()
	{
		return Integer.parseInt( getString( "Quantity" ) );
	}

	public int getMarksTotal()
	{
		return Integer.parseInt( getString( "MarksTotal" ) );
	}

	public int getMarksCnt()
	{
		return Integer.parseInt( getString( "MarksCnt" ) );
	}

	public String getDescription()
	{
		return getString( "Description" );
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString( getJSON().toString() );
	}

	public static final Parcelable.Creator< Reward > CREATOR = new Parcelable.Creator< Reward >()
	{

		@Override
		public Reward createFromParcel( Parcel in )
		{
			Reward r = null;

			try
			{
				r = new Reward( in );
			}
			catch( JSONException e )
			{
				Logger.l( e );
			}

			return r;
		}

		@Override
		public Reward[] newArray( int size )
		{
			return new Reward[size];
		}

	};

	protected Reward( Parcel in ) throws JSONException
	{
		this( new JSONObject( in.readString() ) );
	}
}
