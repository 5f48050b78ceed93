// Stand-in for the payment part of the resident web API, and for the payment processors around it
// (3-D Secure challenge, third-party processor, card and bank entry page, Masterpass checkout),
// whose plain pages it serves under /payments/pages. Payment settings per property, and charges,
// accounts, ledger, pending payments, autopay and checks per profile (PmUserExResXRefId) are seeded
// from stubs/data/payments.json and kept for the run. The balance is the profile's AccountBalance
// in ResidentApi's store, which GetAccountInfo reads too: a payment lowers it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import standin.ResidentApi.Call;
import standin.ResidentApi.Refused;
import standin.ResidentApi.Unauthorized;
import standin.ResidentApi.Xml;

public final class PaymentsApi {
    public static final String PAGES = "/payments/pages";
    private static final Map<ResidentApi, PaymentsApi> RUNNING = Collections.synchronizedMap(new WeakHashMap<>());

    private final ResidentApi api;
    /** properties (by PropertyId) and profiles (by PmUserExResXRefId). */
    public final JsonObject store;
    /** Payments opened for a processor page (3-D Secure, third party, Masterpass): log id to its state. */
    private final Map<String, JsonObject> opened = new HashMap<>();
    private long nextId = 880001;
    private String base = "";

    private PaymentsApi(ResidentApi api, JsonObject store) {
        this.api = api;
        this.store = store;
    }

    static void install(ResidentApi api) {
        PaymentsApi payments = new PaymentsApi(api, seed());
        RUNNING.put(api, payments);
        api.on("GetPaymentConfig", payments::config);
        api.on("GetPaymentAccounts", payments::accounts);
        api.on("GetUnpaidCharges", payments::unpaidCharges);
        api.on("GetFeeByChargeId", payments::fee);
        api.on("GetSupportedCardTypes", payments::supportedCardTypes);
        api.on("MakeOneTimePayment", payments::makeOneTimePayment);
        api.on("Init3DSPayment", payments::init3DS);
        api.on("Update3DSPaymentReceipt", payments::update3DS);
        api.on("SetThirdPartyPaymentResponse", payments::thirdPartyResponse);
        api.on("GetRecentActivity", call -> payments.activity(call, true, false));
        api.on("GetPendingActivity", payments::pendingActivity);
        api.on("GetRecentPendingActivity", call -> payments.activity(call, true, true));
        api.on("SaveDefaultBankAccount", payments::defaultBankAccount);
        api.on("DeleteBankAccount", payments::deleteBankAccount);
        api.on("GetPaymentProcessorPage", payments::processorPage);
        api.on("PostPaymentProcessorResponse", payments::postCard);
        api.on("PostPaymentProcessorResponseAch", payments::postBankAccount);
        api.on("AddBankAccount", payments::addBankAccount);
        api.on("GetRefundSettings", payments::refundSettings);
        api.on("SetRefundSettings", payments::setRefundSettings);
        api.on("GetTextToPaySettings", payments::textToPaySettings);
        api.on("SetTextToPaySettings", payments::setTextToPaySettings);
        api.on("RequestWIPS", payments::requestWips);
        api.on("GetBankAccountForRefund", payments::bankAccountForRefund);
        api.on("DeleteBankAccountForRefund", payments::deleteBankAccountForRefund);
        api.on("GetPayAccountInternational", payments::internationalBankAccount);
        api.on("GetCheckDeposits", payments::checkDeposits);
        api.on("InitWalletPay", payments::initWalletPay);
        api.on("GetWalletPayConfig", payments::walletPayConfig);
        api.on("GetWalletPayRedirect", payments::walletPayRedirect);
        api.on("UpdateWalletPayReceipt", payments::updateWalletPayReceipt);
        api.on("CancelWalletPay", payments::cancelWalletPay);
        AutopayApi.install(api, payments);
    }

    /** Serves the processors' pages on that server. */
    static void routePages(StandInServer server, ResidentApi api) {
        PaymentsApi payments = RUNNING.get(api);
        payments.base = server.baseUrl();
        server.route(PAGES, exchange -> {
            String path = exchange.getRequestURI().getPath().substring(PAGES.length());
            Map<String, String> form = StandInServer.form(exchange);
            String page;
            synchronized (api) {
                page = payments.page(path, form);
            }
            StandInServer.reply(exchange, page == null ? 404 : 200, "text/html", page == null ? "" : page);
        });
    }

    public static PaymentsApi of(StandInServer server) {
        return RUNNING.get(ResidentApi.of(server));
    }

