// Starts every stand-in server of stubs/servers on this machine, for a run of the app against them:
// MobileServices on 8080, the journey planner on 8081, the city-bike page on 8082, NOD on 8083.
package stubs;

import stubs.citybike.CityBikeServer;
import stubs.journeyplanner.JourneyPlannerServer;
import stubs.mobileservices.MobileServicesServer;
import stubs.nod.NodServer;

public final class AllServers {
    private AllServers() {
    }

    public static void main(String[] args) throws Exception {
        MobileServicesServer services = MobileServicesServer.start(8080);
        JourneyPlannerServer.start(8081);
        CityBikeServer.start(8082);
        NodServer.start(8083);
        System.out.println("MobileServices " + services.baseUrl() + ", apita " + services.apitaUrl()
            + ", journey planner http://127.0.0.1:8081/, city bike http://127.0.0.1:8082/, NOD http://127.0.0.1:8083/nod");
        System.out.println("SMS codes are printed here; card, Vipps, PayPal and invoice payments answer cancelled.");
        Thread.currentThread().join();
    }
}
