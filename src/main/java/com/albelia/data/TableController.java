/*
 * Holds the bill state for one checkout in a lazily created singleton: the order, payment mode,
 * selected items, subtotal with tax, and tip. Callers set these, then call initValues to fold tax
 * into mCurrentSubTotal and optionally seed the tip, and getTotalWithTip adds the two. closeOrder
 * drops the instance, so the next getInstance starts empty.
 */
package com.albelia.data;

import com.albelia.utils.MathUtil;

import java.util.ArrayList;

	public class TableController
	{
		private static TableController mTableController = null;

		public enum PaymentMode
		{
			PAY_BY_ITEMS, PAY_ALL, PAY_SPLIT_EVENLY, PAY_MANUALLY
		}

		private PaymentMode mPaymentMode;
		private OrderDetails mOrderDetails;
		private ArrayList< OrderItem > mSelectedItems;
		private float mCurrentTip; //in dollar amount
		private float mCurrentSubTotal; //this refers to subtotal + tax, without the tip. Includes adjusted cents.

		private float mTipPercentage; //tip percentage selected

		/**
		 * True while the tip follows a percentage. setCurrentTip clears it, so
		 * setCurrentTipByPercentage leaves a typed tip alone.
		 */
		private boolean mIsAutoTipByPercents;
		private int mSplitBy;

		private float mSubTotalByItems;

		public static TableController getInstance()
		{
			if( null == mTableController )
				mTableController = new TableController();
			return mTableController;

		}

		public void setOrderDetails( OrderDetails orderDetails )
		{
			mOrderDetails = orderDetails;
		}

		public OrderDetails getOrderDetails()
		{
			return mOrderDetails;
		}

		public void setSelectedItems( ArrayList< OrderItem > selectedItems, float subTotalItem )
		{
			mSelectedItems = selectedItems;
			mSubTotalByItems = subTotalItem;
		}

		public ArrayList< OrderItem > getSelectedItems()
		{
			return mSelectedItems;
		}

		/**
		 * Compares counts only, and treats a null selection as everything selected.
		 */
		public boolean isAllSelected()
		{
			boolean isAllSelected = true;
			if( null != mSelectedItems )
			{
				if( mSelectedItems.size() != mOrderDetails.getItems().size() )
				{
					isAllSelected = false;
				}

			}
			return isAllSelected;
		}

		public void setPaymentMode( PaymentMode paymentMode )
		{
			mPaymentMode = paymentMode;
		}

		public PaymentMode getPaymentMode()
		{
			return mPaymentMode;
		}

		public float getCurrTip()
		{
			return mCurrentTip;
		}

		public void setCurrentTip( float tip )
		{
			mIsAutoTipByPercents = false;
			mCurrentTip = tip;
		}

		public float getCurrentSubTotal()
		{
			return mCurrentSubTotal;
		}

		public void setCurrentSubTotal( final float subTotal )
		{
			mCurrentSubTotal = subTotal;
		}

		public float getSubTotalWithoutTax()
		{
			return ( mCurrentSubTotal - getTaxValue() );
		}

		public void setSplitBy( final int splitBy )
		{
			mSplitBy = splitBy;
		}

		/**
		 * Starts from the percent of the full order subtotal. At 8 percent, with a 50.00 order and
		 * 20.00 selected, PAY_BY_ITEMS gives 1.60. PAY_SPLIT_EVENLY divides the order tax by
		 * mSplitBy, so setSplitBy must run first.
		 */
		public float getTaxValue()
		{
			float taxValue = ( mOrderDetails.getPercent() / 100f ) * mOrderDetails.getSubTotal();
			switch( mPaymentMode )
			{
				case PAY_BY_ITEMS: //tax is calculated based on what items the user selected
					if( mSubTotalByItems < mOrderDetails.getSubTotal() ) //makes sure at least one item isn't selected
					{
						taxValue = ( mOrderDetails.getPercent() / 100f ) * mSubTotalByItems;
					}

					break;
				case PAY_SPLIT_EVENLY: //tax is split evenly between all users
					taxValue = ( mOrderDetails.getTax() / mSplitBy );
					break;
				default:
					break;
			}

			return MathUtil.round( fixTaxAtFinalPayment( taxValue ), 2 );
		}

		/**
		 * Works from the full order subtotal whatever the mode, and overwrites mCurrentSubTotal.
		 * Tax is taken before the overwrite, so its final-payment check sees the old value.
		 */
		public float calcTotal()
		{
			float subTotal = MathUtil.round( mOrderDetails.getSubTotal(), 2 );
			float tax = MathUtil.round( getTaxValue(), 2 );

			mCurrentSubTotal = subTotal + tax;
			return mCurrentSubTotal;
		}

		/**
		 * Adjusts only when mCurrentSubTotal equals the order subtotal, so that subtotal plus tax
		 * lands on the balance due. With subtotal 50.00 and tax 4.00, a balance of 53.99 trims tax
		 * to 3.99. A balance of 54.01 falls within the 0.016 window and raises tax to 4.01.
		 */
		private float fixTaxAtFinalPayment( float taxValue )
		{
			float newTax = taxValue;
			if( mOrderDetails.getSubTotal() == mCurrentSubTotal )
			{
				if( ( mCurrentSubTotal + taxValue ) > mOrderDetails.getTotalBalance() )
				{
					newTax = mOrderDetails.getTotalBalance() - mCurrentSubTotal;
				}
				else if( ( mCurrentSubTotal + taxValue ) - mOrderDetails.getTotalBalance() >= -0.016 )
				{
					newTax = mOrderDetails.getTotalBalance() - mOrderDetails.getSubTotal();
				}
			}
			return newTax;
		}

		/**
		 * The percentage is multiplied directly, so 0.15 on a 40.00 subtotal gives 6.00 before
		 * fixRoundingNumbers.
		 */
		public void setTipByBoxes( float tipPercents )
		{
			mIsAutoTipByPercents = true;
			mTipPercentage = tipPercents; //sets the tip percentage
			mCurrentTip = MathUtil.fixRoundingNumbers( mCurrentSubTotal * mTipPercentage ); //rounds tip off
		}

		/**
		 * Split and by-items modes add tax to the subtotal already set through setCurrentSubTotal,
		 * so that must be set first, and each further call adds tax again.
		 */
		public void initValues( boolean includeTip )
		{
			switch( mPaymentMode )
			{
				case PAY_ALL: case PAY_MANUALLY:
					initCurrentSubtotalPayAllMode();
					break;
				case PAY_SPLIT_EVENLY:
					initCurrentSubtotalSplitEvenlyMode();
					break;
				case PAY_BY_ITEMS:
					initCurrentSubtotalSelectItemsMode();
					break;
				default:
					break;
			}
			if( includeTip )
			{
				initTipPercents();
			}
		}

		public float getTotalWithTip()
		{
			return MathUtil.round( ( mCurrentSubTotal + mCurrentTip ), 2 );
		}

		public void closeOrder()
		{
			mTableController = null;
		}

		public void setCurrentTipByPercentage()
		{
			if( mIsAutoTipByPercents )
			{
				mCurrentTip = MathUtil.fixRoundingNumbers( ( mTipPercentage * mCurrentSubTotal ) );
			}
		}

		private void initTipPercents()
		{
			mIsAutoTipByPercents = true;
			mTipPercentage = mOrderDetails.getPercentageTip();
			mCurrentTip = mTipPercentage * mCurrentSubTotal; //don't round
		}

		private void initCurrentSubtotalPayAllMode()
		{
			mCurrentSubTotal = calcTotal();
		}

		private void initCurrentSubtotalSplitEvenlyMode()
		{
			mCurrentSubTotal += getTaxValue();
		}

		private void initCurrentSubtotalSelectItemsMode()
		{
			mCurrentSubTotal += getTaxValue();
		}

	}
