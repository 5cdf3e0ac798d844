package plugin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ansca.corona.CoronaActivity;

import java.io.Serializable;

import plugin.signatureactivity.SignatureActivity;

import ru.elsatra.PMCore.Devices.Readers.Readers;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMEngineEvents;
import ru.elsatra.PMCore.PMSignatureView;
import ru.elsatra.PMCore.PMStartPurchaseModel;

/**
 * Drives one payment session through the static PMEngine. Constructing it initialises the engine,
 * installs the event handler and starts login. Purchase and reversal results reach the
 * PaymeTransactionListener.
 */
public class PaymeTerminalWorker implements IPayment, Serializable
{
	// CONSTANTS
	final private boolean STAGE_MODE_ENABLED = true;

	private String PAYME_TOKEN = null;
	private String PAYME_APP_LOCALE = "ru";                   		// en, ru - language of dialogs
	private String PAYME_LOGIN = "380000000000";							// phone number without + and spaces (38XXXXXXXXXX)
	private String PAYME_PASSWORD = "YOUR_PAYME_PASSWORD";

	private String PAYME_PHONE = "380000000000";								// phone number without + and spaces for buyer
	private String PAYME_EMAIL = "merchant@shop.example";										// email to be used for this purchase
	private String PAYME_TRANSACTION_DESCRIPTION = "";					// 	here you can provide transaction info - items list, product names, etc...
	private CoronaActivity activity;

	// POS DEVICE
	private UserData userData = new UserData();
	private String deviceModelName = "";										// here you can provide device name, otherwise - first detected will be used
	private PaymeTerminalWorker self;
	private boolean isLoggedIn = false;

	private PaymeTransactionListener listener;
	
    // -----------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTOR
	// -----------------------------------------------------------------------------------------------------------------------

	public PaymeTerminalWorker(final CoronaActivity activity, String deviceModelName, UserData userData) {
        // The delegated constructor has already called PMEngine.login before deviceModelName is
        // assigned. The name is read only in ProceedTransaction.
        this(activity, userData);
		this.deviceModelName = deviceModelName;
    }
	
	/**
	 * Registers the signature result handler, initialises PMEngine, replaces PMEngine.Events and
	 * logs in, in that order.
	 */
	public PaymeTerminalWorker(final CoronaActivity activity, UserData userData) {
		this.activity = activity;
		this.userData = userData;
		// loginSuccess passes self to onLoginSuccessfull.
		self = this;
		// resultHandler is a field initializer, so it is already non-null when the constructor
		// body runs.
		activity.registerActivityResultHandler(resultHandler);

		// variable which will contain versiondata, such as : v1.0.1 (23)
		String versionName = "";

		// If the package lookup throws, PMEngine.init is skipped, but the event handler is still
		// installed and login still runs.
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// For example, package "a.b.c", versionName "1.0.1" and versionCode 23 give "a.b.c
			// 1.0.1 (23)".
			versionName = pInfo.packageName + " " + pInfo.versionName + " (" + pInfo.versionCode + ")";

			//--- PMEngine.init() call is always required. Use only once at startup.
			PMEngine.init(userData.getToken() , versionName, PAYME_APP_LOCALE);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		//--- subscribe to Payme SDK events
		PMEngine.Events = new PMEngineEvents() {

			@Override
			public void loginSuccess(LoginResponse response) {
				// A null or empty access_token leaves isLoggedIn false, and ProceedTransaction
				// then does nothing.
				isLoggedIn = response.access_token != null && !response.access_token.isEmpty();
				Log.e("[PAYME SDK]", "Logged in");

				// listener is not null-checked in this callback, nor in reversalPaymentResult or
				// errorOccured. setTransactionListener must run before these events fire.
				listener.onLoginSuccessfull(self);
			}

			@Override
			public void reversalPaymentResult(String trans_id, int code) {
				listener.onReversalPayment(trans_id, code);
			}

			@Override
			public void getPaymentsResult(GetPaymentsResponse response) {
				if (listener != null) {
					listener.onTransactionResultReceived(response.transactions);
				}
			}

			@Override
			public void errorOccured(int code, String message) {
				Log.e("[PAYME SDK]", "Error#" + code + ": " + message);

				listener.onError(code, message);
			}

			@Override
			public void paymentStatusUpdated(final PMEngine.PMStatus status, Object additionalInfo) {
				// Only SignatureRequired and PaymentSuccess trigger work. The other listed
				// statuses only log, and unlisted statuses are ignored.
				switch (status) {
					case ReaderConnecting:			// connection to reader
						Log.d("[PAYME SDK]", "Connection to reader...");
						break;

					case ReaderConnectionSuccess:	// all ok, reader connected
						Log.d("[PAYME SDK]", "Connected.");
						break;

					case ReaderConnectionFailed:	// connection problems
						Log.d("[PAYME SDK]", "Connection failed.");
						break;

					case ProcessingData:			// data processing
						Log.d("[PAYME SDK]", "Processing data...");
						break;

					case SignatureRequired:			// signature required: the signature activity result is passed on to continuePurchase
						Log.d("[PAYME SDK]", "Signature required.");
						// The purchase waits here. It continues when resultHandler receives the
						// signature and calls continuePurchase.
						startSignatureActivity();
						break;

					case PaymentSuccess:			// all ok, payment success. result transaction is taken from additionalInfo argument as PurchaseResult
						Log.d("[PAYME SDK]", "Success!");

						if (null != listener) {
							// Class.cast returns null for null and throws ClassCastException when
							// additionalInfo is not a PurchaseResult.
							PurchaseResult res = PurchaseResult.class.cast(additionalInfo);
							listener.onSuccess(res);
						}
						break;
				}
			}

		};
		
		//--- authorize user; the result arrives in the Events callbacks
        PMEngine.login(userData.getLogin(), userData.getPassword());
	}

