/*
 * Builds the associate-ticket purchase step. addModules adds a route card and a product list card
 * to the given container and shows the fragment's next button. Both cards call back into
 * onSelectionChanged whenever the user changes something, and they share one NewPurchaseDetails.
 * onSelectionChanged rebuilds the product map from that shared state and the route card, pushes it
 * with the entered route into the product list, copies the product template onto the route, then
 * fires onChange. Before addModules runs, both cards are null, so a selection change only reaches
 * onChange.
 */
package no.calvadex.mobile.feature.purchase;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import no.calvadex.mobile.R;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.controller.fragment.TicketMachineController;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.action.distance.ProductOffer;
import no.calvadex.mobile.model.action.distance.TicketSelection;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.view.module.ticketMachine.ProductListCard;
import no.calvadex.mobile.view.module.ticketMachine.RouteCard;

public final class AssociateTicketController implements PurchaseModules {

    private final FragmentControllerBase fragment;

    private final NewPurchaseDetails newPurchaseDetails;

    private final ExceptionDialogHelper dialogController;

    private final OfflineSnackbarController offlineSnackbarController;

    private final OfflinePageController offlinePageController;

    private final SnackbarController fragmentSnackbar;

    private final Activity activity;

    /**
     * Invoked last in every onSelectionChanged, after the product list and entered route are
     * updated, so the owner always sees the refreshed state.
     */
    private final Function0<Unit> onChange;

    /**
     * Null until addModules runs; getRouteCard returns that null as is.
     */
    private RouteCard routeCard;

    private ProductListCard productListCard;

    public AssociateTicketController(FragmentControllerBase fragment, NewPurchaseDetails newPurchaseDetails, ExceptionDialogHelper dialogController, OfflineSnackbarController offlineSnackbarController, OfflinePageController offlinePageController, SnackbarController fragmentSnackbar, Activity activity, Function0<Unit> onChange) {
        this.fragment = fragment;
        this.newPurchaseDetails = newPurchaseDetails;
        this.dialogController = dialogController;
        this.offlineSnackbarController = offlineSnackbarController;
        this.offlinePageController = offlinePageController;
        this.fragmentSnackbar = fragmentSnackbar;
        this.activity = activity;
        this.onChange = onChange;
    }

    @Override
    public final void addModules(ViewGroup modulesGrp) {
        Logger.logInfo(TicketMachineController.CLASS_NAME, "Inflating views for associate ticket");
        // The route card's callback argument is ignored, because onSelectionChanged rereads
        // everything from the cards and the shared purchase details.
        this.routeCard = new RouteCard(this.dialogController, this.offlineSnackbarController, this.fragmentSnackbar, this.newPurchaseDetails, it -> onSelectionChanged());
        modulesGrp.addView(this.routeCard);
        // The callback is a Kotlin Function0, so the lambda must return Unit.INSTANCE.
        this.productListCard = new ProductListCard(this.activity, this.newPurchaseDetails, () -> {
            onSelectionChanged();
            return Unit.INSTANCE;
        });
        modulesGrp.addView(this.productListCard);
        Button button = null;
        // The fragment's view is null before it is created or after it is destroyed, so the button
        // lookup and the visibility change are skipped then.
        View view = this.fragment.getView();
        if (view != null) {
            button = (Button) view.findViewById(R.id.next_btn);
        }
        if (button != null) {
            // The value 0 is View.VISIBLE.
            button.setVisibility(0);
        }
    }

    final void onSelectionChanged() {
        RouteCard routeCard = this.routeCard;
        ProductListCard productListCard = this.productListCard;
        // Refreshing the product list needs both cards, so this part is skipped until addModules
        // has run.
        if (!(routeCard == null || productListCard == null)) {
            NewPurchaseDetails newPurchaseDetails = this.newPurchaseDetails;
            // The map is derived from the purchase details together with the route currently
            // entered on the route card.
            Map<ProductOffer, DistanceProfile> productMap = PurchaseModules.ProductMapFactory.buildProductMap(this, newPurchaseDetails, routeCard);
            TicketSelection enteredRoute = routeCard.getEnteredRoute();
            productListCard.updateProducts(productMap, enteredRoute);
        }
        // The field is read again on its own so that the route update below still runs when only
        // the product list card is missing.
        RouteCard currentRouteCard = this.routeCard;
        TicketSelection enteredRoute2 = currentRouteCard == null ? null : currentRouteCard.getEnteredRoute();
        if (enteredRoute2 != null) {
            // Sets the entered route's product to the purchase's current template, after the
            // product list has received that route.
            enteredRoute2.product = this.newPurchaseDetails.productTemplate;
        }
        this.onChange.invoke();
    }

    @Override
    public final RouteCard getRouteCard() {
        return this.routeCard;
    }
}
