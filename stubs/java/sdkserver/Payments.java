package sdkserver;

import com.jalvedex.cache.NetUtils;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server stand-in module (see SdkServer): the SDK's currency, papayas, kept per account in
 * SdkServer.User.papayas, and the requests of its payment channels. Each request names its
 * player by its session id (header social-sid).
 * <ul>
 * <li>json_get_credit_and_iab_list?identifier=&amp;version=: {"papayas": the balance, "iab_list":
 * the market's items that credit papayas, [{"item", "papayas"}], fewest papayas first}.</li>
 * <li>json_iap?x=: x is {"name", "desc", "ppys", "payload", "secret"} encrypted with the SDK's
 * cipher (NetUtils.encrypt, a FileUtils.Cipher). The price ppys is debited when the balance
 * covers it; the encrypted answer is {"status": 1, "tid", "receipt", "secret"}, or status -1 and
 * "error" when the balance is short.</li>
 * <li>json_iab_verify?x=: x is {"data", "signature", "payments"} encrypted the same way: the
 * market's signed orders (the signature is the Base64 SHA-256 of the data, as the market's
 * stand-in signs) credit each purchased item's papayas once per order, then the payments that
 * the request carries ({item: payment, "secret"}) are debited. The encrypted answer is
 * {"status": 1, "secret", "tid", "receipt"}; status 0 for a bad signature, -1 when a payment
 * finds the balance short.</li>
 * <li>json_addShenzhoufulog?payMoney=&amp;orderId=: notes a prepaid card order (yuan) of the
 * player; answers 1.</li>
 * <li>json_chargestatus?id=: {"status": 1 once the order is credited, else 0, "papayas": the
 * balance}.</li>
 * <li>json_amazon_callerreference?price=&amp;papayas=: a new caller reference (plain text) for
 * an Amazon Payments pipeline of the player.</li>
 * <li>json_amazon_pay?tokenID=&amp;callerReference=: settles a returned pipeline's token with
 * Amazon Payments (an outside billing service, stood in for here): {"status": 1} when the
 * reference's papayas are credited, else 0. A payment stays unpaid unless a test calls
 * setAmazonPaid(true); then a reference that json_amazon_callerreference made for the player is
 * credited its papayas once.</li>
 * </ul>
 * Besides, at CARD_SERVICE, it stands in for the ShenZhouFu prepaid card service (an outside
 * service, which ShenzhoufuRecharge.rechargeUrl points here): it takes a card order (answers 200)
 * of an order noted by json_addShenzhoufulog, else answers 0. A card pays nothing unless a test
 * calls setCardsPaid(true); then its order is credited PAPAYAS_PER_YUAN papayas a yuan.
 */
public final class Payments implements SdkServer.Module {

    public static final String CARD_SERVICE = "interface/version3/serverconnszx/entry-noxml.aspx";
    public static final int PAPAYAS_PER_YUAN = 10;
    private static boolean cardsPaid;
    private static boolean amazonPaid;

    /** The market's items (product id, papayas) that the server sells. */
    private final Map<String, Integer> items = new LinkedHashMap<String, Integer>();
    private final HashSet<String> creditedOrders = new HashSet<String>();
    /** Card orders: order id -> [uid, yuan, credited 0/1]. */
    private final Map<String, int[]> cardOrders = new HashMap<String, int[]>();
    /** Amazon caller references: reference -> [uid, papayas]; removed once credited. */
    private final Map<String, int[]> amazonReferences = new HashMap<String, int[]>();

    public static void setCardsPaid(boolean paid) {
        cardsPaid = paid;
    }

    public static void setAmazonPaid(boolean paid) {
        amazonPaid = paid;
    }

