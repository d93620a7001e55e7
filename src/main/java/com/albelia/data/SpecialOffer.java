/*
 * Wraps a special offer record held as JSON and reads its fields by key. It parcels itself as its
 * JSON text, which the creator parses back into a new offer.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialOffer extends MCObject implements Parcelable
{
	/**
	 * Candidate values of the Type field returned by getType; numerically the same as Reward's.
	 */
	public static final int TYPE_OVERALL = 1;
	public static final int TYPE_NIKOV = 2;

	public SpecialOffer( JSONObject o )
	{
		super( o );
	}

	public int getId()
	{
		return getInt( "ID" );
	}

	public String getName()
	{
		return getString( "Name" );
	}

	public String getLogo()
	{
		return getString( "Logo" );
	}

	public int getType()
	{
		return getInt( "Type" );
	}

	/**
	 * Unlike Reward, Quantity and Count are read with getInt rather than parsed from a string.
	 */
	public int getQuantity()
	{
		return getInt( "Quantity" );
	}

	public int getCount()
	{
		return getInt( "Count" );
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

	public static final Parcelable.Creator< SpecialOffer > CREATOR = new Parcelable.Creator< SpecialOffer >()
	{

		// Returns null rather than an offer when the parcel text is not valid JSON.
		@Override
		public SpecialOffer createFromParcel( Parcel in )
		{
			SpecialOffer offer = null;

			try
			{
				offer = new SpecialOffer( in );
			}
			catch( JSONException e )
			{
				Logger.l( e );
			}

			return offer;
		}

		@Override
		public SpecialOffer[] newArray( int size )
		{
			return new SpecialOffer[size];
		}

	};

	protected SpecialOffer( Parcel in ) throws JSONException
	{
		this( new JSONObject( in.readString() ) );
	}
}
