/*
 * Describes each deployment the app can talk to: every constant holds base URLs for the services,
 * apita, citybike, analytics and the two entur endpoints, plus a list of key strings. When the
 * class loads, every constant is built first, with each URL already resolved against its app.*
 * system property, and only then does the static block pick current and log it. The properties
 * therefore have to be set before Environment is first used; setting them later changes nothing.
 * current() and the current field give the same constant.
 */
package no.calvadex.mobile.environment;

import kotlin.jvm.internal.Intrinsics;

import no.calvadex.mobile.util.Logger;

public enum Environment {
    DEV("https://devservices-bf.transit.example/MobileServices/", "https://apita.dev.hub.example/",
            "https://api.dev.entur.io/nod", new String[]{
            "TOVH9SD2C6",
            "2T1F0MO3J0",
            "BRNFRCKF4Q",
            "26TR05196K",
            "TOVH9SD2C6",
            "T2NT9AQ7ZQ",
            "2CDO09FYRO",
            "BGJLR3QZYI",
            "BGJLR3QZYI",
            "26TR05196K",
            "BRNFRCKF4Q",
            "BRNFRCKF4Q",
            "BRNFRCKF4Q",
            "26TR05196K",
            "KQ9GI2GQQG",
            "BRNFRCKF4Q"
    }, "https://citybike-web.dev.hub.example/", "https://api.staging.entur.io/",
            "https://app-analytics.test.hub.example/analytics/amplitude"),
    TEST("https://testservices.transit.example/MobileServices/", "https://apita.test.hub.example/",
            "https://api.dev.entur.io/nod", new String[]{
            "TOVH9SD2C6",
            "2T1F0MO3J0",
            "BRNFRCKF4Q",
            "26TR05196K",
            "TOVH9SD2C6",
            "T2NT9AQ7ZQ",
            "2CDO09FYRO",
            "BGJLR3QZYI",
            "BGJLR3QZYI",
            "26TR05196K",
            "BRNFRCKF4Q",
            "BRNFRCKF4Q",
            "BRNFRCKF4Q",
            "26TR05196K",
            "KQ9GI2GQQG",
            "BRNFRCKF4Q"
    }, "https://citybike-web.test.hub.example/", "https://api.entur.io/",
            "https://app-analytics.test.hub.example/analytics/amplitude"),
    NEG_TEST("https://testservices.transit.example/DEV/MobileServicesTest/",
            "", "https://api.dev.entur.io/nod", new String[]{
            "TOVH9SD2C6",
            "2T1F0MO3J0",
            "BRNFRCKF4Q",
            "26TR05196K",
            "TOVH9SD2C6",
            "T2NT9AQ7ZQ",
            "2CDO09FYRO",
            "BGJLR3QZYI",
            "BGJLR3QZYI",
            "26TR05196K",
            "BRNFRCKF4Q",
            "BRNFRCKF4Q",
            "BRNFRCKF4Q",
            "26TR05196K",
            "KQ9GI2GQQG",
            "BRNFRCKF4Q"
    }, "https://citybike-web.test.hub.example/", "https://api.entur.io/",
            "https://app-analytics.test.hub.example/analytics/amplitude"),
    /**
     * Key lists differ in length between constants: sixteen in DEV, TEST and NEG_TEST, fourteen
     * here and ten in PROD, and entries repeat within a list.
     */
    QA("https://qaservices.transit.example/MobileServices/", "https://apita.stage.hub.example/",
            "https://api.staging.entur.io/nod", new String[]{
            "TOVH9SD2C6",
            "2T1F0MO3J0",
            "BRNFRCKF4Q",
            "26TR05196K",
            "TOVH9SD2C6",
            "T2NT9AQ7ZQ",
            "2CDO09FYRO",
            "BGJLR3QZYI",
            "BGJLR3QZYI",
            "26TR05196K",
            "BRNFRCKF4Q",
            "BRNFRCKF4Q",
            "2NHI0I9DXW",
            "219U00MJLG"
    }, "https://citybike-web.stage.hub.example/", "https://api.entur.io/",
            "https://app-analytics.stage.hub.example/analytics/amplitude"),
    PROD("https://services.transit.example/MobileServices/", "https://apita.hub.example/",
    "https://api.entur.io/nod", new String[]{
    "BGJLR3QZYI",
    "RU8H9BGJAU",
    "IEYPI8C2XS",
    "TZZB916HIE",
    "0YEF05RKHO",
    "R80T9TTOYE",
    "0SUI01CUWK",
    "AJ83RDAQFU",
    "A849R4HB9M",
    "2YLC0R2T44"
}, "https://citybike-web.hub.example/", "https://api.entur.io/",
    "https://app-analytics.hub.example/analytics/amplitude");

    /**
     * Assigned once in the static block below, after every constant has been constructed.
     */
    public static final Environment current;

    public final String servicesUrl;
    public final String apitaUrl;
    public final String enturNodUrl;
    public final String enturUrl;

    public final String[] keys;
    public final String citybikeUrl;
    public final String analyticsUrl;

    Environment(final String servicesUrl, final String apitaUrl, final String enturNodUrl,
                 final String[] keys, final String citybikeUrl, final String enturUrl,
                 final String analyticsUrl) {
        // A run may point the servers at another host with -Dapp.<field>=URL (e.g. a stand-in on
        // this machine); without the property each constant keeps its own URL.
        this.servicesUrl = System.getProperty("app.servicesUrl", servicesUrl);
        this.apitaUrl = System.getProperty("app.apitaUrl", apitaUrl);
        this.enturNodUrl = System.getProperty("app.enturNodUrl", enturNodUrl);
        // Unlike the URLs, the keys have no property override; this is the array passed to the
        // constructor.
        this.keys = keys;
        this.citybikeUrl = System.getProperty("app.citybikeUrl", citybikeUrl);
        this.enturUrl = System.getProperty("app.enturUrl", enturUrl);
        this.analyticsUrl = System.getProperty("app.analyticsUrl", analyticsUrl);
    }

    static {
        final Environment envFromBuild;

        // Each test compares the fixed build type string "release" with a variant name using
        // Kotlin's null-safe equality. None of "ttest", "qa" or "dev" equals it, so control
        // reaches the last branch and current is PROD.
        if (Intrinsics.areEqual((Object) "release", (Object) "ttest")) {
            envFromBuild = TEST;
        } else if (Intrinsics.areEqual((Object) "release", (Object) "qa")) {
            envFromBuild = QA;
        } else if (Intrinsics.areEqual((Object) "release", (Object) "dev")) {
            envFromBuild = DEV;
        } else {
            Intrinsics.areEqual((Object) "release", (Object) "release");
            envFromBuild = PROD;
        }

        current = envFromBuild;

        // stringPlus joins the text with the enum's name, so the line logged under tag "E" reads
        // "Env conf to PROD".
        Logger.logInfo("E", Intrinsics.stringPlus("Env conf to ", current));
    }


    /**
     * Returns the same constant as the current field; both are fixed once the class has loaded.
     */
    public static Environment current() {
        return current;
    }

    /**
     * Holds no members; its private constructor leaves companion below as the only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion companion = new Companion();
}