    @Override
    public void register(SdkServer server) {
        items.put("papayas_100", 100);
        items.put("papayas_500", 500);
        server.endpoint("json_get_credit_and_iab_list", request -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Integer> item : items.entrySet())
                list.put(new JSONObject().put("item", item.getKey()).put("papayas", item.getValue()));
            return new JSONObject().put("papayas", player(request).papayas).put("iab_list", list).toString();
        });
        server.endpoint("json_iap", request -> {
            SdkServer.User user = player(request);
            JSONObject payment = new JSONObject(NetUtils.decrypt(request.param("x")));
            return NetUtils.encrypt(pay(user, payment.getInt("ppys")).put("secret", payment.opt("secret")).toString());
        });
        server.endpoint("json_iab_verify", request -> {
            SdkServer.User user = player(request);
            JSONObject purchase = new JSONObject(NetUtils.decrypt(request.param("x")));
            String data = purchase.getString("data");
            String signature = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")));
            if (!signature.equals(purchase.optString("signature")))
                return NetUtils.encrypt(new JSONObject().put("status", 0).put("error", "bad signature").toString());
            JSONArray orders = new JSONObject(data).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                Integer papayas = items.get(order.getString("productId"));
                if (order.getInt("purchaseState") == 0 && papayas != null && creditedOrders.add(order.getString("orderId")))
                    user.papayas += papayas;
            }
            JSONObject answer = new JSONObject().put("status", 1);
            if (purchase.has("payments")) {
                JSONObject payments = new JSONObject(purchase.get("payments").toString());
                for (Iterator<String> keys = payments.keys(); keys.hasNext(); ) {
                    Object payment = payments.get(keys.next());
                    if (payment instanceof JSONObject && answer.getInt("status") > 0)
                        answer = pay(user, ((JSONObject) payment).getInt("ppys"));
                }
                answer.put("secret", payments.opt("secret"));
            }
            return NetUtils.encrypt(answer.toString());
        });
        server.endpoint("json_addShenzhoufulog", request -> {
            cardOrders.put(request.param("orderId"),
                    new int[] { player(request).uid, Integer.parseInt(request.param("payMoney")), 0 });
            return "1";
        });
        server.endpoint("json_chargestatus", request -> {
            int[] order = cardOrders.get(request.param("id"));
            return new JSONObject().put("status", order != null && order[0] == player(request).uid ? order[2] : 0)
                    .put("papayas", player(request).papayas).toString();
        });
        server.endpoint(CARD_SERVICE, request -> {
            int[] order = cardOrders.get(request.param("orderId"));
            if (order == null)
                return "0";
            if (cardsPaid && order[2] == 0) {
                order[2] = 1;
                server.user(order[0]).papayas += order[1] * PAPAYAS_PER_YUAN;
            }
            return "200";
        });
        server.endpoint("json_amazon_callerreference", request -> {
            int uid = player(request).uid;
            String reference = uid + "-" + SdkServer.token();
            amazonReferences.put(reference, new int[] { uid, Integer.parseInt(request.param("papayas")) });
            return reference;
        });
        server.endpoint("json_amazon_pay", request -> {
            SdkServer.User user = player(request);
            int[] reference = amazonReferences.get(request.param("callerReference"));
            boolean paid = amazonPaid && request.param("tokenID") != null && reference != null && reference[0] == user.uid
                    && amazonReferences.remove(request.param("callerReference")) != null;
            if (paid)
                user.papayas += reference[1];
            return new JSONObject().put("status", paid ? 1 : 0).toString();
        });
    }

    private static SdkServer.User player(SdkServer.Request request) throws SdkServer.Refused {
        SdkServer.User user = request.user();
        if (user == null)
            throw new SdkServer.Refused(403, "no session");
        return user;
    }

    /** Debits papayas when the balance covers them: json_iap's answer, before its secret. */
    private static JSONObject pay(SdkServer.User user, int papayas) throws Exception {
        synchronized (user) {
            if (user.papayas < papayas)
                return new JSONObject().put("status", -1).put("error", "Not enough papayas!");
            user.papayas -= papayas;
        }
        return new JSONObject().put("status", 1).put("tid", SdkServer.token()).put("receipt", SdkServer.token());
    }
}
