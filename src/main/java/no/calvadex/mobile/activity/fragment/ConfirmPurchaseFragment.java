/*
 * Drives the screen where a user confirms a ticket purchase: it shows the order summary, lets the
 * user change start date, start time and payment method, and then hands the whole PurchaseOrder to
 * TicketForegroundService. mPurchaseOrder is the one piece of state the screen, its ModelBinding
 * and the service exchange; service replies arrive as Messages through TicketServiceMessageHandler
 * and often replace the order with the service's copy. When the service asks for payment input,
 * the fragment opens the card, Vipps, PayPal or invoice screen for the chosen payment type. Most
 * results from those screens and from the password and error dialogs come back through
 * onActivityResult and re-enter onNextPurchaseClick, which runs the same checks again before
 * resubmitting. Service exceptions are routed by server code to dialogs, price refreshes or cache
 * invalidation.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ConfirmPurchaseActivity;
import no.calvadex.mobile.activity.InitPayPalActivity;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.application.DataApplication;
import no.calvadex.mobile.binding.ConfirmPurchaseBindingBase;
import no.calvadex.mobile.controller.fragment.BiometricAuthController;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.favorites.ActionsCache;
import no.calvadex.mobile.favorites.CacheService;
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy;
import no.calvadex.mobile.payment.PaymentService;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.purchase.NPDSource;
import no.calvadex.mobile.db.CacheSnapshot;
import no.calvadex.mobile.db.query.TicketFilter;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.ConfirmationState;
import no.calvadex.mobile.model.PaymentQueryData;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.SpecifiedDateTimesValidForPurchase;
import no.calvadex.mobile.model.action.ProfileCounter;
import no.calvadex.mobile.model.action.TicketAction;
import no.calvadex.mobile.model.action.TicketActionImpl;
import no.calvadex.mobile.model.action.association.ActionState;
import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.action.distance.ProductOffer;
import no.calvadex.mobile.model.payment2.PaymentBundle;
import no.calvadex.mobile.model.payment2.PaymentMethod;
import no.calvadex.mobile.model.payment2.PurchaseOrder;
import no.calvadex.mobile.model.payment2.SavedPaymentMethod;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.cache.data.products.ProductCatalog;
import no.calvadex.mobile.model.cache.data.products.ProductFilter;
import no.calvadex.mobile.model.payment.AfterPayPayment;
import no.calvadex.mobile.model.payment.AppInstalledPayment;
import no.calvadex.mobile.model.payment.CardPayment;
import no.calvadex.mobile.model.payment.PayPalPayment;
import no.calvadex.mobile.model.payment.PaymentOptions;
import no.calvadex.mobile.model.payment.VippsPayment;
import no.calvadex.mobile.model.price.Price;
import no.calvadex.mobile.model.room.PickupCodeWrapper;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.zone.StopsNearbyZone;
import no.calvadex.mobile.request.callback.AbstractRequestCallback;
import no.calvadex.mobile.request.callback.FragmentRequestCallback;
import no.calvadex.mobile.thread.task.WorkerTaskKt;
import no.calvadex.mobile.data.callback.DialogLoadingRequest;
import no.calvadex.mobile.service.ServiceClientMessenger;
import no.calvadex.mobile.service.ticket.PaymentMessage;
import no.calvadex.mobile.service.ticket.TicketForegroundService;
import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.cloudbackup.TermsOfUsePreferences;
import no.calvadex.mobile.base.FareLimitPrefs;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.dialog.ConfirmDialog;
import no.calvadex.mobile.dialog.DateSettingsDialog;
import no.calvadex.mobile.dialog.DatePickerFragment;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.dialog.DismissDialog;
import no.calvadex.mobile.dialog.PasswordDialogFragment;
import no.calvadex.mobile.dialog.TimePickerFragment;
import no.calvadex.mobile.dialog.WaitDialog;
import no.calvadex.mobile.util.BundleUtils;
import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.MessageFactory;
import no.calvadex.mobile.util.ToolbarHelper;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.ViewUtils;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.analytics.TicketAnalytics;
import no.calvadex.mobile.i.datetime.CalendarUtilsKt;
import no.calvadex.mobile.i.datetime.FragmentUtilsKt;
import no.calvadex.mobile.i.datetime.TextUtilsKt;
import no.calvadex.mobile.view.module.ClickableRow;
import no.calvadex.mobile.view.module.ticketMachine.ConfirmPurchaseSummaryView;
import no.calvadex.mobile.view.zoneMap.ZoneMapView;
import no.calvadex.mobile.viewmodel.ModelBinding;

@SuppressWarnings("CheckReturnValue")
public class ConfirmPurchaseFragment extends FragmentControllerBase {
	/**
	 * Request codes that tell apart the results arriving in onActivityResult; dialogs shown with
	 * REQUEST_NULL send back no result that this class acts on.
	 */
	private static final int REQUEST_NULL = 0;
	private static final String TAG = "ConfirmPurchaseFragment";
	private static final int REQ_PICK_METHOD_OF_PAYMENT = 2013;
	private static final int REQ_PICK_METHOD_OF_PAYMENT_REUSE = 2014;
	private static final int REQ_PAYMENT_INPUT = 2015;
	private static final int REQ_PAYMENT_THIRD_PARTY = 2020;
	private static final int REQ_INVOICE_PAYMENT_REGISTRATION = 2029;
	private static final int REQ_HANDLE_CODE1006_ERROR = 2030;
	private static final int REQ_INIT_PAYPAL = 2024;
	static final int REQ_NEW_PASSWORD = 2008;
	private static final int REQ_CHANGE_PASSWORD = 2007;
	static final int REQ_LOAD_PAYMENTS_TO_CHECK_PASSWORD = 4020;
	public static final int REQ_REVALIDATE_PURCHASE_AFTER_PRODUCT_ID_ERROR = 4023;
	static final int REQ_LOAD_PAYMENTS = 4031;
	static final int REQ_PICK_START_DATE = 3015;
	static final int REQ_PICK_START_TIME = 3016;
	private static final int REQ_USER_CHANGED_PASSWORD = 3004;
	private static final int REQ_RESET_ASSOCIATED_TICKET = 3057;
	private static final int REQ_SHOW_SYSTEM_ERROR_BEFORE_INVALIDATE = 3060;
	private static final int REQ_DATE_SETTINGS_RESULT = 3011;
	private static final int REQ_UPDATE_PRICES_AFTER_SYSTEM_ERROR = 3064;
	private static final int REQ_SHOW_Third_Part_NOT_AVAIL_ERROR_DIALOG_RESULT = 3066;
	static final int REQ_ASSOCIATED_PURCHASE = 4034;
	private static final int REQ_CHANGE_PAYMENT_DETAILS = 4046;

	/**
	 * Null until the first bindToService call, and set back to null by unbindFromService; its null
	 * state decides whether a later call binds or only starts the service.
	 */
	private ServiceClientMessenger ticketServiceClientMessenger;
	/**
	 * Static so that a copy of a service message received while the fragment is detached outlives
	 * this instance; onActivityCreated replays it and then clears it.
	 */
	private static Message unhandledMessage;
	/**
	 * Created once per fragment and handed to the service binding; it reaches the fragment only
	 * through a weak reference.
	 */
	private final TicketServiceMessageHandler ticketServiceMessageHandler = new TicketServiceMessageHandler(this);
	private ModelBinding model;
	private ConfirmPurchaseBindingBase binding;
	/**
	 * The order being confirmed; the binding's model must point at the same object, which
	 * updatePurchaseOrder keeps true when the service sends a new copy.
	 */
	private PurchaseOrder mPurchaseOrder;
	private ExceptionDialogHelper mDialogController;
	private OfflineSnackbarController mOfflineSnackbarController;
	private BiometricAuthController mAuthenticationController;

	/**
	 * onCreate reads this bundle back from the activity intent under the same NewPurchaseDetails
	 * tag.
	 */
	public static Intent createActivityIntent(Context context, NewPurchaseDetails newPurchaseDetails) {
		Intent i = new Intent(context, ConfirmPurchaseActivity.class);
		i.putExtra(NewPurchaseDetails.Companion.getTag(), newPurchaseDetails.toBundle());
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// On first creation the order is built from the launch intent's purchase details; after
		// recreation it is rebuilt from the bundle that onSaveInstanceState stored.
		if (savedInstanceState == null) {
			NewPurchaseDetails npd = new NewPurchaseDetails(getActivity().getIntent().getBundleExtra(NewPurchaseDetails.Companion.getTag()));
			mPurchaseOrder = new PurchaseOrder(npd);
		} else {
			mPurchaseOrder = new PurchaseOrder(savedInstanceState.getBundle(PurchaseOrder.TAG));
		}

		// The controllers are registered before super.onCreate runs; controllers added later, as
		// in setupZoneMap, get their onCreate called by hand.
		mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));
		mOfflineSnackbarController = addController(new OfflineSnackbarController(this));
		mAuthenticationController = addController(new BiometricAuthController(this));

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		binding = androidx.databinding.DataBindingUtil.inflate(inflater, R.layout.confirm_purchase_fragment, container, false);
		final ViewGroup v = (ViewGroup) binding.getRoot();

		// The model wraps mPurchaseOrder, so the order must already exist, which onCreate
		// guarantees.
		model = new ModelBinding(mPurchaseOrder);
		binding.setModel(model);
		binding.setFragment(this);
		// The text is set here once, but refreshNextBtn shows it only when the chosen payment type
		// is VippsPayment.
		binding.priceText.setText(getString(R.string.vipps_warning, getString(R.string.app_name)));
		try {
			// If the summary cannot be set up, an error dialog is shown under
			// REQ_SHOW_SYSTEM_ERROR_BEFORE_INVALIDATE, and its result finishes the activity.
			updateConfirmPurchaseSummaryView(v);
		} catch (AppException e) {
			mDialogController.handleExceptionForResult(e, REQ_SHOW_SYSTEM_ERROR_BEFORE_INVALIDATE);
		}

		// Only on a fresh start with no method chosen is the last used accepted payment loaded;
		// the lookup is asynchronous and fills the method in later.
		if (savedInstanceState == null && mPurchaseOrder.paymentMethod == null) {
			readLastUsedPaymentReference(v);
		}

		if (mPurchaseOrder.purchase.productTemplate != null) {
			// Terms text comes from the template owner; setTextOrHide hides the link when there is
			// nothing to show.
			ViewUtils.setTextOrHide(v.findViewById(R.id.terms_of_use_link_txt), mPurchaseOrder.purchase.productTemplate.owner.getTermsOfUse());
			final TextView purchaseForSomeoneElseInfoTxt = v.findViewById(R.id.purchase_for_someone_else_txt);
			purchaseForSomeoneElseInfoTxt.setText(getString(R.string.pickup_code_info_title, getString(R.string.app_name)));
		}

		if(mPurchaseOrder.purchase.getTitle() != null){
			// setTextOrHide may hide the view, but the next line forces it visible whenever a
			// title exists.
			ViewUtils.setTextOrHide(v.findViewById(R.id.info_txt), mPurchaseOrder.purchase.getTitle());
			v.findViewById(R.id.info_txt).setVisibility(View.VISIBLE);
		}

		setupZoneMap(v);

		return v;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after the view exists so the binding's button and payment row can be updated.
		refreshNextBtn();
	}

	/**
	 * Sets up the zone map only when the route has tariff index 1 and its from-zone is a
	 * StopsNearbyZone; otherwise the map view keeps its layout default.
	 */
	private void setupZoneMap(ViewGroup v) {
		TicketAction ra = mPurchaseOrder.purchase.route;

		if (ra == null || ra.getTariffIndex() != 1 || !(ra.getFromZone() instanceof StopsNearbyZone)) {
			return;
		}

		ZoneMapView myZoneMapView = v.findViewById(R.id.zone_map_view);
		NewPurchaseDetails npd = mPurchaseOrder.purchase;
		myZoneMapView.fragment = this;
		myZoneMapView.newPurchaseDetails = npd;
		// The map view's fields must be set before its layout is inflated and its controllers are
		// added, because those controllers are built from the fragment reference stored here.
		myZoneMapView.getLayoutInflater().inflate(R.layout.zone_map_view, myZoneMapView, true);
		myZoneMapView.fragment.addController(new ZoneMapView.ZoneMapController(myZoneMapView, myZoneMapView.fragment));
		myZoneMapView.offlineSnackbarController = myZoneMapView.fragment.addController(new OfflineSnackbarController(myZoneMapView.fragment));
		// These controllers are added after this fragment's onCreate has run, so each gets
		// onCreate(null) called directly.
		myZoneMapView.offlineSnackbarController.onCreate(null);
		myZoneMapView.dialogController = myZoneMapView.fragment.addController(
				new ExceptionDialogHelper(myZoneMapView.fragment, myZoneMapView.fragment.getErrorMessageReader()));
		myZoneMapView.dialogController.onCreate(null);
		myZoneMapView.offlinePageController = myZoneMapView.fragment.addController(
				new OfflinePageController(myZoneMapView.fragment, R.id.zone_map_view_root));
		myZoneMapView.offlinePageController.onCreate(null);
		myZoneMapView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the complete current order, including any payment method chosen so far, for
		// onCreate to restore.
		outState.putBundle(PurchaseOrder.TAG, mPurchaseOrder.toBundle());
	}

	/**
	 * Loads accepted payments and takes the cursor's first row as the chosen payment reference; if
	 * there is no row the method becomes null. On load failure the callback offers a retry under
	 * REQ_LOAD_PAYMENTS_TO_CHECK_PASSWORD, and an OK result runs this method again.
	 */
	private void readLastUsedPaymentReference(final View v) {
		final ClickableRow pickMethodOfPayment = v.findViewById(R.id.method_of_payment_pnl);
		TicketFilter filter = new TicketFilter();
		filter.accepted = true;
		PaymentService.loadPayments(this, filter,
				new AbstractRequestCallback(mOfflineSnackbarController, mDialogController, getFragmentSnackbar(), pickMethodOfPayment,
						REQ_LOAD_PAYMENTS_TO_CHECK_PASSWORD, null) {
					@Override
					@SuppressWarnings("unchecked")
					public final <T> void onSuccess(T result) {
						// If the view is gone the cursor is still closed, so that it is not left
						// open, and no UI is touched.
						if (getView() == null) {
							((CacheSnapshot) result).account.cursor.close();
							return;
						}

						CacheSnapshot cacheSnapshot = (CacheSnapshot) result;
						Cursor c = cacheSnapshot.account.cursor;
						if (c.moveToFirst()) {
							mPurchaseOrder.paymentMethod = new PaymentReference(c, cacheSnapshot.cacheData);
						} else {
							mPurchaseOrder.paymentMethod = null;
						}
						c.close();
						// Property id 0 is the data binding id for all properties, so every bound
						// field is re-read from the order.
						model.notifyPropertyChanged(0);
						refreshNextBtn();
					}
				});
	}

	/**
	 * Does nothing without a product template; otherwise the picker may choose between the
	 * template date (or now) and the latest allowed start date, starting from the current
	 * effective start date.
	 */
	public void pickDate(View v) {
		Logger.logInfo(TAG, "User clicked pickDate");
		NewPurchaseDetails npd = mPurchaseOrder.purchase;
		if (npd.productTemplate == null) {
			return;
		}
		SpecifiedDateTimesValidForPurchase validityData = npd.productTemplate.createValidityBetween(mPurchaseOrder.purchase.getTemplateDateOrNow(),
				mPurchaseOrder.purchase.getLatestStartDate());
		DatePickerFragment.Factory.newInstance(npd.getEffectiveStartDate(), validityData, getContext()).showDialogFor(this);
	}

	/**
	 * Same validity window as pickDate, but the picker changes only the time of day.
	 */
	public void pickTime(View v) {
		Logger.logInfo(TAG, "User clicked pickTime");
		NewPurchaseDetails npd = mPurchaseOrder.purchase;
		if (npd.productTemplate == null) {
			return;
		}
		SpecifiedDateTimesValidForPurchase validityData = npd.productTemplate.createValidityBetween(mPurchaseOrder.purchase.getTemplateDateOrNow(),
				mPurchaseOrder.purchase.getLatestStartDate());
		TimePickerFragment.Factory.newInstance(npd.getEffectiveStartDate(), validityData, getContext()).showDialogFor(this);
	}

	/**
	 * Always opens the picker with REQ_PICK_METHOD_OF_PAYMENT_REUSE; the current method is passed
	 * in only when it is a PaymentReference, otherwise null is passed.
	 */
	public void pickFormOfPayment(View v) {
		Logger.logInfo(TAG, "User clicked pickFormOfPayment");
		final int req = REQ_PICK_METHOD_OF_PAYMENT_REUSE;
		PaymentReference input = (mPurchaseOrder.paymentMethod instanceof PaymentReference) ? (PaymentReference) mPurchaseOrder.paymentMethod : null;
		TicketFilter ticketFilter = new TicketFilter();
		PaymentOptions paymentOptions = new PaymentOptions();
		// Both options are set to true here, the same as the options used for a new payment in
		// startActivityToPickMethodOfPayment.
		paymentOptions.acceptsPaymentAgreement = true;
		paymentOptions.euCustomer = true;
		PaymentQueryData paymentQuery = new PaymentQueryData(input, ticketFilter, paymentOptions);
		Intent i = PickPaymentFragment.createActivityIntent(getActivity(), paymentQuery);
		startActivityForResult(i, req);

	}

	/**
	 * The label asks for a payment method until one is set. The button is enabled only when the
	 * calculated price is not the Price default object and TicketForegroundService is not already
	 * running.
	 */
	private void refreshNextBtn() {
		binding.nextButton.setText((mPurchaseOrder.paymentMethod == null) ? R.string.select_payment_method : R.string.purchase_ticket);
		binding.nextButton.setEnabled(mPurchaseOrder.purchase.calculatePrice() != Price.Companion.getDefault() && !TicketForegroundService.isServiceRunning(getContext()));
		// Reads the method through the binding model, which updatePurchaseOrder keeps identical to
		// mPurchaseOrder.
		if (model.model.paymentMethod != null) {
			boolean isVipps = (model.model.paymentMethod.getType() instanceof VippsPayment);
			binding.priceText.setVisibility(isVipps ? View.VISIBLE : View.GONE);
			int iconRes = model.model.paymentMethod.getType().getIconRes();
			ClickableRow paymentRow = binding.paymentRow;
			Drawable drawable = Locales.loadDrawable(iconRes, getContext());
			// The icon is hidden when no drawable loads for the type's icon resource; otherwise it
			// gets 16 dp of right padding and any tint is cleared.
			paymentRow.icon.setVisibility(drawable != null ? View.VISIBLE : View.GONE);
			if (drawable != null) {
				paymentRow.icon.setImageDrawable(drawable);
				int padding = Locales.dpToPx(paymentRow.getContext(), 16);
				paymentRow.icon.setPadding(0, 0, padding, 0);
				paymentRow.icon.setColorFilter(null);
			}
		}
	}

	/**
	 * Routes each request code to its handler; codes not listed fall through to the base class.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
		switch (requestCode) {
			case REQ_USER_CHANGED_PASSWORD:
				onEnterPasswordDialogResult(resultCode, data);
				break;
			case REQ_HANDLE_CODE1006_ERROR:
				// A positive answer to the retry dialog resubmits the current order to the service
				// unchanged.
				if (resultCode == Activity.RESULT_OK) {
					bindToService(TicketForegroundService.createPurchaseIntent(getContext(), mPurchaseOrder));
				}
				break;
			case REQ_INIT_PAYPAL:
				if (resultCode == Activity.RESULT_OK) {
					// Only a SavedPaymentMethod takes the token and expiry extras; the bundle is
					// then marked completed and the purchase resumed, and return skips the warning
					// below.
					if (mPurchaseOrder.paymentMethod instanceof SavedPaymentMethod) {
						((SavedPaymentMethod) mPurchaseOrder.paymentMethod).token = data.getStringExtra("pt");
						((SavedPaymentMethod) mPurchaseOrder.paymentMethod).expiryDate = data.getStringExtra("pdd");
						mPurchaseOrder.paymentBundle.setCompleted();
						onNextPurchaseClick(getView());
						return;
					}
					Logger.logWarning(TAG, "Got Nonce but not a NewPayment");
				}
				break;
			case REQ_LOAD_PAYMENTS:
				if (resultCode == Activity.RESULT_OK) {
					// After a retried payment load succeeds, the payment picking flow starts over.
					startActivityToPickMethodOfPayment();
				}
				break;
			case REQ_PICK_METHOD_OF_PAYMENT_REUSE:
			case REQ_PICK_METHOD_OF_PAYMENT:
				onUserPickedFormOfPayment(resultCode, data);
				break;
			case REQ_PAYMENT_INPUT:
				onPaymentDataEntered(resultCode);
				break;
			case REQ_PAYMENT_THIRD_PARTY:
				onPaymentThirdPartConfirmed(resultCode, data);
				break;
			case REQ_INVOICE_PAYMENT_REGISTRATION:
				onInvoiceDataEntered(resultCode, data);
				break;
			case REQ_PICK_START_DATE:
				onPickStartDateDialogResult(resultCode, data);
				break;
			case REQ_PICK_START_TIME:
				onPickStartTimeDialogResult(resultCode, data);
				break;
			case REQ_LOAD_PAYMENTS_TO_CHECK_PASSWORD:
				if (resultCode == Activity.RESULT_OK) {
					readLastUsedPaymentReference(getView());
				}
				break;
			case REQ_CHANGE_PASSWORD:
				onRequestPasswordMissingPasswordResult(resultCode, data);
				break;
			case REQ_NEW_PASSWORD:
				onNewPasswordEnteredResult(resultCode, data);
				break;
			case REQ_SHOW_SYSTEM_ERROR_BEFORE_INVALIDATE:
				if (getActivity() != null) {
					// Reached after the error dialog shown when the summary could not be set up;
					// the screen closes whatever the dialog result was.
					getActivity().finish();
				}
				break;
			case REQ_UPDATE_PRICES_AFTER_SYSTEM_ERROR: {
				// Product and action caches are invalidated on a worker task; when that finishes
				// the app returns to MainActivity with the stack above it cleared.
				ArrayList<CachedData.DataType> types = new ArrayList<>();
				types.add(CachedData.DataType.PRODUCTS);
				types.add(CachedData.DataType.ACTIONS);
				DialogLoadingRequest callback = new DialogLoadingRequest(getContext(), mDialogController, (byte) 0) {
					@Override
					public final void onData(Object result) {
						startActivity(ToolbarHelper
								.createClearTopIntent(getActivity(), MainActivity.class, null));
					}
				};
				WorkerTaskKt.workerTask(callback, new no.calvadex.mobile.favorites.InvalidateCacheCallback(types));
				break;
			}
			case REQ_CHANGE_PAYMENT_DETAILS:
				// Any result from the offline snackbar retries the purchase from the start of
				// onNextPurchaseClick.
				onNextPurchaseClick(null);
				break;
			case REQ_REVALIDATE_PURCHASE_AFTER_PRODUCT_ID_ERROR:
				if (resultCode == Activity.RESULT_OK) {
					// Prices are re-fetched only when the user accepted the retry.
					forceUpdatePrices();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Resumes the purchase after Vipps returns, but only when both a payment bundle and a method
	 * exist.
	 */
	private void onPaymentThirdPartConfirmed(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (mPurchaseOrder.paymentBundle != null && mPurchaseOrder.paymentMethod != null) {
				mPurchaseOrder.paymentBundle.setCompleted();
				onNextPurchaseClick(null);
			}
		}
	}

	/**
	 * On success the bundle, if present, is marked completed and the purchase resumed. On cancel
	 * after a password reset, the reset authentication and method are dropped and the last used
	 * payment is loaded again.
	 */
	private void onPaymentDataEntered(int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			if (mPurchaseOrder.paymentBundle != null) {
				mPurchaseOrder.paymentBundle.setCompleted();
			}
			onNextPurchaseClick(null);
		} else {
			if (mPurchaseOrder.resetPassword) {
				mPurchaseOrder.resetPassword = false;
				mPurchaseOrder.authentication = null;
				mPurchaseOrder.paymentMethod = null;
				readLastUsedPaymentReference(getView());
			}
		}
	}

	/**
	 * Needs both a payment bundle and a SavedPaymentMethod; the bundle is marked completed before
	 * the three entered values are copied into the method and the purchase resumes.
	 */
	private void onInvoiceDataEntered(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (mPurchaseOrder.paymentBundle == null) {
				Logger.logWarning(TAG, "Missing order response");
				return;
			}

			if (!(mPurchaseOrder.paymentMethod instanceof SavedPaymentMethod)) {
				Logger.logWarning(TAG, "Wrong instance of method of payment");
				return;
			}

			mPurchaseOrder.paymentBundle.setCompleted();

			((SavedPaymentMethod) mPurchaseOrder.paymentMethod).cardNumber = data.getStringExtra("in");
			((SavedPaymentMethod) mPurchaseOrder.paymentMethod).cardName = data.getStringExtra("ie");
			((SavedPaymentMethod) mPurchaseOrder.paymentMethod).postalCode = data.getStringExtra("ipc");

			onNextPurchaseClick(null);
		}
	}

	private void onEnterPasswordDialogResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The returned authentication is stored so that the password check in
			// onNextPurchaseClick passes on the next attempt.
			mPurchaseOrder.authentication = data.getParcelableExtra("p");

			onNextPurchaseClick(null);
		} else if (resultCode == 10) {
			startActivityForResult(NewPasswordFragment.createActivityIntent(getActivity(), NewPasswordFragment.PasswordMode.RESET_PASSWORD), REQ_CHANGE_PASSWORD);
		}
	}

	/**
	 * A new password result that carries an authentication extra is handled like a password
	 * change; without one the purchase just resumes.
	 */
	private void onNewPasswordEnteredResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (data != null && data.hasExtra("p")) {
				onRequestPasswordMissingPasswordResult(resultCode, data);
			} else {
				onNextPurchaseClick(null);
			}
		}
	}

	/**
	 * Sets resetPassword so that a cancelled payment input later clears this authentication again
	 * in onPaymentDataEntered.
	 */
	private void onRequestPasswordMissingPasswordResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Authentication auth = data.getParcelableExtra("p");
			mPurchaseOrder.authentication = auth;
			mPurchaseOrder.resetPassword = true;
			loadMethodOfPaymentResetPassword();
		}
	}

	/**
	 * Loads payment agreements, wraps the default type among them in a SavedPaymentMethod, and
	 * resumes the purchase with it.
	 */
	private void loadMethodOfPaymentResetPassword() {
		PaymentService.loadAgreements(this, new PaymentOptions(), new FragmentRequestCallback(mOfflineSnackbarController, mDialogController, getFragmentSnackbar(),
							R.string.dialog_loading_spinner, REQ_ASSOCIATED_PURCHASE, null) {
						@Override
						@SuppressWarnings("unchecked")
						public final <T> void onSuccess(T result) {
							no.calvadex.mobile.model.payment.PaymentMethod defaultPaymentType = no.calvadex.mobile.model.payment.PaymentMethod.findDefault((List) result);
							mPurchaseOrder.paymentMethod = new SavedPaymentMethod(defaultPaymentType, true);
							model.notifyPropertyChanged(0);
							onNextPurchaseClick(null);
						}
					}
			);
	}

	/**
	 * Runs the update on the view's message queue, so it happens after the current result
	 * dispatch. Any old payment bundle is dropped because it belonged to the previous method.
	 */
	private void onUserPickedFormOfPayment(final int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK && getView() != null) {
			getView().post(() -> {
				mPurchaseOrder.paymentMethod = PaymentMethod.fromBundle(data.getBundleExtra("MethodOfPayment"));
				mPurchaseOrder.paymentBundle = null;
				model.notifyPropertyChanged(0);
				// When the payment row is hidden, picking a method goes straight on to the
				// purchase.
				boolean noCc = getView().findViewById(R.id.method_of_payment_pnl).getVisibility() == View.GONE;

				if (noCc) {
					onNextPurchaseClick(null);
				}

				refreshNextBtn();
			});
		}
	}

	/**
	 * Applies a picked date only when all three extras are present, keeping the current time of
	 * day. The calendar is moved to Oslo time before the date is set and back to the device zone
	 * afterwards, so the day is the Oslo calendar day; for example 23:30 in Oslo stays 23:30 in
	 * Oslo on the new day.
	 */
	private void onPickStartDateDialogResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK &&
				data.hasExtra("ry") &&
				data.hasExtra("rm") &&
				data.hasExtra("rd")) {
			int year = data.getIntExtra("ry", 0);
			int month = data.getIntExtra("rm", 0);
			int day = data.getIntExtra("rd", 0);
			NewPurchaseDetails npd = mPurchaseOrder.purchase;

			Calendar c = npd.getEffectiveStartDate();
			CalendarUtilsKt.applyTimeZone(c, DateFormats.osloTimeZone);
			// Calendar.set takes the month index, so the picker's month value is used as it comes.
			c.set(year, month, day);
			CalendarUtilsKt.applyTimeZone(c, TimeZone.getDefault());

			npd.setStartDate(c);
			model.notifyPropertyChanged(0);
		}
	}

	/**
	 * Needs hour and minute extras; the date part stays the same, and both fields are set in Oslo
	 * time before converting back.
	 */
	private void onPickStartTimeDialogResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK &&
				data.hasExtra("rhod") &&
				data.hasExtra("rm")) {
			NewPurchaseDetails npd = mPurchaseOrder.purchase;
			int hourOfDay = data.getIntExtra("rhod", 0);
			int m = data.getIntExtra("rm", 0);

			// A start time less than two minutes from now falls back to the template date

			Calendar c = npd.getEffectiveStartDate();
			CalendarUtilsKt.applyTimeZone(c, DateFormats.osloTimeZone);
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, m);
			CalendarUtilsKt.applyTimeZone(c, TimeZone.getDefault());
			long now = System.currentTimeMillis();
			// For example, if it is now 10:00 and the user picks 10:01, the start is within 120000
			// ms of now and is replaced by the template date or now.
			long twoMinutesFromNowMilli = 120000L;

			if (c.getTimeInMillis() <= now + twoMinutesFromNowMilli) {
				c.setTimeInMillis(mPurchaseOrder.purchase.getTemplateDateOrNow().getTimeInMillis());
			}
			npd.setStartDate(c);
			model.notifyPropertyChanged(0);
		}
	}

	/**
	 * Entry point for the purchase and re-entry point after most dialogs. It checks the conditions
	 * in order: fragment ready, password ever saved, method chosen, password needed. Each failing
	 * step opens its own screen and returns, and that screen's result calls this method again.
	 */
	public void onNextPurchaseClick(View view) {
		if (!FragmentUtilsKt.isReady(this)) {
			return;
		}

		Logger.logInfo(TAG, "onPurchaseClicked");
		// Reaching this point counts as accepting the terms, so the flag is stored.
		if (!TermsOfUsePreferences.isTermsOfUseAccepted(getActivity())) {
			TermsOfUsePreferences.setTermsOfUseAccepted(getActivity());
		}

		// A last-saved value of 0 means no password was ever saved, so a primary password must be
		// created first; its result comes back under REQ_NEW_PASSWORD.
		if (PasswordPrefs.getLastSaved(getActivity()) == 0L) {
			startActivityForResult(NewPasswordFragment.createActivityIntent(getActivity(), NewPasswordFragment.PasswordMode.NEW_PASSWORD_PRIMARY), REQ_NEW_PASSWORD);
			return;
		}

		if (mPurchaseOrder.paymentMethod == null) {
			startActivityToPickMethodOfPayment();
			return;
		}
		Context context = getContext();

		// A password is needed only for a method that is not a SavedPaymentMethod and not
		// app-installed, when the whole price is above the password-free limit and no valid
		// authentication exists. Cents are cut by integer division: 20099 cents gives 200, which
		// does not exceed a limit of 200.
		boolean needsPassword = !(mPurchaseOrder.paymentMethod instanceof SavedPaymentMethod)
				&& (mPurchaseOrder.paymentMethod == null || !(mPurchaseOrder.paymentMethod.getType() instanceof AppInstalledPayment))
				&& mPurchaseOrder.purchase.calculatePrice().priceCent / 100 > FareLimitPrefs.getPasswordFreeLimit(context)
				&& (mPurchaseOrder.authentication == null || !mPurchaseOrder.authentication.isValid());

		if (needsPassword) {
			// The button is re-enabled so the user can try again after closing the dialog.
			binding.nextButton.setEnabled(true);
			if (PasswordPrefs.isPaymentCardBlocked(getActivity())) {
				mDialogController.showCreatePasswordDialog();
			} else {
				displayAuthenticationDialog();
			}
			return;
		}

		if(getContext() != null) {
			try {
				StatisticsPreferences.isEnabled(getContext());
			} catch (Exception e) {
				Logger.logException(TicketAnalytics.getTag(), "Ticket: confirmed purchases Amplitude event failed with: ", e);
			}
		}

		// Create new spinner dialog if necessary
		if (WaitDialog.Companion.find(getParentFragmentManager()) == null) {
			// A saved method or an app-installed type with no completed bundle still needs its
			// order created, so the creating message is used; otherwise the complete-order message
			// is used.
			boolean paymentInitRequired = (mPurchaseOrder.paymentMethod instanceof SavedPaymentMethod) &&
					(mPurchaseOrder.paymentBundle == null || !mPurchaseOrder.paymentBundle.isCompleted());
			boolean needsForegroundService = (mPurchaseOrder.paymentMethod.getType() instanceof AppInstalledPayment) &&
					(mPurchaseOrder.paymentBundle == null || !mPurchaseOrder.paymentBundle.isCompleted());
			int dialogMessageResource = !paymentInitRequired && !needsForegroundService ? R.string.dialog_complete_order_message : R.string.dialog_creating_order_message;
			WaitDialog.Companion.newInstance(getString(dialogMessageResource)).showFor(this, REQUEST_NULL);
		}

		Logger.logInfo(TAG, "doPurchase");
		// Each submit sends the current order to the service in a new purchase intent.
		bindToService(TicketForegroundService.createPurchaseIntent(getContext(), mPurchaseOrder));
	}

	/**
	 * Builds the password prompt text and buttons; showFallback on the biometric controller
	 * decides how it is shown.
	 */
	private void displayAuthenticationDialog() {
		DialogText dialog = new DialogText()
				.withTitle(getString(R.string.dialog_enter_password_title));
		dialog.positiveText = getString(R.string.ok);
		dialog.negativeText = getString(R.string.cancel);
		BiometricAuthController.showFallback(mAuthenticationController, dialog);
	}

	/**
	 * This dialog carries no retry handling, so a retry button label is swapped for close before
	 * the dialog is shown.
	 */
	protected void displayErrorDialog(AppException exception) {
		Logger.logInfo(TAG, "displayErrorDialog " + exception.getLocalizedMessage());
		getErrorMessageReader().loadMessage(exception, false, dialog -> {
			if (dialog.positiveText.equals(getString(R.string.dialog_retry_okbtn))) {
				dialog.positiveText = getString(R.string.close);
			}
			DismissDialog.newInstance(new DialogText(dialog)).showFor(this, REQUEST_NULL);
		});
	}

	/**
	 * The first call binds this fragment's handler to the service using the intent; later calls
	 * only start the foreground service with the new intent. onActivityCreated calls it with a
	 * null intent just to bind.
	 */
	private void bindToService(Intent intent) {
		if (ticketServiceClientMessenger == null) {
			ticketServiceClientMessenger = ServiceClientMessenger.bind(ticketServiceMessageHandler, getActivity().getApplicationContext(), getClass().getName(), TicketForegroundService.class, intent);
		} else {
			ContextCompat.startForegroundService(getActivity(), intent);
		}
	}

	/**
	 * Forwards service messages to the fragment through a weak reference, so the handler does not
	 * keep a destroyed fragment alive; a cleared reference ends in a logged NullPointerException.
	 */
	static final class TicketServiceMessageHandler extends Handler {
		private final WeakReference<ConfirmPurchaseFragment> fragmentRef;

		private TicketServiceMessageHandler(ConfirmPurchaseFragment purchaseFragment) {
			fragmentRef = new WeakReference<>(purchaseFragment);
		}

		@Override
		public final void handleMessage(Message msg) {
			try {
				fragmentRef.get().handleTicketServiceMessage(msg);
			} catch (NullPointerException e) {
				Logger.logException(TAG, "Garbage collector cleaned up reference to fragment", e);
			}
		}
	}

	/**
	 * While detached, one message is kept for replay. A second message replaces it silently only
	 * when what, arg1 and arg2 match and the data is equal, or neither has data; any other second
	 * message throws. For example a stored message what=3 with no data followed by what=3 with no
	 * data is kept quietly.
	 */
	public void handleTicketServiceMessage(Message msg) {
		Logger.logInfo(TAG, "Got message: " + msg.what);
		if (!isAdded()) {
			Logger.logInfo(TAG, "Fragment is detached. Setting unhandled message.");
			if (unhandledMessage != null) {
				boolean shouldThrow = true;
				if (unhandledMessage.what == msg.what && unhandledMessage.arg1 == msg.arg1 &&
						unhandledMessage.arg2 == msg.arg2 && unhandledMessage.peekData() == null) {
					shouldThrow = msg.peekData() != null;
				} else if (unhandledMessage.what == msg.what && unhandledMessage.arg1 == msg.arg1 &&
						unhandledMessage.arg2 == msg.arg2) {
					shouldThrow = !BundleUtils.bundlesEqual(unhandledMessage.getData(), msg.getData());
				}
				if (shouldThrow) {
					throw new RuntimeException();
				}
			}
			// A copy is stored because the Looper recycles the original message after it is
			// dispatched.
			unhandledMessage = Message.obtain();
			unhandledMessage.copyFrom(msg);
			return;
		}
		PaymentMessage paymentMessage = PaymentMessage.fromMessage(msg);

		if (paymentMessage == null) {
			Logger.logDebug(TAG, "Message sent from TicketForegroundService is unrecognized. What: " + msg.what);
			return;
		}
		// All cases below except the default read their values from this bundle.
		final Bundle b = PaymentMessage.getBundle(msg);
		switch (paymentMessage) {
			case NEW_PAYMENT_REFERENCE_SAVED:
				// The service saved a new payment reference, which replaces the local method.
				mPurchaseOrder.paymentMethod = new PaymentReference(b.getBundle("PaymentReference"));
				model.notifyPropertyChanged(0);
				break;
			case PAYMENT_INPUT_REQUESTED:
				// The service's copy of the order carries the payment bundle that
				// onPaymentInputRequested reads, so it must replace the local order first.
				updatePurchaseOrder(new PurchaseOrder(b.getBundle(PurchaseOrder.TAG)));
				dismissSpinner();
				onPaymentInputRequested();
				break;
			case PURCHASE_SUCCESS_VIEW_TICKET:
				ConfirmationState confirmationState = new ConfirmationState(b.getBundle("FetchTicketResponse"));
				onPurchaseSuccessful(confirmationState);
				break;
			case LOST_NETWORK:
				// The order is refreshed from the service and the UI reset, and the snackbar's
				// result retries under REQ_CHANGE_PAYMENT_DETAILS.
				updatePurchaseOrder(new PurchaseOrder(b.getBundle(PurchaseOrder.TAG)));
				dismissSpinner();
				refreshNextBtn();
				getFragmentSnackbar().show(mOfflineSnackbarController.showSnackbar(REQ_CHANGE_PAYMENT_DETAILS, (Bundle) null));
				break;
			case EXCEPTION:
				updatePurchaseOrder(new PurchaseOrder(b.getBundle(PurchaseOrder.TAG)));
				// The order is refreshed before the exception is handled, because handling reads
				// and clears its payment bundle and authentication.
				Exception e = (Exception) b.getSerializable("exception");
				dismissSpinner();
				refreshNextBtn();
				handleServiceExceptionFromPurchase(e);
				break;
			default:
				break;
		}
	}

	/**
	 * Both references must change together, or the binding would show the old order.
	 */
	private void updatePurchaseOrder(PurchaseOrder newPurchaseOrder) {
		mPurchaseOrder = newPurchaseOrder;
		model.model = mPurchaseOrder;
	}

	/**
	 * Opens the input screen that matches the payment type; it needs a bundle, a context, a ready
	 * fragment and a method, and returns quietly when any is missing.
	 */
	private void onPaymentInputRequested() {
		if (mPurchaseOrder.paymentBundle == null || getContext() == null || !FragmentUtilsKt.isReady(this)) {
			return;
		}
		mAuthenticationController.dismiss();
		PaymentMethod paymentMethod = mPurchaseOrder.paymentMethod;

		if (paymentMethod == null) {
			return;
		}

		no.calvadex.mobile.model.payment.PaymentMethod paymentType = paymentMethod.getType();
		if (paymentType instanceof CardPayment) {
			// Card input needs the bundle's payment URL; an empty URL stops here with a warning.
			if (mPurchaseOrder.paymentBundle.getPaymentUrl().isEmpty()) {
				Logger.logWarning(TAG, "Can not initialize payment input without a payment url");
				return;
			}
			Intent i = PaymentInputFragment.createActivityIntent(getActivity(), mPurchaseOrder.paymentBundle.getPaymentUrl(), false, null);
			startActivityForResult(i, REQ_PAYMENT_INPUT);
		} else if (paymentType instanceof VippsPayment) {
			Logger.logInfo(TAG, "URL to initialize Vipps: " + mPurchaseOrder.paymentBundle.getPaymentUrl());
			// Vipps opens the bundle's URL with whatever app handles it; with no such app, a
			// dialog names the method instead.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mPurchaseOrder.paymentBundle.getPaymentUrl()));
			try {
				startActivityForResult(i, REQ_PAYMENT_THIRD_PARTY);
			} catch (ActivityNotFoundException e) {
				Logger.logThrowable(TAG, "Init Vipps failed", e);
				DialogText dialog = new DialogText()
						.withTitle(getString(R.string.dialog_third_part_not_avail_title, mPurchaseOrder.paymentMethod.getDescription(getContext())))
						.withMessage(getString(R.string.dialog_third_part_not_avail_message));
				dialog.positiveText = getString(R.string.close);
				DismissDialog.newInstance(dialog).showFor(this, REQ_SHOW_Third_Part_NOT_AVAIL_ERROR_DIALOG_RESULT);
			}
		} else if (paymentType instanceof PayPalPayment) {
			if (mPurchaseOrder.paymentMethod == null) {
				Logger.logWarning(TAG, "Missing method of payment");
				return;
			}
			if (mPurchaseOrder.paymentBundle == null || mPurchaseOrder.paymentBundle.getToken().isEmpty()) {
				Logger.logWarning(TAG, "Missing token");
				return;
			}
			// The cent price is cast to int for the PayPal intent.
			long priceCents = mPurchaseOrder.purchase.calculatePrice().priceCent;
			Intent i = InitPayPalActivity.InitPayPalCompanion.createIntent(getContext(), mPurchaseOrder.paymentBundle.getToken(), mPurchaseOrder.paymentMethod, (int) priceCents, null);
			startActivityForResult(i, REQ_INIT_PAYPAL);
		} else if (paymentType instanceof AfterPayPayment) {
			// The invoice screen needs the bundle's token; the bundle is passed in whole to build
			// the new payment data.
			if (mPurchaseOrder.paymentBundle == null || mPurchaseOrder.paymentBundle.getToken().isEmpty()) {
				Logger.logWarning(TAG, "Missing token");
				return;
			}
			InvoicePaymentRegistrationFragment.NewPaymentData newPayment = new InvoicePaymentRegistrationFragment.NewPaymentData(mPurchaseOrder.paymentBundle);
			Intent i = InvoicePaymentRegistrationFragment.Companion.createIntent(getContext(), newPayment, null);
			startActivityForResult(i, REQ_INVOICE_PAYMENT_REGISTRATION);
		} else {
			Logger.logWarning(TAG, "Unknown form of payment");
		}
	}

	/**
	 * Routes a failed purchase by exception type and server code. Code 963 keeps the payment
	 * bundle and asks for the password again; every other server code dismisses authentication and
	 * drops the bundle first.
	 */
	protected void handleServiceExceptionFromPurchase(final Exception exc) {
		if (!FragmentUtilsKt.isReady(this) || getErrorMessageReader() == null) {
			return;
		}

		Logger.logInfo(TAG, "Got service exception " + exc.getLocalizedMessage());
		if (exc instanceof AppServerException) {
			AppServerException ase = (AppServerException) exc;

			final int code = ase.code;
			Logger.logInfo(TAG, "Handling app server response code: " + code);
			PasswordDialogFragment passwordDialog = PasswordDialogFragment.Companion.findInstance(getParentFragmentManager());
			if (code == 963) {
				// The stored authentication is dropped; an open password dialog is reused with the
				// new error text, otherwise a new prompt opens.
				mPurchaseOrder.authentication = null;
				if (passwordDialog != null) {
					passwordDialog.updateTitleAndMessage(getErrorMessageReader().toErrorDialog(ase));
				} else {
					displayAuthenticationDialog();
				}
			} else {
				mAuthenticationController.dismiss();
				// A local copy keeps the dropped bundle, because the retry dialog for code 1006
				// needs it.
				final PaymentBundle pmtBundle = mPurchaseOrder.paymentBundle;
				mPurchaseOrder.paymentBundle = null;
				switch (code) {
					case 50:
						mDialogController.showSystemError(ase, true);
						break;
					case 410:
						// Prices are re-fetched at once and a toast shows the error.
						forceUpdatePrices();
						mDialogController.showExceptionToast(ase);
						break;
					case 839:
						mDialogController.handleExceptionForResult(ase, REQ_UPDATE_PRICES_AFTER_SYSTEM_ERROR);
						break;
					case 904:
						mDialogController.showUpgradeRequired(true);
						break;
					case 911:
						displayWrongSystemClock(ase);
						break;
					case 913:
						handleCode913AssociateTicketExpired();
						break;
					case 964:
						// Authentication is cleared before the card block is recorded.
						mPurchaseOrder.authentication = null;
						handleWrongPasswordToManyTimes(ase);
						break;
					case 969:
						displayAuthenticationDialog();
						break;
					case 1006:
						handleCode1006(ase, pmtBundle);
						break;
					case 1009:
						mDialogController.showSystemError(ase, true);
						break;
					default:
						mDialogController.handleExceptionSilently(ase);
						break;
				}
			}
		} else if (exc instanceof AppException) {
			AppException ae = (AppException) exc;
			displayErrorDialog(ae);
		} else {
			// Any other exception clears authentication and is wrapped in an AppException for
			// silent handling.
			mPurchaseOrder.authentication = null;
			AppException ae = new AppException(exc);
			mDialogController.handleExceptionSilently(ae);
		}
	}

	/**
	 * Shows a close or retry dialog that returns the dropped payment bundle; a positive result
	 * resubmits under REQ_HANDLE_CODE1006_ERROR.
	 */
	private void handleCode1006(AppServerException ase, PaymentBundle pmtBundle) {
		if (getErrorMessageReader() != null) {
			getErrorMessageReader().loadMessage(ase, true, dialog -> {
				dialog.negativeText = getString(R.string.close);
				dialog.positiveText = getString(R.string.dialog_retry_okbtn);
				ConfirmDialog.newInstance(dialog)
						.withReturnBundle(pmtBundle.toBundle())
						.showFor(this, REQ_HANDLE_CODE1006_ERROR);
			});
		}
	}

	/**
	 * Shows a dialog only when the associated ticket has a description, which replaces the
	 * "-ticketName-" placeholder in the message.
	 */
	private void handleCode913AssociateTicketExpired() {
		String name = null;
		ActionState associatedTicket = mPurchaseOrder.purchase.associatedTicket;
		if (associatedTicket != null) {
			TicketWrapper associateTicket = associatedTicket.state;
			if (associateTicket != null) {
				name = associateTicket.getDescription();
			}
		}
		if (name != null) {
			DialogText dialog = new DialogText()
					.withTitle(getString(R.string.dialog_additionalTicket_expired_title))
					.withMessage(getString(R.string.dialog_additionalTicket_expired_multiple_text).replace("-ticketName-", name));
			dialog.positiveText = getString(R.string.close);
			ConfirmDialog.newInstance(dialog)
					.showFor(this, REQ_RESET_ASSOCIATED_TICKET);
		}
	}

	/**
	 * Collects the product type ids of every offer in every profile and force-fetches them through
	 * loader id 60. Each offer's template is then swapped for the fresh product, and a missing
	 * product throws AppException. Without profiles nothing happens.
	 */
	private void forceUpdatePrices() {
		if (mPurchaseOrder.purchase.profiles == null) {
			return;
		}
		ProfileCounter profileCounter = mPurchaseOrder.purchase.profiles;
		Set<Integer> requiredProductIds = new HashSet<>();

		for (DistanceProfile zp : profileCounter.profileCounts.keySet()) {
			for (ProductOffer o : zp.products) {
				requiredProductIds.add(o.template.productTypeId);
			}
		}

		ProductFilter query = new ProductFilter();
		query.productIds = requiredProductIds;
		FetchPolicy fetchPolicy = FetchPolicy.FORCE_UPDATE;
		FragmentRequestCallback callback = new FragmentRequestCallback(mOfflineSnackbarController, mDialogController, getFragmentSnackbar(),
				R.string.dialog_loading_spinner, REQ_REVALIDATE_PURCHASE_AFTER_PRODUCT_ID_ERROR, null) {
			@Override
			@SuppressWarnings("unchecked")
			public final <T> void onSuccess(T newProducts) {
				final ProductCatalog cat = (ProductCatalog) newProducts;
				// Profiles are checked again because the load finishes later and the order may
				// have changed in the meantime.
				if (mPurchaseOrder.purchase.profiles != null) {
					for (DistanceProfile zp : mPurchaseOrder.purchase.profiles.profileCounts.keySet()) {
						for (ProductOffer o : zp.products) {
							Product correspondingProduct = cat.getProduct(o.template.productTypeId);
							if (correspondingProduct == null) {
								throw new AppException();
							}
							o.template = correspondingProduct;
						}
					}
				}

				updateConfirmPurchaseSummaryView(getView());
				refreshNextBtn();
			}
		};
		getManager().initLoader(60, query.toBundle(), new no.calvadex.mobile.favorites.ProductsLoader(this, callback, fetchPolicy));
	}

	/**
	 * Does nothing without a view; onCreateView calls it before the view is returned.
	 */
	private void updateConfirmPurchaseSummaryView(View view) {
		if (view != null) {
			ConfirmPurchaseSummaryView summaryView = view.findViewById(R.id.confirm_purchase_summary_view);
			summaryView.setup(mPurchaseOrder.purchase);
		}
	}

	/**
	 * Copies the loaded dialog text and adds a settings button; the dialog's result comes back
	 * under REQ_DATE_SETTINGS_RESULT, which has no case of its own.
	 */
	private void displayWrongSystemClock(AppServerException ex) {
		getErrorMessageReader().loadMessage(ex, false, dialog -> {
			DialogText systemClockDialog = new DialogText(new DialogText(dialog));
			systemClockDialog.positiveText = getString(R.string.view_settings);
			systemClockDialog.negativeText = getString(R.string.close);
			DateSettingsDialog.newDateSettingsInstance(systemClockDialog).showFor(this, REQ_DATE_SETTINGS_RESULT);
		});
	}

	/**
	 * The RetryAfter metadata, or now if it cannot be parsed, is stored as the card unblock time
	 * before the create-password dialog is shown.
	 */
	private void handleWrongPasswordToManyTimes(AppServerException ex) {
		getErrorMessageReader().loadMessage(ex, true, dialog -> {
			long blockMillis = TextUtilsKt.parseMillisOrNow(ex.metadata.get("RetryAfter"));
			PasswordPrefs.setUnblockPaymentCard(getActivity(), dialog, blockMillis);
			mDialogController.showCreatePasswordDialog();
		});
	}

	/**
	 * Allows state loss because service messages can arrive after the state is saved.
	 */
	private void dismissSpinner() {
		if (!FragmentUtilsKt.isReady(this)) {
			return;
		}
		WaitDialog dialog = WaitDialog.Companion.find(getParentFragmentManager());

		if (dialog != null) {
			dialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Unbinds first, then opens a pickup code or a ticket screen. A launch from a third party
	 * clears the task with finishAffinity; otherwise the purchase list is placed under the new
	 * screen so Back leads there.
	 */
	private void onPurchaseSuccessful(ConfirmationState confirmationState) {
		unbindFromService();
		PurchaseWrapper storedTicket = confirmationState.storedTicket;
		if (storedTicket instanceof PickupCodeWrapper) {
			// Any service exception attached to the confirmation is passed on to the next screen.
			Bundle b = confirmationState.serviceException != null ? confirmationState.serviceException.toBundle() : null;
			Intent i = ViewPickupCodeFragment.Companion.createIntent(getContext(), (PickupCodeWrapper)storedTicket, b, true);
			if (DataApplication.get(getContext()).isLaunchedFromThirdParty()) {
				Logger.logInfo(TAG, "Purchase from third part successful. Clearing stack with finishAffinity.");
				startActivity(i);
				getActivity().finishAffinity();
			} else {
				Logger.logInfo(TAG, "Purchase successful. Using TaskStackBuilder view ticket.");
				TaskStackBuilder.create(getActivity())
						.addNextIntent(ListPurchasesFragment.Companion.createIntent(getActivity()))
						.addNextIntent(i)
						.startActivities();
			}
		} else {
			Bundle b = confirmationState.serviceException != null ? confirmationState.serviceException.toBundle() : null;
			Intent i = ViewTicketFragment.Companion.createIntent(getContext(), (TicketWrapper) storedTicket, false, b);
			if (DataApplication.get(getContext()).isLaunchedFromThirdParty()) {
				Logger.logInfo(TAG, "Purchase from third part successful. Clearing stack with finishAffinity.");
				startActivity(i);
				getActivity().finishAffinity();
			} else {
				Logger.logInfo(TAG, "Purchase successful. Using TaskStackBuilder view ticket.");
				TaskStackBuilder.create(getActivity())
						.addNextIntent(ListPurchasesFragment.Companion.createIntent(getActivity()))
						.addNextIntent(i)
						.startActivities();
			}
		}
	}

	/**
	 * Safe to call repeatedly, because the null check skips it after the first unbind.
	 */
	private void unbindFromService() {
		if (ticketServiceClientMessenger != null) {
			ticketServiceClientMessenger.unbind(getActivity().getApplicationContext());
			ticketServiceClientMessenger = null;
		}
	}

	@Override
	public void onDestroy() {
		unbindFromService();
		super.onDestroy();
	}

	/**
	 * Counts the stored payments. With any, the saved-payment picker opens; with none, the
	 * new-payment picker opens under REQ_PICK_METHOD_OF_PAYMENT. On failure a retry comes back
	 * under REQ_LOAD_PAYMENTS.
	 */
	private void startActivityToPickMethodOfPayment() {
		if (getView() == null) {
			return;
		}
		PaymentService.loadPayments(this, new TicketFilter(),
				new FragmentRequestCallback(mOfflineSnackbarController, mDialogController, getFragmentSnackbar(),
						R.string.dialog_loading_spinner, REQ_LOAD_PAYMENTS, null) {
					@Override
					@SuppressWarnings("unchecked")
					public final <T> void onSuccess(T result) {
						// The cursor is closed even when the view is gone, and no screen is
						// opened.
						if (getView() == null) {
							((CacheSnapshot) result).account.cursor.close();
							return;
						}

						Cursor c = ((CacheSnapshot) result).account.cursor;
						boolean hasPayment = c.getCount() != 0;
						c.close();

						if (hasPayment) {
							pickFormOfPayment(null);
						} else {
							PaymentOptions paymentOptions = new PaymentOptions();
							paymentOptions.euCustomer = true;
							paymentOptions.acceptsPaymentAgreement = true;

							Intent i = PickNewPaymentFragment.createActivityIntent(getContext(), 2, paymentOptions);
							startActivityForResult(i, REQ_PICK_METHOD_OF_PAYMENT);
						}
						// The button is re-enabled so the user can try again after leaving the
						// picker.
						binding.nextButton.setEnabled(true);
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation rebuilds the list and ticket machine stack for a TicketActionImpl
				// route, so the machine reopens with this purchase; any other route just finishes.
				TicketAction ticketAction = mPurchaseOrder.purchase.route;

				if(ticketAction instanceof TicketActionImpl) {
					Intent i = TicketMachineFragment.Companion.createIntent(getContext(), mPurchaseOrder.purchase, true);
					TaskStackBuilder.create(getActivity())
							.addNextIntent(ListPurchasesFragment.Companion.createIntent(getActivity()))
							.addNextIntent(i)
							.startActivities();
				} else {
					getActivity().finish();
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Rebinds with a null intent if a purchase is still running, so the handler receives its
		// later messages.
		if (TicketForegroundService.isServiceRunning(getActivity())) {
			bindToService(null);
		}
		super.onActivityCreated(savedInstanceState);
		// A message kept while detached is replayed once the fragment is attached again, then
		// cleared.
		if (unhandledMessage != null) {
			Logger.logInfo(TAG, "Got unhandled message. What: " + unhandledMessage.what);
			handleTicketServiceMessage(unhandledMessage);
			unhandledMessage = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logInfo(TAG, "onResume");
		// An app-installed payment type that is no longer available is replaced by reloading the
		// last used payment.
		if (mPurchaseOrder.paymentMethod != null && mPurchaseOrder.paymentMethod.getType() instanceof AppInstalledPayment && !mPurchaseOrder.paymentMethod.getType().isAvailable(getContext())) {
			readLastUsedPaymentReference(getView());
		}
		model.notifyPropertyChanged(0);

		if (ticketServiceClientMessenger != null) {
			// Tells the service this screen is visible; onPause sends the matching hidden message.
			ticketServiceClientMessenger.send(MessageFactory.createVisibilityMessage(getClass().getName(), true));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.logInfo(TAG, "onPause");

		if (ticketServiceClientMessenger != null) {
			ticketServiceClientMessenger.send(MessageFactory.createVisibilityMessage(getClass().getName(), false));
		}
	}

	/**
	 * Sends the return event only when statistics are enabled and a route exists; a zone counts as
	 * auto-detected only when both the from-zone and the to-zone are StopsNearbyZone.
	 */
	public void postReturnToTicketMachineEvent() {
		TicketAction ta = mPurchaseOrder.purchase.route;
		NPDSource purchaseSource = mPurchaseOrder.purchase.source;
		if (getContext() != null && ta != null) {
			boolean fromIsStopsNearby = ta.getFromZone() instanceof StopsNearbyZone;
			boolean toIsStopsNearby = ta.getToZone() instanceof StopsNearbyZone;
			Context context = getContext();
			boolean autoDetectedZone = fromIsStopsNearby && toIsStopsNearby;
			if (StatisticsPreferences.isEnabled(context)) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("is_auto_detected_zone", autoDetectedZone);
				bundle.putString("source", purchaseSource.name());
				Analytics.AnalyticsEvents.sendEvent(context, "return_to_ticket_machine", bundle);
			}
		}
	}
}
