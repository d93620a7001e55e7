/*
 * Wraps a usage summary record held as JSON. The constructor turns the Places array into
 * HistoryVisit objects. The keyed getters read sub-objects and pull their Name or Value field,
 * falling back to an empty string or zero. The creator rebuilds a parceled object, visits
 * included, by running the same constructor on the JSON text.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageStats extends MCObject implements Parcelable
{
	/**
	 * Keys for top-level entries of the record; PLACES_KEY names the array the constructor parses
	 * into mVisits.
	 */
	public static final String ORDER_KEY = "Orders";
	public static final String PLACES_KEY = "Places";
	public static final String FAV_PLACE_KEY = "FavPlace";
	public static final String FAV_ITEM_KEY = "FavItem";
	public static final String FAV_BOUGHT_KEY = "FavBought";
	public static final String AVG_TIP_KEY = "AvgTip";
	public static final String AVG_PAY_KEY = "AvgPay";
	public static final String AVG_TIME_KEY = "AvgTime";
	public static final String FAV_VISITS_KEY = "FavPVisits";
	public static final String REWARDS_KEY = "Rewards";

	private HistoryVisit[] mVisits;

	public UsageStats( JSONObject o ) throws JSONException
	{
		super( o );

		// mVisits stays null when Places is absent or not an array. An element that is not an
		// object makes getJSONObject throw, which fails the constructor.
		JSONArray arr = o.optJSONArray( PLACES_KEY );

		if( null != arr )
		{
			mVisits = new HistoryVisit[arr.length()];

			for( int i = 0; i < arr.length(); i++ )
			{
				JSONObject jo = arr.getJSONObject( i );
				HistoryVisit v = new HistoryVisit( jo );

				mVisits[i] = v;
			}
		}
	}

	private JSONObject getObject( String key )
	{
		return getJsonObject( key );
	}

	public String getObjectName( String key )
	{
		JSONObject obj = getObject( key );
		String name = "";

		if( null != obj )
		{
			try
			{
				name = obj.getString( "Name" );
			}
			catch( JSONException e )
			{
				Logger.l( e );
			}
		}

		return name;
	}

	public String getStringObjectValue( String key )
	{
		JSONObject obj = getObject( key );
		String value = "";

		if( null != obj )
		{
			try
			{
				value = obj.getString( "Value" );
			}
			catch( JSONException e )
			{
				Logger.l( e );
			}
		}

		return value;
	}

	/**
	 * Returns 0 when the sub-object is missing, and logs and returns 0 when its Value is absent or
	 * not numeric.
	 */
	public float getObjectValue( String key )
	{
		JSONObject obj = getObject( key );
		float value = 0;

		if( null != obj )
		{
			try
			{
				value = (float)obj.getDouble( "Value" );
			}
			catch( JSONException e )
			{
				Logger.l( e );
			}
		}

		return value;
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

	public static final Parcelable.Creator< UsageStats > CREATOR = new Parcelable.Creator< UsageStats >()
	{

		@Override
		public UsageStats createFromParcel( Parcel in )
		{
			UsageStats stats = null;

			try
			{
				stats = new UsageStats( in );
			}
			catch( JSONException e )
			{
				Logger.l( e );
			}

			return stats;
		}

		@Override
		public UsageStats[] newArray( int size )
		{
			return new UsageStats[size];
		}

	};

	protected UsageStats( Parcel in ) throws JSONException
	{
		this( new JSONObject( in.readString() ) );
	}
}
