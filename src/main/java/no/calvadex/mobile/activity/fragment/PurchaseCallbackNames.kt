package no.calvadex.mobile.activity.fragment

// The names ListPurchasesFragment and ViewTicketFragment use for the callbacks of this package
// (the classes that stand for them, see catalog A.5).

internal typealias ActionDefTicketMachineCallback = ConfirmPurchaseCallback
internal typealias PickupCodeRefreshCallback = BooleanLoadCallback
internal typealias CancelCallback = CancelTicketTask
internal typealias DeleteCallback = NavigateUpTask
internal typealias RepeatCallback = PurchaseConfirmTask
internal typealias ReceiptCallback = SendReceiptTask
internal typealias TicketCallback = TicketListTask
internal typealias ValidateCallback = ViewTicketErrorCallback
internal typealias ZonesCallback = ChangeZonesCallback