    private static JsonObject seed() {
        try (InputStreamReader in = new InputStreamReader(PaymentsApi.class.getResourceAsStream("/standin/payments.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    //region Store
    /** The payment data of the profile the request names (an empty one when none was seeded). */
    JsonObject data(JsonObject profile) {
        JsonObject profiles = store.getAsJsonObject("profiles");
        String key = ResidentApi.text(profile, "PmUserExResXRefId");
        if (!profiles.has(key)) {
            JsonObject empty = JsonParser.parseString("{\"charges\":[],\"bankAccounts\":[],\"cards\":[],\"ledger\":[],\"pending\":[],\"monthlyCharges\":[],\"checks\":[]}").getAsJsonObject();
            profiles.add(key, empty);
        }
        return profiles.getAsJsonObject(key);
    }

    JsonObject settings(JsonObject profile) {
        JsonObject properties = store.getAsJsonObject("properties");
        String key = profile.get("PropertyId").getAsString();
        return properties.has(key) ? properties.getAsJsonObject(key) : new JsonObject();
    }

    public double balance(JsonObject profile) {
        return profile.has("AccountBalance") ? profile.get("AccountBalance").getAsDouble() : 0;
    }

    private static double number(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsDouble() : 0;
    }

    private static double amount(Call call, String name) throws Refused {
        try {
            return Double.parseDouble(call.param(name).trim());
        } catch (NumberFormatException e) {
            throw new Refused("Please enter a valid payment amount.");
        }
    }

    static String money(double amount) {
        return String.format(Locale.US, "$%,.2f", amount);
    }

    /** An amount in the currency of the profile's property (its CurrencyCode), as its refusals show it. */
    private String money(JsonObject profile, double amount) {
        JsonObject info = HomeApi.of(api).property(profile).getAsJsonObject("accountInfo");
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(info != null && info.has("CurrencyCode") ? info.get("CurrencyCode").getAsString() : "USD"));
        return format.format(amount);
    }

    static String decimal(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /** An account or card number as replies show it: its last four digits only. */
    static String masked(String number) {
        return "XXXX" + number.substring(Math.max(0, number.length() - 4));
    }

    static String today() {
        return new SimpleDateFormat("M/d/yyyy", Locale.US).format(new Date());
    }

    private synchronized String newId() {
        return Long.toString(nextId++);
    }

    private static JsonObject find(JsonArray items, String idName, String id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get(idName).getAsString().equals(id))
                return item.getAsJsonObject();
        }
        return null;
    }
    //endregion

    //region Configuration, accounts, balance
    private Xml config(Call call) throws Unauthorized {
        JsonObject settings = settings(call.profile());
        Xml xml = new Xml();
        if (!ResidentApi.text(settings, "narrative").isEmpty())
            xml.add("CustomNarrative", URLEncoder.encode(ResidentApi.text(settings, "narrative"), StandardCharsets.UTF_8));
        return xml.add("IsPrepayAllowed", ResidentApi.flag(settings, "prepayAllowed"))
                .add("IsPartialPaymentAllowed", ResidentApi.flag(settings, "partialAllowed"))
                .add("PrepayAccountId", ResidentApi.text(settings, "prepayAccountId"))
                .add("PrepayChargeCodeId", ResidentApi.text(settings, "prepayChargeCodeId"))
                .add("RoommateCount", roommates(call.profile()))
                .add("IsMasterpassEnabled", ResidentApi.flag(settings, "masterpass"))
                .add("MasterpassCheckoutId", ResidentApi.text(settings, "masterpassCheckoutId"))
                .add("ShowPaymentChargeSelectInApp", ResidentApi.flag(settings, "chargeSelectInApp"));
    }

    /** The other residents seeded on the same unit of the same property. */
    int roommates(JsonObject profile) {
        int count = 0;
        for (JsonElement resident : api.store.getAsJsonArray("residents")) {
            for (JsonElement other : resident.getAsJsonObject().getAsJsonArray("profiles")) {
                JsonObject o = other.getAsJsonObject();
                if (o != profile && o.get("PropertyId").equals(profile.get("PropertyId")) && o.get("UnitCode").equals(profile.get("UnitCode")))
                    count++;
            }
        }
        return count;
    }

    private Xml accounts(Call call) throws Unauthorized {
        JsonObject data = data(call.profile());
        Xml xml = new Xml();
        // Accounts whose verification is not done (a VerificationStatus other than NA) are listed
        // again as VerificationBankAccount, for the verification-status screen.
        for (String item : new String[]{"BankAccount", "VerificationBankAccount"}) {
            for (JsonElement element : data.getAsJsonArray("bankAccounts")) {
                JsonObject bank = element.getAsJsonObject();
                String number = ResidentApi.text(bank, "AccountNumber");
                String status = ResidentApi.text(bank, "VerificationStatus");
                if (item.equals("VerificationBankAccount") && (status.isEmpty() || status.equals("NA")))
                    continue;
                xml.open(item)
                        .add("AccountId", bank.get("AccountId").getAsString())
                        .add("AccountHolderName", ResidentApi.text(bank, "AccountHolderName"))
                        .add("AccountNumber", masked(number))
                        .add("AccountNumberMasked", masked(number))
                        .add("AccountNumberUnmasked", number)
                        .add("AccountType", ResidentApi.text(bank, "AccountType"))
                        .add("IsDefault", ResidentApi.flag(bank, "IsDefault"))
                        .add("RentCafeAccountId", ResidentApi.text(bank, "RentCafeAccountId"))
                        .add("BankName", ResidentApi.text(bank, "BankName"));
                if (!status.isEmpty())
                    xml.add("VerificationStatus", status);
                xml.close();
            }
        }
        for (JsonElement element : data.getAsJsonArray("cards")) {
            JsonObject card = element.getAsJsonObject();
            xml.open("Card")
                    .add("CardId", card.get("CardId").getAsString())
                    .add("CardAssociation", ResidentApi.text(card, "CardAssociation"))
                    .add("CardNumber", masked(ResidentApi.text(card, "CardNumber")))
                    .add("CardType", ResidentApi.text(card, "CardType"))
                    .add("PPCreditCardInfoId", card.get("PPCreditCardInfoId").getAsString())
                    .close();
        }
        if (data.has("wipsNumber"))
            xml.add("WIPSNumber", data.get("wipsNumber").getAsString());
        JsonObject settings = settings(call.profile());
        return xml.add("CanAddBankAccountForRefund", true)
                .add("IsUsingDualVerification", ResidentApi.flag(settings, "dualVerification"))
                .add("DualVerificationInstantMessage", ResidentApi.text(settings, "dualVerificationInstantMessage"))
                .add("DualVerificationManualMessage", ResidentApi.text(settings, "dualVerificationManualMessage"));
    }

    private Xml unpaidCharges(Call call) throws Unauthorized {
        JsonObject profile = call.profile();
        JsonObject data = data(profile);
        boolean utilityOnly = call.param("ShowOnlyUtilityCharges").equals("1");
        Xml xml = new Xml();
        for (JsonElement element : data.getAsJsonArray("charges")) {
            JsonObject charge = element.getAsJsonObject();
            double unpaid = number(charge, "Amount") - number(charge, "Paid");
            if (unpaid <= 0.004 || (utilityOnly && !ResidentApi.flag(charge, "utility")))
                continue;
            xml.open("UnpaidCharge")
                    .add("Id", charge.get("Id").getAsString())
                    .add("Desc", ResidentApi.text(charge, "Desc"))
                    .add("Amount", decimal(number(charge, "Amount")))
                    .add("Paid", decimal(number(charge, "Paid")))
                    .add("Unpaid", decimal(unpaid))
                    .add("Date", ResidentApi.text(charge, "Date"))
                    .add("ChargeTypeId", charge.get("ChargeTypeId").getAsString())
                    .close();
        }
        JsonObject settings = settings(profile);
        return xml.add("AvailablePrepay", decimal(Math.max(0, -balance(profile))))
                .add("MaxPrepaymentAmount", decimal(number(settings, "maxPrepayment")));
    }

    private Xml supportedCardTypes(Call call) throws Unauthorized {
        JsonObject settings = settings(call.profile());
        Xml xml = new Xml();
        JsonArray types = settings.has("cardTypes") ? settings.getAsJsonArray("cardTypes") : new JsonArray();
        for (String brand : new String[]{"Visa", "MasterCard", "Amex", "Discover", "Diner", "Jcb", "UnionPay"}) {
            for (String kind : new String[]{"Credit", "Debit"}) {
                boolean supported = false;
                for (JsonElement type : types)
                    supported |= type.getAsString().equals(brand + kind);
                xml.add("Is" + brand + kind + "Supported", supported);
            }
        }
        return xml;
    }
    //endregion

    //region Fees and payments
    /** The fee of a payment: the property's flat bank fee, a percentage for credit cards, flat for debit cards. */
    double fee(JsonObject settings, String payType, double amount) {
        switch (payType.toLowerCase(Locale.US)) {
            case "cc":
            case "creditcard":
                return Math.round(amount * number(settings, "creditCardFeePercent")) / 100.0;
            case "db":
            case "debitcard":
                return number(settings, "debitCardFee");
            case "ach":
                return number(settings, "achFee");
            default:
                return 0;
        }
    }

    private Xml fee(Call call) throws Exception {
        JsonObject settings = settings(call.profile());
        String payType = call.param("payType");
        double amount = amount(call, "Amount") + (call.param("prePayAmount").isEmpty() ? 0 : amount(call, "prePayAmount"));
        double fee = fee(settings, payType, amount);
        String text = payType.equalsIgnoreCase("cc")
                ? String.format(Locale.US, "A convenience fee of %.2f%% applies to credit card payments.", number(settings, "creditCardFeePercent"))
                : fee > 0 ? "A convenience fee of " + money(fee) + " applies to this payment." : "";
        return new Xml().add("FeeAmnt", decimal(fee))
                .add("FeeDesc", fee > 0 ? "Convenience fee" : "")
                .add("FeeText", text)
                .add("PPBasedFee", 0);
    }

    /** The account the payment names, checked against the rules; the reason when it is refused. */
    private JsonObject checkPayment(Call call, JsonObject profile) throws Refused {
        JsonObject data = data(profile);
        JsonObject settings = settings(profile);
        double amount = amount(call, "Amount");
        double balance = balance(profile);
        if (amount <= 0)
            throw new Refused("Please enter a valid payment amount.");
        if (amount < number(settings, "minPayment"))
            throw new Refused("The minimum payment amount is " + money(profile, number(settings, "minPayment")) + ".");
        if (!ResidentApi.flag(settings, "prepayAllowed") && amount > balance + 0.004)
            throw new Refused("The payment amount cannot be more than your balance of " + money(profile, Math.max(0, balance)) + ".");
        if (number(profile, "MaxPaymentAmount") > 0 && amount > number(profile, "MaxPaymentAmount"))
            throw new Refused("The payment amount cannot be more than " + money(profile, number(profile, "MaxPaymentAmount")) + ".");
        String type = call.param("PaymentType");
        JsonObject account;
        if (type.equalsIgnoreCase("ACH"))
            account = find(data.getAsJsonArray("bankAccounts"), "AccountId", call.param("AccountId"));
        else if (type.equalsIgnoreCase("CreditCard") || type.equalsIgnoreCase("DebitCard"))
            account = find(data.getAsJsonArray("cards"), "CardId", call.param("AccountId"));
        else if (type.equalsIgnoreCase("ThirdParty"))
            account = new JsonObject();
        else
            account = null;
        if (account == null)
            throw new Refused("The payment account was not found.");
        if (ResidentApi.flag(account, "declines"))
            throw new Refused("Your card was declined. Please use another payment account.");
        return account;
    }

    private static String payType(String paymentType) {
        return paymentType.equalsIgnoreCase("CreditCard") ? "cc" : paymentType.equalsIgnoreCase("DebitCard") ? "db" : "ach";
    }

    /**
     * Records a payment: the charges it names ("^"-joined ids and amounts) are paid, else the charges
     * oldest first; the balance drops by the amount, and the payment waits in the pending list until it posts.
     */
    JsonObject record(JsonObject profile, double amount, double fee, String paymentType, String accountDesc, String payCharges, String payAmounts) {
        JsonObject data = data(profile);
        List<String> picked = payCharges.isEmpty() ? List.of() : Arrays.asList(payCharges.split("\\^"));
        String[] amounts = payAmounts.split("\\^");
        double left = amount;
        for (JsonElement element : data.getAsJsonArray("charges")) {
            JsonObject charge = element.getAsJsonObject();
            int i = picked.indexOf(charge.get("Id").getAsString());
            double share = picked.isEmpty() ? left : i < 0 || i >= amounts.length ? 0 : Math.min(left, Double.parseDouble(amounts[i]));
            double pay = Math.min(share, number(charge, "Amount") - number(charge, "Paid"));
            if (pay > 0) {
                charge.addProperty("Paid", Math.round((number(charge, "Paid") + pay) * 100) / 100.0);
                left -= pay;
            }
        }
        profile.addProperty("AccountBalance", Math.round((balance(profile) - amount) * 100) / 100.0);
        JsonObject payment = new JsonObject();
        payment.addProperty("ReceiptId", newId());
        payment.addProperty("PaymentDate", today());
        payment.addProperty("Notes", "Payment by " + (paymentType.equalsIgnoreCase("ACH") ? "bank account" : paymentType.equalsIgnoreCase("ThirdParty") ? "online processor" : "card") + (accountDesc.isEmpty() || accountDesc.contains("#") ? "" : " " + accountDesc));
        payment.addProperty("Amount", amount);
        payment.addProperty("Fee", fee);
        data.getAsJsonArray("pending").add(payment);
        return payment;
    }

    /** Whether the profile's autopay (AutopayApi) is of the given type. */
    static boolean hasAutopay(ResidentApi api, JsonObject profile, String type) {
        JsonObject data = RUNNING.get(api).data(profile);
        return data.has("autopay") && ResidentApi.text(data.getAsJsonObject("autopay"), "Type").equals(type);
    }

    /** The unpaid part of the profile's utility charges. */
    static double utilityBalance(ResidentApi api, JsonObject profile) {
        double unpaid = 0;
        for (JsonElement element : RUNNING.get(api).data(profile).getAsJsonArray("charges"))
            if (ResidentApi.flag(element.getAsJsonObject(), "utility"))
                unpaid += number(element.getAsJsonObject(), "Amount") - number(element.getAsJsonObject(), "Paid");
        return Math.round(unpaid * 100) / 100.0;
    }

    private Xml receipt(JsonObject profile, JsonObject payment) {
        return new Xml().add("PaymentReceiptId", payment.get("ReceiptId").getAsString())
                .add("SoftDescriptor", ResidentApi.text(settings(profile), "softDescriptor"))
                .add("ReferenceId", "REF" + payment.get("ReceiptId").getAsString())
                .add("IsInProgress", false)
                .add("HasAutopaySetup", data(profile).has("autopay"))
                .add("IsUsingPaymentAgent", ResidentApi.flag(settings(profile), "paymentAgent"))
                .add("RentDueDay", (int) number(settings(profile), "rentDueDay"))
                .add("TotalPaymentAmount", decimal(number(payment, "Amount") + number(payment, "Fee")));
    }

    private Xml makeOneTimePayment(Call call) throws Exception {
        JsonObject profile = call.profile();
        checkPayment(call, profile);
        double amount = amount(call, "Amount");
        String type = call.param("PaymentType");
        if (type.equalsIgnoreCase("ThirdParty")) {
            // The payment is made on the processor's page; it is recorded when the app posts its status.
            JsonObject state = open(call, profile, 0);
            String logId = state.get("LogId").getAsString();
            String page = "<html><body><h1>Online payment</h1><p>Pay " + money(amount) + "</p>"
                    + "<form method=\"post\" action=\"" + base + PAGES + "/worldpay\">"
                    + "<input type=\"hidden\" name=\"logId\" value=\"" + logId + "\"/>"
                    + "<button name=\"transStatus\" value=\"Y\">Pay</button><button name=\"transStatus\" value=\"C\">Cancel</button>"
                    + "</form></body></html>";
            return new Xml().add("PaymentReceiptId", logId).add("SoftDescriptor", ResidentApi.text(settings(profile), "softDescriptor"))
                    .add("ThirdPartyPaymentResponse", URLEncoder.encode(page, StandardCharsets.UTF_8));
        }
        double fee = fee(settings(profile), payType(type), amount);
        return receipt(profile, record(profile, amount, fee, type, call.param("AccountDesc"), call.param("payCharges"), call.param("payAmounts")));
    }

    /** A payment waiting for a processor page: the request's payment, under a new log id. */
    private JsonObject open(Call call, JsonObject profile, double fee) {
        JsonObject state = new JsonObject();
        String logId = newId();
        state.addProperty("LogId", logId);
        state.addProperty("TrackingId", "T" + logId);
        state.addProperty("Profile", ResidentApi.text(profile, "PmUserExResXRefId"));
        state.addProperty("Amount", Double.parseDouble(call.param("Amount")));
        state.addProperty("Fee", fee);
        state.addProperty("PaymentType", call.param("PaymentType"));
        state.addProperty("AccountDesc", call.param("AccountDesc"));
        state.addProperty("payCharges", call.param("payCharges"));
        state.addProperty("payAmounts", call.param("payAmounts"));
        state.addProperty("Status", "opened");
        state.addProperty("Opened", System.currentTimeMillis());
        opened.put(logId, state);
        return state;
    }

    /** The opened payment of that log id, of this profile, not finished yet. */
    private JsonObject opened(String logId, JsonObject profile) throws Refused {
        JsonObject state = opened.get(logId);
        if (state == null || !state.get("Profile").getAsString().equals(ResidentApi.text(profile, "PmUserExResXRefId")) || state.get("Status").getAsString().equals("done"))
            throw new Refused("The payment session was not found or has expired.");
        return state;
    }

    private Xml init3DS(Call call) throws Exception {
        JsonObject profile = call.profile();
        checkPayment(call, profile);
        double amount = amount(call, "Amount");
        double fee = fee(settings(profile), call.param("IsDebitCard").equals("1") ? "db" : payType(call.param("PaymentType")), amount);
        JsonObject state = open(call, profile, fee);
        String logId = state.get("LogId").getAsString();
        String page = "<html><body><h1>Card verification</h1><p>Confirm the payment of " + money(amount + fee) + ".</p>"
                + "<form method=\"post\" action=\"" + base + PAGES + "/mobileresidentcashmanagementpostback.aspx\">"
                + "<input type=\"hidden\" name=\"ResPayLogId\" value=\"" + logId + "\"/>"
                + "<button name=\"Result\" value=\"Y\">Confirm</button><button name=\"Result\" value=\"N\">Cancel</button>"
                + "</form></body></html>";
        return new Xml().add("CmpiResponse", page).add("PpResponse", "")
                .add("ResPayLogId", logId).add("TrackingId", state.get("TrackingId").getAsString())
                .add("ServiceFee", decimal(fee)).add("TotalPayAmount", decimal(amount + fee));
    }

    private Xml update3DS(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject state = opened(call.param("ResPayLogId"), profile);
        if (!call.param("PpResponse").equals("AUTHENTICATED:" + state.get("LogId").getAsString()) || !state.get("Status").getAsString().equals("authenticated"))
            throw new Refused("The card could not be verified. The payment was not made.");
        state.addProperty("Status", "done");
        JsonObject payment = record(profile, number(state, "Amount"), number(state, "Fee"), ResidentApi.text(state, "PaymentType"), ResidentApi.text(state, "AccountDesc"), ResidentApi.text(state, "payCharges"), ResidentApi.text(state, "payAmounts"));
        return new Xml().add("PaymentReceiptId", payment.get("ReceiptId").getAsString())
                .add("SoftDescription", ResidentApi.text(settings(profile), "softDescriptor")).add("IsInProgress", false).add("ServiceFee", decimal(number(state, "Fee")));
    }

    private Xml thirdPartyResponse(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject state = opened(call.param("LogId"), profile);
        state.addProperty("Status", "done");
        if (!call.param("TranStatus").equalsIgnoreCase("Y") || !state.has("TransId") || !state.get("TransId").getAsString().equals(call.param("TransId")))
            throw new Refused("The payment was cancelled or declined by the payment processor.");
        JsonObject payment = record(profile, number(state, "Amount"), 0, "ThirdParty", ResidentApi.text(state, "AccountDesc"), ResidentApi.text(state, "payCharges"), ResidentApi.text(state, "payAmounts"));
        return new Xml().add("ReceiptId", payment.get("ReceiptId").getAsString()).add("SoftDescriptor", ResidentApi.text(settings(profile), "softDescriptor"));
    }

    /** The pages of the processors: what their buttons post back. */
    private String page(String path, Map<String, String> form) {
        String name = path.toLowerCase(Locale.US);
        if (name.startsWith("/processor/")) {
            // The entry page's postback: its fields, URL-encoded, in the field the app reads.
            StringBuilder response = new StringBuilder();
            for (Map.Entry<String, String> field : form.entrySet())
                response.append(response.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
            return "<html><body><p>Saved.</p><input type=\"hidden\" id=\"MobileResidentCashManagementResponseMessage\" value=\""
                    + response.toString().replace("&", "&amp;") + "\"/></body></html>";
        }
        if (name.endsWith("mobileresidentcashmanagementpostback.aspx")) {
            JsonObject state = opened.get(form.getOrDefault("ResPayLogId", ""));
            boolean ok = state != null && "Y".equals(form.get("Result"));
            if (ok)
                state.addProperty("Status", "authenticated");
            return "<html><body><p>" + (ok ? "Verified" : "Not verified") + "</p><input type=\"hidden\" id=\"MobileResidentCashManagementResponseMessage\" value=\""
                    + (ok ? "AUTHENTICATED:" + state.get("LogId").getAsString() : "DECLINED") + "\"/></body></html>";
        }
        if (name.endsWith("worldpay")) {
            // The processor takes the payment, then sends the browser to the status URL the app watches for.
            JsonObject state = opened.get(form.getOrDefault("logId", ""));
            if (state == null)
                return null;
            String status = "Y".equals(form.get("transStatus")) ? "Y" : "C";
            String logId = state.get("LogId").getAsString();
            if (status.equals("Y"))
                state.addProperty("TransId", "W" + logId);
            String statusUrl = base + PAGES + "/worldpaynotification?logId=" + logId + "&transId=" + (status.equals("Y") ? "W" + logId : "")
                    + "&transStatus=" + status + "&cartId=" + logId + "&feeamt=0.00&totamt=" + decimal(number(state, "Amount"));
            return "<html><body><a id=\"status\" href=\"" + statusUrl.replace("&", "&amp;") + "\">Continue</a></body></html>";
        }
        if (name.endsWith("worldpaynotification"))
            return "<html><body><p>Thank you.</p></body></html>";
        if (name.endsWith("masterpass")) {
            // The checkout takes the card, then sends the browser back with its response, which the app intercepts.
            JsonObject state = opened.get(form.getOrDefault("ResPayLogId", ""));
            if (state == null)
                return null;
            String logId = state.get("LogId").getAsString();
            String returnUrl = base + PAGES + "/masterpassreturn?ResPayLogId=" + logId;
            if ("Y".equals(form.get("Result"))) {
                state.addProperty("Status", "checkedout");
                state.addProperty("PpResponse", "MP" + logId + "-APPROVED");
                returnUrl += "&PpResponse=MP" + logId + "-APPROVED";
            }
            return "<html><body><a id=\"return\" href=\"" + returnUrl.replace("&", "&amp;") + "\">Continue</a></body></html>";
        }
        if (name.endsWith("masterpassreturn"))
            return "<html><body><p>Thank you.</p></body></html>";
        return null;
    }
    //endregion

    //region Activity
    private Xml activity(Call call, boolean ledger, boolean pending) throws Unauthorized {
        JsonObject data = data(call.profile());
        Xml xml = new Xml();
        if (ledger) {
            for (JsonElement element : data.getAsJsonArray("ledger")) {
                JsonObject entry = element.getAsJsonObject();
                xml.open("Ledger").fields(entry).add("IsPendingActivity", false).close();
            }
        }
        if (pending) {
            for (JsonElement element : data.getAsJsonArray("pending")) {
                JsonObject payment = element.getAsJsonObject();
                xml.open("Ledger").add("Date", ResidentApi.text(payment, "PaymentDate")).add("Description", ResidentApi.text(payment, "Notes"))
                        .add("Type", "Pay").add("Amount", decimal(number(payment, "Amount"))).add("ChargeAmount", 0)
                        .add("PaymentAmount", decimal(number(payment, "Amount"))).add("IsPendingActivity", true).close();
            }
        }
        return xml;
    }

    private Xml pendingActivity(Call call) throws Unauthorized {
        Xml xml = new Xml();
        for (JsonElement element : data(call.profile()).getAsJsonArray("pending")) {
            JsonObject payment = element.getAsJsonObject();
            xml.open("PendingPayment").add("PaymentDate", ResidentApi.text(payment, "PaymentDate"))
                    .add("Notes", ResidentApi.text(payment, "Notes")).add("Amount", decimal(number(payment, "Amount"))).close();
        }
        return xml;
    }
    //endregion

    //region Managing accounts
    private Xml defaultBankAccount(Call call) throws Exception {
        JsonArray banks = data(call.profile()).getAsJsonArray("bankAccounts");
        JsonObject chosen = find(banks, "AccountId", call.param("AccountId"));
        if (chosen == null)
            throw new Refused("The bank account was not found.");
        for (JsonElement bank : banks)
            bank.getAsJsonObject().addProperty("IsDefault", bank == chosen);
        return new Xml();
    }

    private Xml deleteBankAccount(Call call) throws Exception {
        JsonObject data = data(call.profile());
        JsonArray banks = data.getAsJsonArray("bankAccounts");
        JsonObject bank = find(banks, "AccountId", call.param("AccountId"));
        if (bank == null)
            throw new Refused("The bank account was not found.");
        if (data.has("autopay") && ResidentApi.text(data.getAsJsonObject("autopay"), "PaymentAccount").equals(ResidentApi.text(bank, "AccountNumber")))
            throw new Refused("This bank account is used by your autopay and cannot be deleted.");
        banks.remove(bank);
        // The first account left becomes the default when the default one goes.
        if (ResidentApi.flag(bank, "IsDefault") && banks.size() > 0)
            banks.get(0).getAsJsonObject().addProperty("IsDefault", true);
        return new Xml();
    }

    private Xml processorPage(Call call) throws Unauthorized {
        call.profile();
        String type = call.param("PaymentType");
        boolean bank = type.equalsIgnoreCase("ACH");
        String page = "<html><body><h1>" + (bank ? "Bank account" : "Card") + "</h1>"
                + "<form method=\"post\" action=\"" + base + PAGES + "/processor/mobileresidentcashmanagementpostback.aspx\">"
                + "<input type=\"hidden\" name=\"PaymentType\" value=\"" + type + "\"/>"
                + (bank ? "<input name=\"AccountNumber\"/><input name=\"AccountType\" value=\"Checking\"/>"
                        : "<input name=\"CardNumber\"/><input name=\"CardAssociation\"/>")
                + "<input name=\"AccountHolderName\"/><button>Save</button>"
                + "<button name=\"Message\" value=\"Operation cancelled by user\">Cancel</button></form></body></html>";
        return new Xml().add("PaymentProcessorPageHtml", URLEncoder.encode(page, StandardCharsets.UTF_8));
    }

    /** The entry page's result: name=value pairs joined by &amp;, as the page posted them. */
    private static Map<String, String> response(String response) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : response.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private Xml postCard(Call call) throws Exception {
        Map<String, String> fields = response(call.param("Response"));
        String number = fields.getOrDefault("CardNumber", "").replace(" ", "");
        if (number.length() < 12 || !number.chars().allMatch(Character::isDigit))
            throw new Refused("Please enter a valid card number.");
        JsonObject card = new JsonObject();
        card.addProperty("CardId", Long.parseLong(newId()));
        card.addProperty("CardAssociation", fields.getOrDefault("CardAssociation", number.startsWith("4") ? "Visa" : "MasterCard"));
        card.addProperty("CardNumber", number);
        card.addProperty("CardType", "DebitCard".equalsIgnoreCase(fields.get("PaymentType")) ? "DebitCard" : "CreditCard");
        card.addProperty("PPCreditCardInfoId", 0);
        data(call.profile()).getAsJsonArray("cards").add(card);
        return new Xml();
    }

    private Xml postBankAccount(Call call) throws Exception {
        return saveBankAccount(call, response(call.param("Response")));
    }

    /** A bank account from the app's own form; its routing number must pass the ABA check digit. */
    private Xml addBankAccount(Call call) throws Exception {
        String routing = call.param("RoutingNumber").trim();
        int sum = 0;
        for (int i = 0; routing.matches("\\d{9}") && i < 9; i++)
            sum += (routing.charAt(i) - '0') * new int[]{3, 7, 1}[i % 3];
        if (!routing.matches("\\d{9}") || sum % 10 != 0)
            throw new Refused("Please enter a valid routing number.");
        if (call.param("AccountHolderName").trim().isEmpty())
            throw new Refused("Please enter the account holder's name.");
        Map<String, String> fields = new HashMap<>();
        fields.put("AccountHolderName", call.param("AccountHolderName").trim());
        fields.put("AccountNumber", call.param("AccountNumber").trim());
        fields.put("AccountType", call.param("AccountType"));
        return saveBankAccount(call, fields);
    }

    private Xml saveBankAccount(Call call, Map<String, String> fields) throws Exception {
        String number = fields.getOrDefault("AccountNumber", "");
        if (number.length() < 4 || !number.chars().allMatch(Character::isDigit))
            throw new Refused("Please enter a valid account number.");
        JsonArray banks = data(call.profile()).getAsJsonArray("bankAccounts");
        JsonObject bank = new JsonObject();
        bank.addProperty("AccountId", Long.parseLong(newId()));
        bank.addProperty("AccountHolderName", fields.getOrDefault("AccountHolderName", ""));
        bank.addProperty("AccountNumber", number);
        bank.addProperty("AccountType", fields.getOrDefault("AccountType", "Checking"));
        bank.addProperty("IsDefault", banks.size() == 0);
        bank.addProperty("BankName", fields.getOrDefault("BankName", ""));
        bank.addProperty("RentCafeAccountId", "RC" + bank.get("AccountId").getAsString());
        banks.add(bank);
        return new Xml();
    }

    private Xml refundSettings(Call call) throws Unauthorized {
        JsonObject data = data(call.profile());
        return new Xml().add("IsRefundSupported", true).add("ServiceFee", decimal(number(settings(call.profile()), "debitCardFee")))
                .add("RefundAccountId", data.has("refundCardId") ? data.get("refundCardId").getAsString() : "0");
    }

    private Xml setRefundSettings(Call call) throws Exception {
        JsonObject data = data(call.profile());
        String id = call.param("RefundAccountId");
        if (id.equals("0") || id.isEmpty()) {
            data.remove("refundCardId");
            return new Xml();
        }
        JsonObject card = find(data.getAsJsonArray("cards"), "CardId", id);
        if (card == null || !ResidentApi.text(card, "CardType").equals("DebitCard"))
            throw new Refused("Refunds can only be sent to a debit card.");
        data.addProperty("refundCardId", id);
        return new Xml();
    }

    private Xml textToPaySettings(Call call) throws Unauthorized {
        JsonObject data = data(call.profile());
        JsonObject settings = data.has("textToPay") ? data.getAsJsonObject("textToPay") : new JsonObject();
        return new Xml().add("DefaultPaymentAccountId", settings.has("AccountId") ? settings.get("AccountId").getAsString() : "0")
                .add("DefaultPaymentAccountType", ResidentApi.text(settings, "AccountType").isEmpty() ? "NONE" : ResidentApi.text(settings, "AccountType"))
                .add("Pin", ResidentApi.text(settings, "Pin"));
    }

    private Xml setTextToPaySettings(Call call) throws Exception {
        JsonObject data = data(call.profile());
        String pin = call.param("Pin");
        if (!pin.matches("\\d{4}"))
            throw new Refused("The PIN must be 4 digits.");
        JsonObject settings = new JsonObject();
        settings.addProperty("Pin", pin);
        // The app describes the account as "id#holder type  number#ACH" for a bank account and
        // "id#association#number CC|DB#association" for a card.
        String desc = call.param("AccountDesc");
        String id = desc.contains("#") ? desc.substring(0, desc.indexOf('#')) : "";
        JsonObject account = desc.endsWith("#ACH") ? find(data.getAsJsonArray("bankAccounts"), "AccountId", id) : find(data.getAsJsonArray("cards"), "CardId", id);
        if (account != null) {
            settings.addProperty("AccountId", Long.parseLong(id));
            settings.addProperty("AccountType", desc.endsWith("#ACH") ? "ACH" : ResidentApi.text(account, "CardType"));
        }
        if (!settings.has("AccountId"))
            throw new Refused("Please choose a payment account.");
        data.add("textToPay", settings);
        return new Xml();
    }

    private Xml requestWips(Call call) throws Exception {
        JsonObject data = data(call.profile());
        if (data.has("wipsNumber"))
            throw new Refused("A walk-in payment number was already requested.");
        data.addProperty("wipsNumber", "W" + newId());
        return new Xml();
    }

    /** A stored bank account with the fields of an international one, under the names the app reads. */
    private Xml internationalBankAccount(Call call) throws Exception {
        JsonObject bank = find(data(call.profile()).getAsJsonArray("bankAccounts"), "AccountId", call.param("AccountId"));
        if (bank == null)
            throw new Refused("The bank account was not found.");
        return new Xml().open("BankAccount")
                .add("hMy", bank.get("AccountId").getAsString())
                .add("sName", ResidentApi.text(bank, "AccountHolderName"))
                .add("sTransit", ResidentApi.text(bank, "TransitNumber"))
                .add("sAcct", ResidentApi.text(bank, "AccountNumber"))
                .add("bSavings", ResidentApi.text(bank, "AccountType").equals("Saving") ? 1 : 0)
                .add("sBankName", ResidentApi.text(bank, "BankName"))
                .add("sNotes", ResidentApi.text(bank, "Notes"))
                .add("sInstitution", ResidentApi.text(bank, "InstitutionNumber"))
                .close();
    }

    private Xml bankAccountForRefund(Call call) throws Unauthorized {
        JsonObject data = data(call.profile());
        Xml xml = new Xml();
        if (data.has("refundBankAccount"))
            xml.open("BankAccountForRefund").fields(data.getAsJsonObject("refundBankAccount")).close();
        return xml;
    }

    private Xml deleteBankAccountForRefund(Call call) throws Exception {
        JsonObject data = data(call.profile());
        if (!data.has("refundBankAccount") || !ResidentApi.text(data.getAsJsonObject("refundBankAccount"), "AccountId").equals(call.param("AccountId")))
            throw new Refused("The bank account was not found.");
        data.remove("refundBankAccount");
        return new Xml();
    }
    //endregion

    //region Checks
    private Xml checkDeposits(Call call) throws Unauthorized {
        Xml xml = new Xml();
        String id = call.param("CheckId");
        for (JsonElement element : data(call.profile()).getAsJsonArray("checks")) {
            JsonObject check = element.getAsJsonObject();
            if (id.isEmpty() || id.equals("0") || check.get("CheckId").getAsString().equals(id))
                xml.open("CheckDetail").fields(check).close();
        }
        return xml;
    }
    //endregion

    //region Wallet pay (Masterpass)
    private Xml initWalletPay(Call call) throws Exception {
        JsonObject profile = call.profile();
        if (!ResidentApi.flag(settings(profile), "masterpass") || !call.param("WalletPayType").equalsIgnoreCase("Masterpass"))
            throw new Refused("Masterpass is not available for this property.");
        if (amount(call, "Amount") <= 0)
            throw new Refused("Please enter a valid payment amount.");
        JsonObject state = open(call, profile, 0);
        String logId = state.get("LogId").getAsString();
        return new Xml().add("AuthenticationToken", "auth-" + logId).add("PaymentToken", "pay-" + logId)
                .add("ResPayLogId", logId).add("TrackingId", state.get("TrackingId").getAsString());
    }

    private Xml walletPayConfig(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject state = opened(call.param("ResPayLogId"), profile);
        JsonObject settings = settings(profile);
        if (settings.has("walletCheckoutSeconds") && System.currentTimeMillis() - state.get("Opened").getAsLong() >= settings.get("walletCheckoutSeconds").getAsLong() * 1000)
            throw new Refused("The wallet checkout has expired.");
        double amount = number(state, "Amount");
        double fee = fee(settings(profile), "cc", amount);
        Xml xml = new Xml().add("ServiceFeeRequired", fee > 0).add("ServiceFeeDescription", "Convenience fee");
        for (String brand : new String[]{"Visa", "MC", "Amex", "Discover", "Diners", "Jcb", "UnionPay"})
            xml.add("Fee" + brand, decimal(fee)).add("PaymentAmount" + brand, decimal(amount)).add("Total" + brand, decimal(amount + fee));
        for (String brand : new String[]{"Visa", "MC", "Amex", "Discover", "Jcb", "UnionPay"})
            xml.add(brand + "Supported", !brand.equals("UnionPay") && !brand.equals("Jcb"));
        return xml;
    }

    private Xml walletPayRedirect(Call call) throws Exception {
        JsonObject state = opened(call.param("ResPayLogId"), call.profile());
        if (!call.param("PaymentToken").equals("pay-" + state.get("LogId").getAsString()))
            throw new Refused("The wallet checkout was not found.");
        String page = "<html><body><h1>Masterpass</h1><form method=\"post\" action=\"" + base + PAGES + "/masterpass\">"
                + "<input type=\"hidden\" name=\"ResPayLogId\" value=\"" + state.get("LogId").getAsString() + "\"/>"
                + "<button name=\"Result\" value=\"Y\">Pay</button><button name=\"Result\" value=\"N\">Cancel</button></form></body></html>";
        return new Xml().add("PpResponse", URLEncoder.encode(page, StandardCharsets.UTF_8));
    }

    private Xml updateWalletPayReceipt(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject state = opened(call.param("ResPayLogId"), profile);
        boolean paid = state.get("Status").getAsString().equals("checkedout") && call.param("PpResponse").equals(ResidentApi.text(state, "PpResponse"));
        state.addProperty("Status", "done");
        Xml xml = new Xml().add("SoftDescription", ResidentApi.text(settings(profile), "softDescriptor")).add("IsInProgress", false)
                .add("HasAutopaySetup", data(profile).has("autopay")).add("RentDueDay", (int) number(settings(profile), "rentDueDay"));
        if (!paid)
            return xml.add("WasPaymentDeclined", true).add("PaymentReceiptId", "");
        double fee = fee(settings(profile), "cc", number(state, "Amount"));
        JsonObject payment = record(profile, number(state, "Amount"), fee, "CreditCard", "Masterpass", ResidentApi.text(state, "payCharges"), ResidentApi.text(state, "payAmounts"));
        return xml.add("WasPaymentDeclined", false).add("PaymentReceiptId", payment.get("ReceiptId").getAsString());
    }

    private Xml cancelWalletPay(Call call) throws Exception {
        JsonObject state = opened(call.param("ResPayLogId"), call.profile());
        state.addProperty("Status", "done");
        return new Xml();
    }

    /** The payments opened for a processor page, by log id. */
    public Map<String, JsonObject> openedPayments() {
        return opened;
    }
    //endregion
}
