/*
 * Builds the purchase flow's route, passenger and product cards for one NewPurchaseDetails and
 * keeps them in step. addModules creates the cards in the action's module order, adds the ones the
 * action lacks, and stores each card in a field. Each card's change callback runs refreshModules,
 * which reads the entered route and narrows the passenger profiles. It then pushes the profiles
 * and products into the cards, copies the product template onto the route, and finally calls
 * onChange. Because refreshModules uses all three card fields, addModules must run before any card
 * can report a change.
 */
package no.calvadex.mobile.feature.purchase;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import no.akt.aktbillett.R;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.action.TicketAction;
import no.calvadex.mobile.model.action.association.ActionState;
import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.action.distance.Question;
import no.calvadex.mobile.model.action.distance.TicketSelection;
import no.calvadex.mobile.model.cache.data.products.ModulesDef;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.room.TicketProfile;
import no.calvadex.mobile.model.zone.ZoneSource;
import no.calvadex.mobile.view.module.ticketMachine.MultiplePassengersPickerCard;
import no.calvadex.mobile.view.module.ticketMachine.PassengerPickerView;
import no.calvadex.mobile.view.module.ticketMachine.ProductListCard;
import no.calvadex.mobile.view.module.ticketMachine.RouteCard;
import no.calvadex.mobile.view.module.ticketMachine.SinglePassengersPickerView;

public final class PurchaseModulesController implements PurchaseModules {

	private final FragmentControllerBase fragment;
	private final NewPurchaseDetails newPurchaseDetails;
	private final ExceptionDialogHelper dialogController;
	private final OfflineSnackbarController offlineSnackbarController;
	private final SnackbarController fragmentSnackbar;

	private final Activity activity;

	/**
	 * Invoked whenever the modules have been refreshed after a change.
	 */
	private final Function0<Unit> onChange;

	/**
	 * Set by addModules; whether it is the single or multiple passenger view depends on
	 * maxTotalPassengers.
	 */
	private PassengerPickerView passengersView;
	private ProductListCard productListCard;
	private RouteCard routeCard;

	public PurchaseModulesController(
			FragmentControllerBase fragment,
			NewPurchaseDetails newPurchaseDetails,
			ExceptionDialogHelper dialogController,
			OfflineSnackbarController offlineSnackbarController,
			SnackbarController fragmentSnackbar,
			Activity activity,
			Function0<Unit> onChange) {
		this.fragment = fragment;
		this.newPurchaseDetails = newPurchaseDetails;
		this.dialogController = dialogController;
		this.offlineSnackbarController = offlineSnackbarController;
		this.fragmentSnackbar = fragmentSnackbar;
		this.activity = activity;
		this.onChange = onChange;

		// When the fragment has no view or no next button, the constructor stops here, after all
		// fields are already assigned.
		View view = fragment.getView();
		Button btnNext = view == null ? null : view.findViewById(R.id.next_btn);

		if (btnNext == null) {
			return;
		}

		// The next button is hidden when the action defines no modules.
		btnNext.setVisibility(newPurchaseDetails.action.modules.moduleIds.isEmpty()
				? View.GONE
				: View.VISIBLE);
	}

	@Override
	public RouteCard getRouteCard() {return routeCard;}

	@Override
	public void addModules(ViewGroup modulesGrp) {
		// Ids 1 to 3 that the action lacks are appended after the action's own ids, so the
		// action's order is kept; for example, moduleIds [3, 1] gives the loop order 3, 1, 2.
		List<Integer> unknownIds = new ArrayList<>();
		ModulesDef modules = newPurchaseDetails.action.modules;

		// Route (1), passengers (2) and product selection (3) modules are always added
		if (!modules.moduleIds.contains(1))
			unknownIds.add(1);

		if (!modules.moduleIds.contains(2))
			unknownIds.add(2);

		if (!modules.moduleIds.contains(3))
			unknownIds.add(3);

		// Ids other than 1, 2 and 3 match no case and are skipped. A duplicated id builds and adds
		// a second card, and the field keeps the last one built.
		for (int module : CollectionsKt.plus(modules.moduleIds, unknownIds)) {

			switch (module) {
				case 1:
					RouteCard newRouteCard = new RouteCard(
							dialogController,
							offlineSnackbarController,
							fragmentSnackbar,
							newPurchaseDetails, this::onRouteCardChanged);
					modulesGrp.addView(newRouteCard);

					// Disable the card when a zone-sourced stop has no source
					TicketAction route = newPurchaseDetails.route;
					if (route instanceof TicketSelection) {
						TicketSelection valueRoute = (TicketSelection) route;
						boolean fromIsFinal = valueRoute.fromStop instanceof ZoneSource;
						boolean toIsFinal = valueRoute.toStop instanceof ZoneSource;
						boolean viaIsFinal = valueRoute.viaStop instanceof ZoneSource;
						boolean canUpdateRoute = true;

						// canUpdateRoute stays true for stops that are not ZoneSource, and each
						// ZoneSource stop with a null source turns it false. For example, a from
						// stop with a source and a to stop without one gives false.
						if (fromIsFinal)
							canUpdateRoute = ((ZoneSource) valueRoute.fromStop).source != null;

						if (toIsFinal) {
							canUpdateRoute = ((ZoneSource) valueRoute.toStop).source != null && canUpdateRoute;
						}

						if (viaIsFinal) {
							canUpdateRoute = ((ZoneSource) valueRoute.viaStop).source != null && canUpdateRoute;
						}

						if (!canUpdateRoute) {
							newRouteCard.setEnabled(false);
						}
					}

					routeCard = newRouteCard;
					break;
				case 2:
					// Actions allowing more than one passenger get the multi-passenger card; one
					// or fewer get the single picker.
					if (newPurchaseDetails.action.maxTotalPassengers > 1) {
						MultiplePassengersPickerCard newPassengersView = new MultiplePassengersPickerCard(
								activity,
								newPurchaseDetails,
								dialogController,
								() -> {
									refreshModules();
									return Unit.INSTANCE;
								});

						modulesGrp.addView(newPassengersView);
						passengersView = newPassengersView;
					} else {
						SinglePassengersPickerView newPassengersView = new SinglePassengersPickerView(
								activity, newPurchaseDetails, fragment, () -> {
									refreshModules();
									return Unit.INSTANCE;
								});

						modulesGrp.addView(newPassengersView);
						passengersView = newPassengersView;
					}
					break;
				case 3:
					ProductListCard newProductListCard = new ProductListCard(
							activity, newPurchaseDetails, () -> {
								refreshModules();
								return Unit.INSTANCE;
							});
					modulesGrp.addView(newProductListCard);
					productListCard = newProductListCard;
					break;
			}
		}
	}

