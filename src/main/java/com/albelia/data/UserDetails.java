/*
 * Wraps a user's profile record held as JSON with typed getters and setters that write coupon and
 * subscription state back. It parcels itself as JSON text, which the creator parses back into a
 * new object.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.albelia.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetails extends MCObject implements Parcelable
{

	public UserDetails( JSONObject o )
	{
		super( o );
	}

	public int getId()
	{
		return getInt( "ID" );
	}

	public String getFirstName()
	{
		return getString( "FName" );
	}

	public String getLastName()
	{
		return getString( "LName" );
	}

	public String getUsername()
	{
		return getString( "Username" );
	}

	public String getDateOfBirth()
	{
		return getString( "BOD" );
	}

	/**
	 * Both a null value and the literal text null come back as an empty string.
	 */
	public String getPhone()
	{
		String retVal = getString( "Phone" );

		if( null == retVal )
		{
			retVal = "";
		}
		else if( retVal.equals( "null" ) )
		{
			retVal = "";
		}

		return retVal;
	}

	public String getCoupon()
	{
		return getString( "cupon" );
	}

	public void setCoupon( String cupon )
	{
		setString( "cupon", cupon );
	}

	/**
	 * The stored flag is inverted: unsubscribe 0 means subscribed, and setSubscribed writes 0 for
	 * true and 1 for false.
	 */
	public boolean isSubscribed()
	{
		return 0 == getInt( "unsubscribe" );
	}

	public void setSubscribed( boolean subscribed )
	{
		setInt( "unsubscribe", subscribed ? 0 : 1 );
	}

	public boolean isVip()
	{
		return getBoolean( "VIP" );
	}

	/**
	 * PaymentMethods holds a text flag. Only a case-insensitive true counts, so an empty value or
	 * any other text gives false.
	 */
	public boolean hasPaymentMethod()
	{
		String retVal = getString( "PaymentMethods" );
		return !TextUtils.isEmpty( retVal ) && retVal.equalsIgnoreCase( "true" );
	}

	public String getCPF()
	{
		return getString( "CPF" );
	}

	/**
	 * Only a stored 1 counts as an employee.
	 */
	public boolean isEmployee()
	{
		return 1 == getInt( "Employee" );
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

	public static final Parcelable.Creator< UserDetails > CREATOR = new Parcelable.Creator< UserDetails >()
	{

		@Override
		public UserDetails createFromParcel( Parcel in )
		{
			UserDetails details = null;

			try
			{
				details = new UserDetails( in );
			}
			catch( JSONException e )
			{
				Logger.l( e );
			}

			return details;
		}

		@Override
		public UserDetails[] newArray( int size )
		{
			return new UserDetails[size];
		}

	};

	protected UserDetails( Parcel in ) throws JSONException
	{
		this( new JSONObject( in.readString() ) );
	}
}
