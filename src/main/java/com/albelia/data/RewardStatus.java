/*
 * Wraps a reward usage record held as JSON, exposing its ID, name, image and use counts, and
 * parcels itself as the JSON string that the creator parses back.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.albelia.Logger;
import com.albelia.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardStatus extends MCObject implements Parcelable
{

	public RewardStatus( JSONObject o )
	{
		super( o );
	}

	public int getId()
	{
		return getInt( "ID" );
	}

	/**
	 * Unlike Reward, a non-empty path is prefixed with the IMAGE_URL base rather than REWARD_URL.
	 */
	public String getImage()
	{
		String retVal = getString( "Image" );

		if( !TextUtils.isEmpty( retVal ) )
		{
			retVal = APIMethod.onRelevantServer(APIMethod.IMAGE_URL) + retVal;
		}

		return retVal;
	}

	public String getName()
	{
		return getString( "Name" );
	}

	/**
	 * Both use counts are stored as strings, so a missing or non-numeric value makes parseInt
	 * throw.
	 */
	public int getAllowedUses()
	{
		return Integer.parseInt( getString( "AllowedUses" ) );
	}

	public int getPastUses()
	{
		return Integer.parseInt( getString( "PastUses" ) );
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

	public static final Parcelable.Creator< RewardStatus > CREATOR = new Parcelable.Creator< RewardStatus >()
	{

		// Yields null when the parcel string fails to parse as JSON, after logging the error.
		@Override
		public RewardStatus createFromParcel( Parcel in )
		{
			RewardStatus s = null;

			try
			{
				s = new RewardStatus( in );
			}
			catch( JSONException e )
			{
				Logger.l( e );
			}

			return s;
		}

		@Override
		public RewardStatus[] newArray( int size )
		{
			return new RewardStatus[size];
		}

	};

	protected RewardStatus( Parcel in ) throws JSONException
	{
		this( new JSONObject( in.readString() ) );
	}
}