	/**
	 * The passed selection is ignored; refreshModules reads the route back from routeCard.
	 */
	private void onRouteCardChanged(TicketSelection ticketSelection) {
		refreshModules();
	}

	/**
	 * Needs addModules to have created all three cards, since it dereferences routeCard,
	 * passengersView and productListCard without checks.
	 */
	void refreshModules() {
		TicketSelection enteredRoute = routeCard.getEnteredRoute();

		// Profiles offered for the entered route
		List<DistanceProfile> profiles;
		Question distanceInfo = enteredRoute.distanceInfo;
		if (distanceInfo != null && distanceInfo.profiles != null) {
			profiles = distanceInfo.profiles;
		} else {
			// The raw casts give Kotlin's empty list the element type needed here.
			profiles = (List) EmptyList.INSTANCE;
		}

		// Keep only the profiles allowed by the action state's ticket, if it names any
		ActionState actionState = newPurchaseDetails.associatedTicket;
		Collection<Object> allowedProfileIds;
		// No action state means no restriction. An action state whose state is null, or whose
		// state lists no profiles, also yields an empty set, so no filtering happens.
		if (actionState == null) {
			allowedProfileIds = (List) EmptyList.INSTANCE;
		} else {
			HashSet<Object> ids = new HashSet<>();
			if (actionState.state != null) {
				for (TicketProfile ticketProfile : actionState.state.profiles) {
					ids.add(ticketProfile.profileId);
				}
			}
			allowedProfileIds = ids;
		}
		// For example, allowed ids {7} and route profiles with ids 7 and 9 leave only profile 7.
		if (!allowedProfileIds.isEmpty()) {
			List<DistanceProfile> allowed = new ArrayList<>();
			for (DistanceProfile distanceProfile : profiles) {
				if (allowedProfileIds.contains(distanceProfile.profile.id)) {
					allowed.add(distanceProfile);
				}
			}
			profiles = allowed;
		}

		// Keep only the profiles that have an offer for the selected product
		if (newPurchaseDetails.action.modules.containsLast(2)) {
			// When this check applies and no product template is chosen, no profile remains.
			if (newPurchaseDetails.productTemplate == null) {
				profiles = (List) EmptyList.INSTANCE;
			} else {
				List<DistanceProfile> offered = new ArrayList<>();
				for (DistanceProfile distanceProfile : profiles) {
					Product product = newPurchaseDetails.productTemplate;
					// The product is known to be non-null in this branch, so the 0 fallback is not
					// reached.
					if (distanceProfile.findProductById(product == null ? 0 : product.productTypeId) != null) {
						offered.add(distanceProfile);
					}
				}
				profiles = offered;
			}
		}

		// Passengers are updated before products, and both get the route as read again from
		// routeCard.
		passengersView.updateProfiles(activity, profiles, routeCard.getEnteredRoute());

		// buildProductMap takes the profile counter's map or the route's profile map, and gives an
		// empty map when neither is available.
		productListCard.updateProducts(ProductMapFactory.buildProductMap(
				this, newPurchaseDetails, routeCard), routeCard.getEnteredRoute());

		// Copies the purchase details' product onto the entered route
		routeCard.getEnteredRoute().product = newPurchaseDetails.productTemplate;

		// Runs last, once every card and the entered route hold the refreshed values.
		onChange.invoke();
	}
}
