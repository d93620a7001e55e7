/*
 * Adds a card through a form whose card types come from a JSON app string. The add button tells
 * the form to submit, and the form passes the entered details to AddPaymentLoader. The loader
 * fetches a token, calls AddCreditCard, and then shows a success or error dialog on the UI thread.
 * Success, whether confirmed through the dialog or through onActivityResult, goes back one screen
 * and calls the listener's onCardAdded(null).
 */
package com.albelia.ui.fragments.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.devmarvel.creditcardentry.internal.CardTypePt;
import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.albelia.R;
import com.albelia.api.methods.user.AddCreditCard;
import com.albelia.api.methods.user.GetAddCreditCardToken;
import com.albelia.stats.Analytics;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.MessageDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCardFragment extends BaseFragment {

  /**
   * These are the keys read from each object in the "Card type" JSON array.
   */
  private static final String ARG_ID = "id";
  private static final String ARG_NAME = "name";

  /**
   * Given to the success dialog, and matched again in onActivityResult.
   */
  private static final int REQUEST_ADDED_CARD = 123;

  /**
   * Told about an added card, always with null, after the screen has gone back.
   */
  private EditPaymentFragment.OnAddCardListener mOnAddCreditCardListener;
  private CreditCardForm mCreditCardForm;

  public static AddCardFragment newInstance() {
    return new AddCardFragment();
  }

  /**
   * Update header stuff.
   */
  @Override
  protected void updateHeader() {
    if (getHeader() != null) {
      getHeader().clear();
      getHeader().setTitle(R.string.add_card_but);
      getHeader().showBackButton(true, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getActivity().onBackPressed();
        }
      });
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The same steps as the success dialog's OK click: go back, then notify the listener.
    if (requestCode == REQUEST_ADDED_CARD) {
      getActivity().onBackPressed();
      if (mOnAddCreditCardListener != null) {
        mOnAddCreditCardListener.onCardAdded(null);
      }
    }
  }

  @Override protected View handleCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup view =
        (ViewGroup) inflater.inflate(R.layout.frag_add_portuguese_card, container, false);
    initCreditCardForm(view);
    initAddCardButton(view);
    return view;
  }

  public void setOnAddCreditCardListener(EditPaymentFragment.OnAddCardListener onAddCreditCardListener) {
    this.mOnAddCreditCardListener = onAddCreditCardListener;
  }

  private void initAddCardButton(View view) {
    TextView mAddCardButton = view.findViewById(R.id.add_card_portuguese);

    mAddCardButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // The form reports the entered details through the callback set in initCreditCardForm.
        mCreditCardForm.addPortugueseCard();
      }
    });
  }

  private void initCreditCardForm(ViewGroup view) {
    mCreditCardForm = view.findViewById(R.id.add_credit_card_form);
    List<CardTypePt> cardsList = getCardTypeList();

    // The card types are set before the listener, so the form shows the parsed types from the
    // start.
    mCreditCardForm.setCreditCardTypesPt(cardsList);

    mCreditCardForm.setListener(new CreditCardForm.AddCreditCardCallback() {
      @Override
      public void addCreditCard(Map<String, String> creditCardDetails) {
        // A new loader is created for each submission, with the form's details map.
        AddPaymentLoader addPaymentLoader = new AddPaymentLoader(getActivity(), creditCardDetails);
        addPaymentLoader.show();
      }
    });
  }

  /**
   * Example: [{"id":3,"name":"A"}] gives CardTypePt("3","A"). A JSONException, such as malformed
   * text, a missing key or a non-numeric id, stops the loop and returns the entries parsed up to
   * that point.
   */
  private List<CardTypePt> getCardTypeList() {
    String jsonCardsString = getAppStringValue("Card type");
    List<CardTypePt> cardTypePtList = new ArrayList<>();

    try {
      JSONArray cardsArray = new JSONArray(jsonCardsString);

      for (int i = 0; i < cardsArray.length(); i++) {
        JSONObject cardObject = cardsArray.getJSONObject(i);
        String name = cardObject.getString(ARG_NAME);
        String id = String.valueOf(cardObject.getInt(ARG_ID));

        CardTypePt cardTypePt = new CardTypePt(id, name);
        cardTypePtList.add(cardTypePt);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return cardTypePtList;
  }

  /**
   * A non-static inner class, so it uses the fragment's getActivity, getString and
   * mOnAddCreditCardListener.
   */
  public class AddPaymentLoader extends BaseLoader {

    private Context context;
    private Map<String, String> creditCardDetails;

    public AddPaymentLoader(Context context, Map<String, String> creditCardDetails) {
      super(context);
      this.context = context;
      this.creditCardDetails = creditCardDetails;
    }

    private GetAddCreditCardToken mGetAddCreditCardToken;

    @Override
    protected void doInBackground() {
      mGetAddCreditCardToken = new GetAddCreditCardToken(context);
      mGetAddCreditCardToken.call();
      // Error code 0 means a token was issued. Any other code skips AddCreditCard and shows
      // getReturnString instead.
      if (mGetAddCreditCardToken.getErrorCode() == 0) {
        String token = mGetAddCreditCardToken.getToken();
        String AppType = getString(R.string.app_type);
        String callback = mGetAddCreditCardToken.getCallback();
        String processorId = mGetAddCreditCardToken.getProcessorId();
        String vendorId = mGetAddCreditCardToken.getVendorId();
        String transactionId = mGetAddCreditCardToken.getTransactionId();
        String clientRef = mGetAddCreditCardToken.getClientRef();
        String merchantId = mGetAddCreditCardToken.getMerchantId();
        // merchantId is written into the map the form supplied, so that map changes before it is
        // passed to AddCreditCard.
        creditCardDetails.put("merchantId", merchantId);

        final AddCreditCard addCreditCard =
            new AddCreditCard(context, token, AppType, creditCardDetails, callback, processorId,
                vendorId, transactionId, clientRef);
        addCreditCard.call();

        // If the fragment has lost its activity by now, no dialog or analytics event follows, even
        // after a successful add.
        final Activity activity = getActivity();
        if (activity != null) {
          if (addCreditCard.isSuccess()) {

            Analytics.sendEvent("Add CC My Account");

            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                OnDialogClickListener listener = new OnDialogClickListener() {

                  @Override
                  public void onYesDefaultClick() {
                    getActivity().onBackPressed();
                    if (mOnAddCreditCardListener != null) {
                      mOnAddCreditCardListener.onCardAdded(null);
                    }
                  }
                };
                // REQUEST_ADDED_CARD ties this dialog to the matching branch in onActivityResult.
                MessageDialog.showMessageDialog(getActivity(), REQUEST_ADDED_CARD, null,
                    getAppStringValue("addCreditSuccess"), getString(R.string.ok), listener);

              }
            });
          } else {

            Analytics.sendEvent("Credit card error");

            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ErrorDialog.show(getContext(), "", addCreditCard.getErrorMsg(),
                    getString(R.string.ok), null);
              }
            });
          }
        }
      } else {
        final Activity activity = getActivity();
        if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              ErrorDialog.show(getContext(), "", mGetAddCreditCardToken.getReturnString(),
                  getString(R.string.ok), null);
            }
          });
        }
      }
    }
  }
}
