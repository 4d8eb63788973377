/*
 * Runs a two-step prepaid-card recharge from one shared instance. startPay stores the card
 * details, amount and caller's delegate in fields, generates an order id and sends it with the
 * amount to an order-logging endpoint. When that reply is 1, RechargeOrderCallback calls
 * startRecharge, which builds the recharge URL from the stored fields, an encrypted card string
 * and an MD5 digest, and reports to the stored delegate. Each startPay overwrites those fields and
 * the static orderId, so startRecharge always uses the values from the latest startPay call.
 */
package com.jalvedex.cache;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialConfigBase;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * this class provide swag purchase through shenzhoufu
 * 
 **/

public final class ShenzhoufuRecharge
{
	private static ShenzhoufuRecharge instance;
	private String cardNumber;
	private String cardPassword;
	private int payMoney;
	private int cardTypeId;
	/**
	 * Public and static; it holds the latest order id and is assigned only by startPay.
	 */
	public static String orderId;
	private UrlRequest.RequestDelegate callback;

	private UrlRequest.RequestDelegate orderCallback;

	private int cardTypeCombine;

	/**
	 * Static, yet assigned again by each constructor from the localized "charge_szf_com" string.
	 */
	private static String merchantUserName;

	/** The prepaid card service's entry, a setting. */
	public static String rechargeUrl = SocialConfigBase.serverUrl + "interface/version3/serverconnszx/entry-noxml.aspx";

	public ShenzhoufuRecharge()
	{
		orderCallback = new RechargeOrderCallback(this);
		try
		{
			// If the encoding step throws, the name keeps its previous value, which is null on
			// first construction.
			merchantUserName = new String(Papaya.getString("charge_szf_com").getBytes("UTF-8"), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.e(e, "convert to UTF-8 error");
		}
	}

	/**
	 * Joins type, number and password with "@", so type 5, number 123 and password 456 become
	 * "5@123@456", then DES-encrypts the result; on failure it logs and returns an empty string,
	 * which is still sent as the card info.
	 */
	private String cardInfoDES(int cardTypeId, String cardNumber, String cardPassword)
	{
		final String key = "YOUR_DES_KEY";
		String cardInfo = cardTypeId + "@" + cardNumber + "@" + cardPassword;

		String cardInfoDES = "";
		try
		{
			cardInfoDES = DesCrypto.encode(cardInfo, key);
		}
		catch (Exception e)
		{
			Logger.w("card Info Des encrype error");
		}
		return cardInfoDES;

	}

	private String generateMD5Verify(String originalString)
	{
		return FileUtils.md5(originalString);
	}

	/**
	 * Builds date-merchant-user_time_package with the dots in the package name replaced by "$";
	 * for user 42 at 14:03:09 with package a.b the tail is "-42_140309_a$b". Ids are unique only
	 * to the second for a given user and package.
	 */
	private String generateOrderID()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf_two = new SimpleDateFormat("HHmmss");
		Date date = new Date();
		String day = sdf.format(date);
		String time = sdf_two.format(date);
		String merchantId = "YOUR_MERCHANT_ID";
		String countryCode = PapayaConfigBase.packageName;
		countryCode = countryCode.replace(".", "$");
		int userId = Papaya.getSession().getUserID();
		return (new StringBuilder(day)).append("-").append(merchantId).append("-").append(userId).append("_")
				.append(time).append("_").append(countryCode).toString();
	}

	public static ShenzhoufuRecharge getInstance()
	{
		if (instance == null)
		instance = new ShenzhoufuRecharge();
		return instance;
	}

	/**
	 * Package-private; RechargeOrderCallback calls it once the order server answers 1, and it
	 * reads the fields stored by the last startPay.
	 */
	final void startRecharge()
	{
		String url = rechargeUrl;
		String merNo = "YOUR_MERCHANT_ID";
		String payType = "3";
		String notifyUrl = "http://cn.examplegames.example/shzhf_callback";

		HashMap<String, Object> para = new HashMap<String, Object>();
		para.put("version", Integer.valueOf(3));
		para.put("merId", merNo);
		para.put("payMoney", Integer.valueOf(payMoney));
		para.put("orderId", orderId);
		para.put("returnUrl", notifyUrl);
		String cardInfo = cardInfoDES(cardTypeId, cardNumber, cardPassword);
		para.put("cardInfo", cardInfo);
		para.put("verifyType", Integer.valueOf(1));
		para.put("cardTypeCombine",Integer.valueOf(cardTypeCombine));
		para.put("merUserName",merchantUserName);
		para.put("merUserMail", "contact@examplegames.example");
		para.put("privateField", "a");
		// The digest covers payType, merchant, amount, order id, return URL, card info and a fixed
		// suffix, concatenated without separators in this order, so any change to these parameters
		// must keep this string in step.
		String md5macStr = payType + merNo + payMoney + orderId + notifyUrl + cardInfo + "a1" + "YOUR_MD5_KEY";
		para.put("md5String", generateMD5Verify(md5macStr));
		para.put("signString", "bbbb");

		url = NetUtils.compositeUrl(url, para);
		UrlRequest request = new UrlRequest(NetUtils.createURL(url), false);

		// The recharge reply goes to the caller's delegate, not to orderCallback.
		request.setDelegate(callback);
		request.start(true);
	}

	/**
	 * Forwards to the six-argument overload.
	 */
	public final void startPay(UrlRequest.RequestDelegate callback, int payMoney, int cardTypeId, int cardTypeCombine,
			String cardNumber, String cardPassword, PageView pageView)
	{
		startPay(callback, payMoney, cardTypeId, cardTypeCombine, cardNumber, cardPassword);
	}

	/**
	 * Only the order-logging request is sent here; the card data stay in fields until the order
	 * reply triggers startRecharge.
	 */
	public final void startPay(UrlRequest.RequestDelegate callback, int payMoney, int cardTypeId, int cardTypeCombine,
			String cardNumber, String cardPassword)
	{
		this.payMoney = payMoney;
		this.cardTypeId = cardTypeId;
		this.cardNumber = cardNumber;
		this.cardPassword = cardPassword;
		this.cardTypeCombine = cardTypeCombine;
		this.callback = callback;
		orderId = generateOrderID();
		UrlRequest orderRequest = new UrlRequest();

		HashMap<String, Object> urlOrderPara = new HashMap<String, Object>();
		urlOrderPara.put("payMoney", payMoney);
		urlOrderPara.put("orderId", orderId);
		String orderUrl = NetUtils.compositeUrl("json_addShenzhoufulog", urlOrderPara);
		orderRequest.setUrl(NetUtils.createURL(orderUrl));
		orderRequest.setDelegate(orderCallback);
		orderRequest.start(true);
	}
}