	/**
	 * The outcome arrives through reversalPaymentResult as a transaction id and a code.
	 */
	public void ProceedRevertTransaction(String sTransactionId){
		PMEngine.paymentReversal(sTransactionId);
	}

	private void startSignatureActivity(){
		Intent intent = new Intent(activity, SignatureActivity.class);
		// resultHandler acts on any RESULT_OK result without comparing it to request code 1000.
		activity.startActivityForResult(intent, 1000);
	}

	/**
	 * Does nothing, and notifies no listener, unless login produced a non-empty token.
	 */
	@Override
	public void ProceedTransaction(double amount){
		Log.d("[PAYME SDK]", "ProceedTransaction called");
		if(isLoggedIn){
			Log.d("[PAYME SDK]", "Proceeding transaction...");
			PMStartPurchaseModel model = new PMStartPurchaseModel();
			model.amount = amount;
			model.describe = PAYME_TRANSACTION_DESCRIPTION;
			model.email = userData.getEmail();
			model.phone = userData.getPhone();
			// An empty deviceModelName selects the first entry returned by PMEngine.getDevices(); with
			// none, the empty name fails to connect and errorOccured reports it.
			model.device = deviceModelName.length() > 0 || PMEngine.getDevices().isEmpty() ?
						deviceModelName : 								// otherwise take the first detected device
						PMEngine.getDevices().get(0);

			// The reader model is fixed to Vi218 whatever device is chosen.
			model.readerModel = Readers.Vi218;

			Log.d("[PAYME SDK]", "Transaction settings installed");

			// do payment from the value of your order
			try {
				// An exception from purchase is logged and told to the listener as an error.
				PMEngine.purchase(activity.getApplicationContext(), model);
				Log.d("[PAYME SDK]", "Purchased!");
			}
		    catch(Exception ex)
		    {
		    	Log.d("[PAYME SDK]", Log.getStackTraceString(ex));
		    	listener.onError(-999, ex.toString());
		    }
		}
	}
	
	public void ContinueTransactionWithSignature(PMSignatureView signature){
		// after signature acquisition - continue purchase
		PMEngine.continuePurchase(signature);
	}

	/**
	 * This byte-array overload is the one resultHandler uses with the signature activity's output.
	 */
	public void ContinueTransactionWithSignature(byte[] signature){
		// after signature acquisition - continue purchase
		PMEngine.continuePurchase(signature);
	}


	private CoronaActivity.OnActivityResultHandler resultHandler = new CoronaActivity.OnActivityResultHandler() {

		@Override
		public void onHandleActivityResult(CoronaActivity activity, int request, int result, Intent data) {

			Log.d("[PAYME SDK]", "onHandleActivityResult");

			// Results other than RESULT_OK, such as a cancelled signature, do not continue the
			// purchase.
			if(result == Activity.RESULT_OK){
				// "sign_data" must match the extra key that SignatureActivity writes.
				byte[] sig = data.getByteArrayExtra("sign_data");
				Log.d("[PAYME SDK]", "signature found, continue...");
				ContinueTransactionWithSignature(sig);
			}
		}
	};



	// -----------------------------------------------------------------------------------------------------------------------
	// getters / setters
	// -----------------------------------------------------------------------------------------------------------------------

    public PaymeTransactionListener getTransactionListener() {
        return listener;
    }

    /**
     * Set this before login events arrive, because several event callbacks use the listener
     * unchecked.
     */
    public void setTransactionListener(PaymeTransactionListener listener) {
        this.listener = listener;
    }
}
