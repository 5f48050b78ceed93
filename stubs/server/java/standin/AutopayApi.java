// Stand-in for the autopay part of the resident web API (the new-style fixed, pay-what-I-owe and
// variable autopay): keeps each profile's autopay in PaymentsApi's store for the run and answers
// with the English phrases the app's parsers swap for local strings.
package standin;

final class AutopayApi {
    private AutopayApi() {}

    static void install(ResidentApi api, PaymentsApi payments) {
    }
}
