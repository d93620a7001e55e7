/*
 * Wraps a user's balance record held as JSON, exposing its totals and a list of BizBalance entries
 * built once in the constructor. Parceling writes only the JSON text, and the creator re-runs the
 * constructor, which rebuilds the list from that text.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalance extends MCObject implements Parcelable
{
	private ArrayList< BizBalance > mBizBalances = new ArrayList< BizBalance >();

	public UserBalance( JSONObject o )
	{
		super( o );

		// A missing BizBalance array leaves the list empty rather than null.
		JSONArray arr = o.optJSONArray( "BizBalance" );

		if( null != arr )
		{
			for( int i = 0; i < arr.length(); i++ )
			{
				JSONObject jo = arr.optJSONObject( i );
				BizBalance b = new BizBalance( jo );

				mBizBalances.add( b );
			}
		}
	}

	public float getCurrentBalance()
	{
		return getFloat( "CurrentBalance" );
	}

	public int getGiftCards()
	{
		return getInt( "GiftCards" );
	}

	public int getRewards()
	{
		return getInt( "Rewards" );
	}

	/**
	 * Adding or removing entries in the returned list does not change the JSON that is parceled.
	 */
	public ArrayList< BizBalance > getBizBalances()
	{
		return mBizBalances;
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

	public static final Parcelable.Creator< UserBalance > CREATOR = new Parcelable.Creator< UserBalance >()
	{

		@Override
		public UserBalance createFromParcel( Parcel in )
		{
			UserBalance balance = null;

			try
			{
				balance = new UserBalance( in );
			}
			catch( JSONException e )
			{
				Logger.l( e );
			}

			return balance;
		}

		@Override
		public UserBalance[] newArray( int size )
		{
			return new UserBalance[size];
		}

	};

	protected UserBalance( Parcel in ) throws JSONException
	{
		this( new JSONObject( in.readString() ) );
	}
}
